/*
 * Robolectric tests of the server list in MainActivity, of opening a server into
 * DeviceBrowseActivity, and of Disconnect and About. Each runs against a media server that the
 * environment variables name and place: its name, its pid file and its network namespace. Here the
 * host is a var and is not launched when the test is built. Each test calls launch itself, after
 * any static setup, and restart replaces the host with a freshly launched one. A test that needs a
 * second UPnP stack shuts the host down first and builds its own.
 */
package ru.belmetro.beehivedlna

import android.view.View
import android.widget.ImageView

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpServiceImpl
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder
import org.jupnp.model.DefaultServiceManager
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.DeviceIdentity
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.LocalService
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.support.connectionmanager.ConnectionManagerService
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

import ru.belmetro.beehivedlna.controller.AppSharedPreferences
import ru.belmetro.beehivedlna.view.BookmarksFragment
import ru.belmetro.beehivedlna.view.DeviceRecyclerView

/** The server list, opening a server, Disconnect and About, against the media server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscoveryTest {
    /**
     * The server's friendly name as the list and toolbar should show it; it is null if the
     * variable is unset.
     */
    private val name = System.getenv("MEDIA_SERVER_NAME")
    /**
     * A var so that restart and the renderer test can swap it; the After method shuts down
     * whichever host is current.
     */
    private var host = Host()

    @After
    fun shutdown() = host.shutdown()

    private fun devices() = host.activity.findViewById<DeviceRecyclerView>(R.id.devices_drv)

    /**
     * The old host's activities and service are destroyed before a new one launches, while the
     * app's stored preferences and database stay. This makes the second launch behave as the app
     * starting again.
     */
    private fun restart() {
        host.shutdown()
        host = Host().launch()
    }

    @Test
    fun startShowsTheLogoThenTheServerWithItsHostAndIcon() {
        // The static flag is set before launch so MainActivity starts as on a first run and shows
        // its logo.
        ReflectionHelpers.setStaticField(MainActivity::class.java, "activityFirstRun", true) // as in a new process
        host.launch()
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.logo_rl).visibility)
        val row = host.serverRow()
        host.waitFor("the server's icon") { row.findViewById<ImageView>(R.id.device_icon_item_iv).drawable != null }
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.logo_rl).visibility)
        // The visible texts from top to bottom: the server's name, its host and port, then the
        // app's name.
        assertEquals(listOf(name, "192.0.2.1:8200", host.app.getString(R.string.app_name)), host.texts())
    }

    /**
     * A MediaRenderer that offers only a ConnectionManager runs in a second jUPnP stack, and the
     * list must still show only the media server.
     */
    @Test
    fun aDeviceWithoutAContentDirectoryIsNotListed() {
        val binder = AnnotationLocalServiceBinder()
        @Suppress("UNCHECKED_CAST")
        val service = binder.read(ConnectionManagerService::class.java) as LocalService<ConnectionManagerService>
        // Binds the local service to an implementation created by DefaultServiceManager.
        service.manager = DefaultServiceManager(service, ConnectionManagerService::class.java)
        // A second UPnP stack in this namespace; jUPnP's HTTP server is one per process, so it goes first.
        host.shutdown()
        // The stack listens on port 8201, apart from the media server's port.
        val renderer = UpnpServiceImpl(object : DefaultUpnpServiceConfiguration(8201, 0, false) {}).apply { startup() }
        try {
            renderer.registry.addDevice(LocalDevice(DeviceIdentity(UDN("renderer")), UDADeviceType("MediaRenderer", 1), DeviceDetails("Renderer"), service))
            host = Host().launch()
            host.serverRow()
            // Gives the renderer three seconds to be found and, if the list were wrong, to show up
            // in it.
            host.run(3)
            assertEquals(listOf(name), devices().devicesListAdapter.devices.map { it.friendlyName })
        } finally {
            // The renderer is shut down even when an assertion fails.
            renderer.shutdown()
        }
    }

    @Test
    fun swipeToRefreshEmptiesTheListAndTheRegistryAndFindsTheServerAgain() {
        host.launch()
        host.serverRow()
        // Kept so the check below can tell a rediscovered entry from the old one by identity.
        val before = devices().devicesListAdapter.devices.single()
        host.swipeDown(host.activity.findViewById(R.id.devices_srl))
        // The server found anew comes as a new entry with a new device from the registry.
        host.waitFor("the server found again") { devices().devicesListAdapter.devices.singleOrNull()?.let { it !== before && it.device !== before.device } == true }
        host.waitFor("its name and host shown") { host.texts().take(2) == listOf(name, "192.0.2.1:8200") }
    }

    /**
     * The server is killed with TERM and must leave the list, both the adapter's devices and the
     * laid-out rows.
     */
    @Test
    fun aServerThatLeavesIsDroppedFromTheList() {
        host.launch()
        host.serverRow()
        val pidFile = File(System.getenv("MEDIA_SERVER_PID_FILE"))
        // The pid is read before the kill, and trim drops the file's trailing newline.
        val pid = pidFile.readText().trim()
        host.server("TERM") // minidlna says goodbye as it stops
        try {
            host.waitFor("the server gone") { devices().devicesListAdapter.devices.isEmpty() && devices().childCount == 0 }
        } finally {
            // Waits until the process has exited, then starts the server again in its namespace
            // with the same config and pid file, so later tests find it running.
            while (File("/proc/$pid").exists()) Thread.sleep(50)
            Runtime.getRuntime().exec(arrayOf("ip", "netns", "exec", System.getenv("MEDIA_SERVER_NETNS"), "minidlnad", "-f", "${pidFile.parent}/minidlna.conf", "-P", "$pidFile")).waitFor()
        }
    }

    @Test
    fun tappingTheServerOpensItsScreenAndRemembersIt() {
        host.launch()
        val activity = host.openServer()
        val udn = activity.deviceItem!!.udn
        assertEquals(udn, AppSharedPreferences(activity).lastUDN)
        // The device screen pauses the UPnP registry while it shows.
        assertTrue(activity.upnpService!!.registry.isPaused)
        host.waitFor("the server's name in the toolbar") { activity.supportActionBar?.title == name }
        val bookmarks = activity.supportFragmentManager.fragments.filterIsInstance<BookmarksFragment>().single()
        // The bookmarks fragment has its adapter as soon as the screen opens.
        assertTrue(bookmarks.bookmarksRecyclerView?.bookmarkListAdapter != null)
    }

    @Test
    fun aRememberedServerOpensByItself() {
        host.launch()
        val udn = host.openServer().deviceItem!!.udn
        // The new launch starts at MainActivity, which opens the remembered udn's device screen
        // without a tap.
        restart()
        host.waitFor("the device screen") { (host.activity as? DeviceBrowseActivity)?.deviceItem?.udn == udn }
    }

    @Test
    fun disconnectForgetsTheServerAndListsTheServersAgain() {
        host.launch()
        shadowOf(host.openServer()).clickMenuItem(R.id.action_disconnect)
        host.waitFor("the server list") { host.activity is MainActivity }
        // Disconnect stores an empty udn, so the next launch does not reopen the server.
        assertEquals("", AppSharedPreferences(host.activity).lastUDN)
        // Only one service connection stays bound, the list screen's.
        host.waitFor("only the list bound to the service") { shadowOf(host.app).boundServiceConnections.size == 1 }
        restart()
        host.serverRow()
        // Two seconds in which a remembered server would have opened; the list must remain.
        host.run(2)
        assertTrue(host.activity is MainActivity)
    }

    @Test
    fun aboutShowsTheNameAndVersion() {
        host.launch()
        shadowOf(host.openServer()).clickMenuItem(R.id.action_about)
        host.waitFor("the About screen") { host.activity is AboutActivity }
        // "1.0" is the versionName that AboutActivity reads from the package manager.
        assertTrue(host.texts().containsAll(listOf(host.app.getString(R.string.app_name), "1.0")))
    }
}
