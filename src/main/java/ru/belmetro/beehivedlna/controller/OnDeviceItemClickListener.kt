/*
 * Receives clicks on a device row; either argument may be null.
 */
package ru.belmetro.beehivedlna.controller

import android.view.View

import ru.belmetro.beehivedlna.model.DeviceItem

public interface OnDeviceItemClickListener {
    fun onClick(view: View?, devItem: DeviceItem?)
}
