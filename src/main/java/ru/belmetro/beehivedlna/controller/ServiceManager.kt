/*
 * Looks up on a device the UDA service type that a subclass names; service is set only by
 * locateService and is null when the device lacks that type.
 */
package ru.belmetro.beehivedlna.controller

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.Service
import org.fourthline.cling.model.types.UDAServiceType

abstract class ServiceManager() {

    var service: Service<*, *>? = null
        private set

    abstract val UDA_SERVICE_TYPE: String

    fun locateService(device: Device<*, *, *>) {
        service = device.findService(UDAServiceType(UDA_SERVICE_TYPE))
    }
}
