/*
 * Shows one UPnP device, picked by its UDN, in a two-page pager with a content explorer and a
 * bookmarks page. On creation it reads the UDN from saved state or the intent, loads that device's
 * bookmarks and binds the shared browser service. The registry listener waits for the device with
 * the same UDN, then detaches, pauses the service and passes the resulting DeviceItem to each
 * registered init listener. Fragments sign up for device init and for back presses. browse()
 * passes a container id to the explorer page through a value that can be read only once.
 */
package ru.belmetro.beehivedlna

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.meta.Device

import ru.belmetro.beehivedlna.controller.AppSharedPreferences
import ru.belmetro.beehivedlna.controller.BrowserUpnpService
import ru.belmetro.beehivedlna.controller.Database
import ru.belmetro.beehivedlna.controller.RegistryListener
import ru.belmetro.beehivedlna.controller.UpnpServiceConnection
import ru.belmetro.beehivedlna.model.BookmarksContainer
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.view.BookmarksFragment
import ru.belmetro.beehivedlna.view.ContentExplorerFragment

class DeviceBrowseActivity : AppCompatActivity() {

    /**
     * Set in onCreate from saved state or the intent and written back in onSaveInstanceState, so
     * it survives recreation; it stays null if neither holds it.
     */
    private var deviceUdn: String? = null
    /**
     * Null until the registry listener sees the matching device; only that listener sets it.
     */
    var deviceItem: DeviceItem? = null
        private set
    var bookmarks: BookmarksContainer? = null

    /**
     * The getter always asks the connection, so callers see the service the connection currently
     * holds.
     */
    var upnpService: AndroidUpnpService? = null
        get() = upnpServiceConnection.getUpnpService()

    // Reading the id clears it, so it is consumed only once
    var selfDestructedBrowseId: String? = null
        private set
        get() {
            val id = field
            field = null
            return id
        }

    var mPager: ViewPager? = null

    /**
     * Page 0 is the content explorer; any other index is bookmarks, which with a count of 2 means
     * page 1.
     */
    private val myFragmentManagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(i: Int): Fragment {
            return when (i) {
                0 -> ContentExplorerFragment.newInstance()
                else -> BookmarksFragment.newInstance()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getString(R.string.fragment_title_content_explorer)
                else -> getString(R.string.fragment_title_bookmarks)
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * Both lists keep registration order, and the add methods reject entries equal to ones already
     * present.
     */
    private val mOnDeviceInitListeners: MutableList<OnDeviceInitListener> = ArrayList()
    private val mOnBackPressedListeners: MutableList<OnBackPressedListener> = ArrayList()

    private val registryListener = object : RegistryListener() {
        override fun removeAll() {}

        // Only the device whose UDN equals deviceUdn counts. Once it is found, the listener
        // detaches and discovery is paused, so later announcements do not rebuild deviceItem. Each
        // init listener then gets the same DeviceItem.
        override fun deviceAdded(device: Device<*, *, *>) {
            val udn = device.identity.udn.identifierString
            if (udn == deviceUdn) {
                upnpServiceConnection.serviceRemoveListener(this)
                upnpServiceConnection.pauseService()
                deviceItem = DeviceItem(device)

                for (mOnDeviceInitListener in mOnDeviceInitListeners) {
                    mOnDeviceInitListener.onDeviceInit(deviceItem!!)
                }
            }
        }

        override fun deviceRemoved(device: Device<*, *, *>) {}
    }

    private val upnpServiceConnection: UpnpServiceConnection = object : UpnpServiceConnection(registryListener) {
        // When the binding dies, the same connection object is unbound and bound again to the
        // service.
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            applicationContext.unbindService(this)
            applicationContext.bindService(
                    Intent(this@DeviceBrowseActivity, BrowserUpnpService::class.java),
                    this, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * A listener is added only once, judged by equality. If the device is already known, the
     * listener is called at once, so fragments created after discovery still receive it.
     */
    fun addOnDeviceInitListener(deviceInitListener: OnDeviceInitListener) {

        if (mOnDeviceInitListeners.find { it == deviceInitListener } == null) {
            mOnDeviceInitListeners.add(deviceInitListener)
        }

        deviceItem?.let {
            deviceInitListener.onDeviceInit(it)
        }
    }

    fun addOnBackPressedListener(backPressedListener: OnBackPressedListener) {

        if (mOnBackPressedListeners.find { it == backPressedListener } != null) {
            return
        }

        mOnBackPressedListeners.add(backPressedListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_browse)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Saved state takes precedence over the intent, so a recreated screen keeps the UDN it
        // started with.
        this.deviceUdn = if (savedInstanceState == null) {
            intent.getStringExtra(DEVICE_UDN_EXTRA)
        } else {
            savedInstanceState.getString(DEVICE_UDN_EXTRA)
        }

        val database = Database(this)
        this.bookmarks = BookmarksContainer(database, this.deviceUdn ?: "")

        // Attach the fragment adapter to the ViewPager.
        mPager = findViewById<ViewPager>(R.id.pager)
        mPager?.adapter = myFragmentManagerAdapter

        // With at least one bookmark, the screen opens on the bookmarks page without animation;
        // otherwise it stays on the explorer.
        if ((this.bookmarks?.size ?: 0) > 0 ) {
            mPager?.setCurrentItem(1, false)
        }

        applicationContext.bindService(
                Intent(this, BrowserUpnpService::class.java),
                upnpServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The binding is released once the main looper moves on, so that a screen recreated at once,
     * as on rotation, binds first and the service keeps the devices that it found.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The listener is detached right away, so the destroyed screen gets no device events while
        // the posted unbind waits.
        upnpServiceConnection.serviceRemoveListener(registryListener)
        Handler(Looper.getMainLooper()).post { applicationContext.unbindService(upnpServiceConnection) }
    }

    /**
     * Stores the id for the explorer to take once, then switches to page 0 with animation.
     */
    fun browse(containerId: String) {
        selfDestructedBrowseId = containerId
        mPager?.setCurrentItem(0, true)
    }

    private fun about() {
        val intent = Intent(this, AboutActivity::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.device_browse_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_disconnect
            -> disconnect()

            R.id.action_about
            -> about()

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Listeners are asked in registration order. The first that returns true consumes the press,
     * and default back handling runs only if none does.
     */
    override fun onBackPressed() {
        if (mOnBackPressedListeners.isNotEmpty()) {
            for (mOnBackPressedListener in mOnBackPressedListeners) {
                if (mOnBackPressedListener.onBackPressed()) {
                    return
                }
            }
        }

        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            outState.putString(DEVICE_UDN_EXTRA, deviceUdn)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Clears the stored UDN by calling setLastUDN with no argument. It then starts the main screen
     * in a cleared task and finishes, so back does not return here.
     */
    private fun disconnect() {

        val preferences = AppSharedPreferences(this)
        preferences.setLastUDN()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    companion object {

        /**
         * Key for the UDN in both the launch intent and saved state; MainActivity uses it when
         * opening this screen.
         */
        val DEVICE_UDN_EXTRA = "DEV_UDN"
    }
}
