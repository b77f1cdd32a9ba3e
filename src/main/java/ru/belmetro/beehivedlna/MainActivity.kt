/*
 * Lists the UPnP devices that the shared browser service finds, and opens DeviceBrowseActivity for
 * one of them. The registry listener mirrors added and removed devices into the list adapter. A
 * device whose UDN matches the one stored in preferences is opened as soon as it appears, with no
 * tap. Search starts when the service connects, and discovery pauses while the screen is in the
 * background or after a device is opened.
 */
package ru.belmetro.beehivedlna

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import org.fourthline.cling.model.meta.Device

import ru.belmetro.beehivedlna.controller.AppSharedPreferences
import ru.belmetro.beehivedlna.controller.BrowserUpnpService
import ru.belmetro.beehivedlna.controller.OnDeviceItemClickListener
import ru.belmetro.beehivedlna.controller.RegistryListener
import ru.belmetro.beehivedlna.controller.UpnpServiceConnection
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.view.DeviceRecyclerView

class MainActivity : AppCompatActivity() {

    private var devicesRecyclerView: DeviceRecyclerView? = null
    private var preferences: AppSharedPreferences? = null

    /**
     * Logo delay, used only for the first onCreate in the process.
     */
    private val LOGO_VISIBLE_TIMEOUT_MS: Long = 3000

    private val registryListener = object : RegistryListener() {
        override fun removeAll() {
            devicesRecyclerView?.devicesListAdapter?.removeAll()
        }

        override fun deviceAdded(device: Device<*, *, *>) {
            devicesRecyclerView?.devicesListAdapter?.addDevice(device)

            val udn = device.identity.udn.identifierString

            // Opens the stored device as soon as discovery reports it, skipping the list.
            if (preferences?.lastUDN == udn) {
                openDeviceActivity(udn)
            }
        }

        override fun deviceRemoved(device: Device<*, *, *>) {
            devicesRecyclerView?.devicesListAdapter?.removeDevice(device)
        }
    }

    private val upnpServiceConnection = object : UpnpServiceConnection(registryListener) {
        // A dead binding is dropped and rebound with the same connection, and the search then
        // starts again in onServiceConnected.
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            applicationContext.unbindService(this)
            applicationContext.bindService(
                    Intent(this@MainActivity, BrowserUpnpService::class.java),
                    this, Context.BIND_AUTO_CREATE)
        }

        // A search runs each time the connection is established, including after a rebind.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            super.onServiceConnected(name, service)
            searchDevices()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        upnpServiceConnection.serviceRemoveListener(registryListener)
        applicationContext.unbindService(upnpServiceConnection)
    }

    override fun onPause() {
        super.onPause()
        upnpServiceConnection.pauseService()
    }

    override fun onResume() {
        super.onResume()
        upnpServiceConnection.resumeService()
    }

    /**
     * Stops listening and pauses discovery before leaving, so this screen does not react to
     * further devices. It also stores the UDN for the next auto-open and starts the browse screen
     * in a cleared task, taking this screen off the back stack.
     */
    private fun openDeviceActivity(udn: String) {
        upnpServiceConnection.serviceRemoveListener(registryListener)
        upnpServiceConnection.pauseService()

        preferences?.setLastUDN(udn)

        val intent = Intent(this, DeviceBrowseActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra(DeviceBrowseActivity.DEVICE_UDN_EXTRA, udn)

        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //hide logo view
        Handler().postDelayed(Runnable {
            runOnUiThread(Runnable {
                findViewById<RelativeLayout>(R.id.logo_rl)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.device_search_ll)?.visibility = View.VISIBLE
            })
        }, if (activityFirstRun)  LOGO_VISIBLE_TIMEOUT_MS else 0)

        // The flag lives in the companion, so it lasts for the whole process. Recreations such as
        // rotation therefore hide the logo with a delay of 0.
        activityFirstRun = false

        this.preferences = AppSharedPreferences(this)

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.devices_srl)
        refreshLayout.setOnRefreshListener {
            // After a 500 ms delay, the list is emptied, a new search runs and the refresh spinner
            // stops.
            Handler().postDelayed(Runnable {
                devicesRecyclerView?.devicesListAdapter?.removeAll()
                upnpServiceConnection.researchDevices()
                refreshLayout.isRefreshing = false
            }, 500)
        }

        this.devicesRecyclerView = findViewById(R.id.devices_drv)

        // A tapped device opens through the same path as an auto-opened one.
        devicesRecyclerView?.devicesListAdapter?.setOnDeviceItemClickListener(object :OnDeviceItemClickListener {
            override fun onClick(v: View?, devItem: DeviceItem?) {
                if (devItem != null) {
                    openDeviceActivity(devItem.udn)
                }
            }
        })

        applicationContext.bindService(
                Intent(this, BrowserUpnpService::class.java),
                upnpServiceConnection, Context.BIND_AUTO_CREATE)
    }

    companion object {
        private var activityFirstRun = true
    }
}
