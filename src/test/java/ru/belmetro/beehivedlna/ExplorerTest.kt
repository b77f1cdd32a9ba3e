/*
 * Robolectric tests of the explorer page of DeviceBrowseActivity against a live media server. Each
 * test instance launches the host and opens the server as it is built, then drives the grid by
 * tapping items found by title, and waits until both the titles and the hidden progress bar show
 * that a browse has ended. The last test calls ContentDirectoryManager directly, with a callbacks
 * object that feeds blocking queues. It checks that the manager keeps only videos, drops a browse
 * asked for while another runs, reports a folder that fails, and does not go back from the root.
 * Host.server pauses the server so a browse can be held open.
 */
package ru.belmetro.beehivedlna

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import com.bluejamesbond.text.DocumentView
import org.fourthline.cling.support.model.DIDLContent
import org.fourthline.cling.support.model.item.VideoItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import ru.belmetro.beehivedlna.controller.ContentDirectoryCallbacks
import ru.belmetro.beehivedlna.controller.ContentDirectoryManager
import ru.belmetro.beehivedlna.controller.Database
import ru.belmetro.beehivedlna.view.DIDLRecyclerView

/** The content explorer page against the media server, and the rules of ContentDirectoryManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExplorerTest {
    /**
     * The fields run in order: the host launches MainActivity, then openServer waits for the
     * device screen with the server.
     */
    private val host = Host().launch()
    private val activity = host.openServer()
    /**
     * The root container's titles in the order the grid lists them.
     */
    private val root = listOf("Browse Folders", "Music", "Pictures", "Video")
    private val films = listOf("Alien Planet", "Big Sleep", "Heat Wave")

    @After
    fun shutdown() = host.shutdown()

    /**
     * Read through host.activity on each call, so after a recreate the new activity's grid is
     * used.
     */
    private fun grid() = host.activity.findViewById<DIDLRecyclerView>(R.id.didl_rv)
    private fun listed() = grid().didlListAdapter.didls.map { it.title }
    // The list takes a browse's result on the network thread; the page shows it with the Up arrow and menu after.
    private fun browsed() = host.activity.findViewById<View>(R.id.didl_downloading_pb).visibility == View.GONE
    private fun waitListed(titles: List<String>) = host.waitFor("$titles listed") { listed() == titles && browsed() }
    private fun menu(id: Int) = host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * The Up arrow shows exactly when the DISPLAY_HOME_AS_UP bit is set.
     */
    private fun upShown() = (activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP) != 0
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The grid's first child is the ViewGroup that holds the item views.
     */
    private fun itemView(title: String) = host.child({ grid().getChildAt(0) as ViewGroup }, R.id.didl_title, title)

    /** Taps each folder in turn, again while the tap is swallowed by a browse that still runs. */
    private fun open(vararg path: String) = path.forEach { title ->
        val parent = listed()
        // Taps the title only while the listing still equals the parent's, and stops once a new,
        // non-empty listing has finished. For example, open("Browse Folders", "Movies") taps
        // Browse Folders until the root is replaced, then taps Movies.
        host.waitFor("$title opened") { if (listed() == parent) itemView(title).performClick(); listed().isNotEmpty() && listed() != parent && browsed() }
    }

    @Test
    fun browsesTheRootThenListsFoldersBeforeVideosWithAProgressBar() {
        waitListed(root)
        host.waitFor("the server's name") { activity.supportActionBar?.title == System.getenv("MEDIA_SERVER_NAME") }
        open("Browse Folders")
        val progress = host.activity.findViewById<View>(R.id.didl_downloading_pb)
        // The progress bar shows at once on the tap, before the browse returns.
        itemView("Series").performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        waitListed(listOf("Specials", "Episode One", "Episode Two"))
        host.waitFor("the progress bar hidden") { progress.visibility == View.GONE }
        // Folders span the full width of the staggered grid, and videos take a single column.
        assertTrue((itemView("Specials").layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan)
        assertFalse((itemView("Episode One").layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan)
    }

    @Test
    fun goesIntoFoldersAndBackUpToTheRootAndLeaves() {
        waitListed(root)
        assertFalse(upShown())
        open("Browse Folders")
        assertTrue(upShown())
        // While Movies is browsed, a tap on Series and Back are swallowed; the server waits meanwhile.
        host.server("STOP")
        itemView("Movies").performClick()
        itemView("Series").performClick()
        activity.onBackPressed()
        // A swallowed Back does not finish the activity.
        assertFalse(activity.isFinishing)
        host.server("CONT")
        // After CONT the Movies browse completes, and the Series tap left no trace.
        waitListed(films)

        host.swipeDown(host.activity.findViewById(R.id.devices_srl))
        val before = grid().didlListAdapter.didls.first()
        // A refresh lists the same folder with new item objects.
        host.waitFor("the folder listed again") { grid().didlListAdapter.didls.first() !== before && listed() == films }

        // Back goes up one folder, Home goes to the root, and Back at the root finishes the
        // activity.
        activity.onBackPressed()
        waitListed(listOf("Movies", "Series"))
        shadowOf(activity).clickMenuItem(android.R.id.home)
        waitListed(root)
        assertFalse(upShown())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVideoShowsItsDetailsAndPlaysItsFirstResource() {
        open("Browse Folders", "Movies")
        val video = grid().didlListAdapter.didls.first { it.title == "Big Sleep" }
        itemView("Big Sleep").performClick()
        val details = dialog()
        assertEquals("Big Sleep", details.findViewById<TextView>(R.id.didl_title)!!.text)
        // The description uses inter-word justification.
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, details.findViewById<DocumentView>(R.id.didl_description)!!.justificationMode)
        assertTrue(details.findViewById<View>(R.id.didl_icon)!!.isShown)
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("the player") { host.handedOn.isNotEmpty() }
        val play = host.handedOn.single()
        assertEquals(listOf(Intent.ACTION_VIEW, video.didlObject.firstResource.value, "video/*"), listOf(play.action, play.dataString, play.type))

        itemView("Big Sleep").performClick()
        // Dismissing with the negative button hands nothing more on, so the count stays at 1.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.run(1)
        assertFalse(dialog().isShowing)
        assertEquals(1, host.handedOn.size)
    }

    @Test
    fun playAllHandsOnAPlaylistOfTheFolderAndToastsWithoutVideos() {
        open("Browse Folders", "Movies")
        host.waitFor("Play all shown") { menu(R.id.action_play_all).isVisible }
        shadowOf(activity).clickMenuItem(R.id.action_play_all)
        host.waitFor("the player") { host.handedOn.isNotEmpty() }
        val play = host.handedOn.single()
        assertEquals(listOf(Intent.ACTION_VIEW, "content://ru.belmetro.beehivedlna.fileprovider/shared/playlist.m3u", "video/*"),
                listOf(play.action, play.dataString, play.type))
        // The intent grants read access to the content URI it carries.
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val urls = grid().didlListAdapter.didls.map { "#EXTINF:0,${it.title}\n${it.didlObject.firstResource.value}\n\n" }
        // The file is "#EXTM3U" and a blank line, then for each video an "#EXTINF:0,title" line,
        // its URL and a blank line. Three films give the header and three such blocks.
        assertEquals("#EXTM3U\n\n" + urls.joinToString(""), File(host.app.cacheDir, "shared/playlist.m3u").readText())

        activity.onBackPressed()
        waitListed(listOf("Movies", "Series"))
        // The folder above holds no videos, so Play all is hidden.
        host.waitFor("Play all hidden") { !menu(R.id.action_play_all).isVisible }
        shadowOf(activity).clickMenuItem(R.id.action_play_all)
        // Choosing Play all anyway shows a toast and hands nothing on.
        assertEquals(host.app.getString(R.string.toast_no_items_for_playing), ShadowToast.getTextOfLatestToast())
        assertEquals(1, host.handedOn.size)
    }

    @Test
    fun bookmarksAFolderUnderItsTitleAndRemovesItWithItsCache() {
        waitListed(root)
        // Neither bookmark action shows at the root.
        assertFalse(menu(R.id.action_add_bookmark).isVisible || menu(R.id.action_remove_bookmark).isVisible)
        open("Browse Folders", "Movies")
        host.waitFor("Add bookmark shown") { menu(R.id.action_add_bookmark).isVisible }
        shadowOf(activity).clickMenuItem(R.id.action_add_bookmark)
        val field = dialog().findViewById<EditText>(R.id.edit_item_ev)!!
        // The dialog is filled with the folder's title.
        assertEquals("Movies", field.text.toString())
        // An empty name still saves the bookmark, under the folder's title.
        field.setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val udn = activity.deviceItem!!.udn
        val database = Database(host.app)
        host.waitFor("the bookmark") { database.getBookmarks(udn).isNotEmpty() }
        assertEquals(listOf("Movies"), database.getBookmarks(udn).map { it.title })
        assertTrue(menu(R.id.action_remove_bookmark).isVisible && !menu(R.id.action_add_bookmark).isVisible)

        // Seeds the cache under the bookmark's container so the removal below has cached items to
        // drop.
        database.setCachedItems(udn, database.getBookmarks(udn).single().containerId, grid().didlListAdapter.didls)
        shadowOf(activity).clickMenuItem(R.id.action_remove_bookmark)
        assertEquals(0, database.getBookmarks(udn).size)
        // An empty query matches every cached item of the server, so 0 means the removal cleared
        // the whole cache.
        assertEquals(0, database.searchInCachedItems(udn, "").size)
        assertTrue(menu(R.id.action_add_bookmark).isVisible && !menu(R.id.action_remove_bookmark).isVisible)
    }

    @Test
    fun recreationListsTheSameFolderOfTheSameServer() {
        open("Browse Folders", "Movies")
        host.recreate()
        assertNotSame(activity, host.activity)
        // The recreated activity finds the server again by its udn before it lists anything.
        host.waitFor("the server found again") { (host.activity as DeviceBrowseActivity).deviceItem?.udn == activity.deviceItem!!.udn }
        // It lists the same folder it showed before.
        waitListed(films)
    }

    @Test
    fun contentDirectoryKeepsOnlyVideosDropsABrowseWhileOneRunsReportsFailuresAndStopsAtTheRoot() {
        val manager = ContentDirectoryManager()
        manager.locateService(activity.deviceItem!!.device!!)
        val upnpService = activity.upnpService!!
        // No browse has run yet, so back has nowhere to go and returns false.
        assertFalse(manager.back(upnpService))

        // The callbacks come from the network thread, so the results go into blocking queues that
        // the test polls with timeouts.
        val found = LinkedBlockingQueue<DIDLContent>()
        val notFound = LinkedBlockingQueue<Unit>()
        var starts = 0
        val callbacks = object : ContentDirectoryCallbacks {
            override fun beforeBrowseStart() { starts++ }
            override fun itemsFound(didl: DIDLContent) { found += didl }
            override fun itemsNotFound() { notFound += Unit }
        }
        // The server waits, so that the first browse still runs when the second is asked for.
        host.server("STOP")
        manager.browse(upnpService, "64$0", callbacks)
        // Asked for while the first browse still runs, this one is dropped.
        manager.browse(upnpService, "64$1", callbacks)
        host.server("CONT")
        val movies = found.poll(10, TimeUnit.SECONDS)!!
        assertEquals(films, movies.items.map { it.title })
        // Only VideoItems reach the callback, and hasItems then reports them.
        assertTrue(movies.items.all { it is VideoItem } && manager.hasItems)
        // The dropped browse delivers nothing within a second, and beforeBrowseStart ran only
        // once.
        assertNull(found.poll(1, TimeUnit.SECONDS))
        assertEquals(1, starts)

        // A folder that the server does not hold fails, and the next browse runs.
        manager.browse(upnpService, "64$9", callbacks)
        // The failure arrives through itemsNotFound, and the manager accepts the next browse.
        assertEquals(Unit, notFound.poll(10, TimeUnit.SECONDS))
        manager.browse(upnpService, "64$1", callbacks)
        assertEquals(listOf("Episode One", "Episode Two"), found.poll(10, TimeUnit.SECONDS)!!.items.map { it.title })
    }
}
