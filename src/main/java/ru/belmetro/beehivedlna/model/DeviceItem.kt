/*
 * Wraps a Cling device and copies out what a list row needs. Any non-null device supplies its
 * friendly name and UDN. Once the device is fully hydrated, it also supplies a host:port label and
 * the largest icon. All of this runs in the device setter, which the constructor calls, so a null
 * device leaves the defaults. getIconUrl resolves the chosen icon's URI against a remote device
 * and returns null otherwise.
 */
package ru.belmetro.beehivedlna.model

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.DeviceIdentity
import org.fourthline.cling.model.meta.Icon
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.model.meta.RemoteDeviceIdentity

class DeviceItem(dev: Device<*, *, *>? = null) {
    var device: Device<*, *, *>? = null
        set(dev) {
            if (dev != null) {
                friendlyName = dev.details.friendlyName
                udn = dev.identity.udn.identifierString

                run {
                    // Because run is inline, this return exits the whole setter, so for a device
                    // that is not fully hydrated the name and UDN are copied but device itself
                    // stays unset.
                    if (!dev.isFullyHydrated) {
                        return
                    }

                    // Set host and port
                    hostName = "localhost"
                    val devIdentity: DeviceIdentity = dev.identity
                    if (devIdentity is RemoteDeviceIdentity) {
                        hostName = "${devIdentity.descriptorURL.host}:${devIdentity.descriptorURL.port}"
                    }

                    // Set biggest icon
                    if (dev.hasIcons()) {
                        val icons = dev.icons
                        var biggestIcon = icons.firstOrNull()
                        if (biggestIcon != null) {
                            var area = biggestIcon.width * biggestIcon.height
                            // Picks by pixel area, with the earlier icon winning ties. For a 32x32
                            // icon followed by a 48x48 one, the areas are 1024 and 2304, so the
                            // second is chosen.
                            for (i in 1..icons.lastIndex) {
                                val currIcon = icons[i]
                                val currArea = currIcon.width * currIcon.height
                                if (area < currArea) {
                                    biggestIcon = currIcon
                                    area = currArea
                                }
                            }
                        }
                        icon = biggestIcon
                    }
                }

                field = dev
            }
        }

    private var icon: Icon? = null
    var hostName: String = ""
        private set
    var friendlyName: String = "No name"
    var udn: String = ""
        private set


    init {
        this.device = dev
    }

    fun getIconUrl(): String? {
        return if (device is RemoteDevice) {
            (device as RemoteDevice).normalizeURI(icon?.uri)?.toString()
        } else null

    }
}
