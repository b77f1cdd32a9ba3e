/*
 * Adapts Cling registry callbacks onto two abstract hooks, deviceAdded and deviceRemoved, which
 * subclasses implement. Discovery start, addition and update of a remote device all report it as
 * added, while discovery failure and removal report it as removed. Callbacks with a null device
 * are ignored.
 */
package ru.belmetro.beehivedlna.controller

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.registry.DefaultRegistryListener
import org.fourthline.cling.registry.Registry

abstract class RegistryListener : DefaultRegistryListener() {

    abstract fun removeAll()

    /**
     * Because updates reuse deviceAdded, it can receive a device it has already been given.
     */
    override fun remoteDeviceUpdated(registry: Registry?, device: RemoteDevice?) {
        device?.let {
            deviceAdded(it)
        }

    }

    override fun remoteDeviceDiscoveryFailed(registry: Registry?, device: RemoteDevice?, ex: Exception?) {
        device?.let {
            deviceRemoved(it)
        }

    }

    override fun remoteDeviceDiscoveryStarted(registry: Registry, device: RemoteDevice) {
        deviceAdded(device)
    }

    override fun remoteDeviceAdded(registry: Registry?, device: RemoteDevice?) {
        device?.let {
            deviceAdded(it)
        }

    }

    override fun remoteDeviceRemoved(registry: Registry?, device: RemoteDevice?) {
        device?.let {
            deviceRemoved(it)
        }

    }

    abstract fun deviceAdded(device: Device<*, *, *>)

    abstract fun deviceRemoved(device: Device<*, *, *>)


}
