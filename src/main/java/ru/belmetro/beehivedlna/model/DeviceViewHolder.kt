/*
 * Binds one device row: assigning deviceItem writes the friendly name and host label into their
 * text views. When the item has an icon URL, it is loaded with Picasso into the icon view. A null
 * item is ignored and keeps the previous binding, and the constructor's item goes through the same
 * setter. Views are looked up on every assignment rather than cached, and exceptions from the icon
 * load are printed and swallowed.
 */
package ru.belmetro.beehivedlna.model

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import ru.belmetro.beehivedlna.R

class DeviceViewHolder(v: View?, devItem: DeviceItem?) : RecyclerView.ViewHolder(v) {
    val view = v

    var deviceItem: DeviceItem? = null
        set(devItem) {
            if (devItem != null) {
                (view?.findViewById(R.id.device_name_item_tv) as TextView?)?.text = devItem.friendlyName
                (view?.findViewById(R.id.device_host_item_tv) as TextView?)?.text = devItem.hostName
                try {
                    if (devItem.getIconUrl() != null) {
                        Picasso.with(view?.context).load(devItem.getIconUrl()).into(
                                view?.findViewById(R.id.device_icon_item_iv) as ImageView?)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                field = devItem
            }
        }

    init {
        this.deviceItem = devItem
    }
}
