/*
 * Sets up the Android UPnP service so that the stack handles only services of the UDA
 * ContentDirectory type. It also runs registry maintenance, which expires stale devices, every
 * 7000 milliseconds.
 */
package ru.belmetro.beehivedlna.controller

import org.fourthline.cling.UpnpServiceConfiguration
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration
import org.fourthline.cling.android.AndroidUpnpServiceImpl
import org.fourthline.cling.model.types.ServiceType
import org.fourthline.cling.model.types.UDAServiceType

class BrowserUpnpService : AndroidUpnpServiceImpl() {

    override fun createConfiguration(): UpnpServiceConfiguration {
        return object : AndroidUpnpServiceConfiguration() {

            override fun getExclusiveServiceTypes(): Array<ServiceType> {
                return arrayOf(UDAServiceType("ContentDirectory"))
            }

            override fun getRegistryMaintenanceIntervalMillis(): Int {
                return 7000 // Only check for expired resources every 7 seconds
            }
        }
    }
}
