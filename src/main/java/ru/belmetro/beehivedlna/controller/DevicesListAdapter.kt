/*
 * Keeps the discovered devices for a RecyclerView, one entry per UDN, and forwards row clicks to a
 * listener. Each edit calls doNotify, which folds any number of changes into one posted
 * notifyDataSetChanged. That notification waits while onBindViewHolder has the locked flag raised.
 */
package ru.belmetro.beehivedlna.controller

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import org.fourthline.cling.model.meta.Device

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.model.DeviceViewHolder

class DevicesListAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
    private var locked = false
    private var onDeviceItemClickListener: OnDeviceItemClickListener? = null
    var devices: MutableList<DeviceItem> = ArrayList()
        private set

    fun setOnDeviceItemClickListener (listener: OnDeviceItemClickListener) {
        onDeviceItemClickListener = listener
    }

    /**
     * Handler() binds to the Looper of the thread that builds the adapter.
     */
    private var handler = Handler()
    private var runnable: Runnable? = null

    // Posts a single pending notifyDataSetChanged, retried while a bind is in progress
    private fun doNotify() {
        // A non-null runnable means a notification is already pending, so later changes share it.
        if (runnable != null) return
        runnable = object: Runnable {
            override fun run() {
                if (locked) {
                    // While a bind is under way, this retries every 50 ms instead of notifying.
                    handler.postDelayed(this, 50)
                } else {
                    notifyDataSetChanged()
                    handler.removeCallbacks(runnable)
                    runnable = null
                }
            }
        }
        handler.post(runnable)
    }

    fun addDevice(device: Device<*, *, *>) {
        // When a device is already known, its entry is updated in place and keeps its position.
        val index = devices.indexOfFirst { it.udn == device.identity.udn.identifierString }
        if (index == -1) {
            devices.add(DeviceItem(device))
            doNotify()
        } else {
            devices[index].device = device
            doNotify()
        }
    }

    fun removeAll() {
        devices.clear()
        doNotify()
    }

    fun removeDevice(device: Device<*, *, *>) {
        val index = devices.indexOfFirst { it.udn == device.identity.udn.identifierString }
        if (index != -1) {
            devices.removeAt(index)
            doNotify()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DeviceViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        val view = inflater?.inflate(R.layout.device_item, parent, false)
        val viewHolder = DeviceViewHolder(view, null)
        // The listener and deviceItem are read at click time, so a click reports the holder's
        // latest bound item.
        view?.setOnClickListener {
            onDeviceItemClickListener?.onClick(it, viewHolder.deviceItem)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder?, position: Int) {
        locked = true
        holder?.deviceItem = devices[position]
        locked = false
    }
}
