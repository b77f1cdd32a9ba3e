/*
 * A RecyclerView that lists devices in a vertical LinearLayoutManager through a DevicesListAdapter
 * it creates itself. All three constructors apply the same setup, so the view behaves alike when
 * built in code or inflated from XML.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import ru.belmetro.beehivedlna.controller.DevicesListAdapter

/**
 * Devices view.
 */
class DeviceRecyclerView : RecyclerView {

    /**
     * The adapter is fixed for the view's lifetime because its setter is private, so callers
     * change the device list through this instance.
     */
    var devicesListAdapter = DevicesListAdapter()
        private set

    constructor(context: Context?) : super(context) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context)
        this.adapter = devicesListAdapter
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context)
        this.adapter = devicesListAdapter
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context)
        this.adapter = devicesListAdapter
    }
}
