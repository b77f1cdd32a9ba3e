/*
 * Callback that receives the browsed DeviceItem once its device is found.
 */
package ru.belmetro.beehivedlna

import ru.belmetro.beehivedlna.model.DeviceItem

interface OnDeviceInitListener {
    fun onDeviceInit(deviceItem: DeviceItem)
}
