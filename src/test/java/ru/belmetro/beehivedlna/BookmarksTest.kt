/*
 * Robolectric tests that drive the bookmarks page of DeviceBrowseActivity against a live media
 * server, through Host. Each test writes bookmarks into Database under the server's udn, then
 * opens the server. The helpers find a bookmark row by its title and read that row's carousel and
 * progress bar. Host.server sends STOP or CONT to the server process, which pauses or resumes it,
 * so a test can see what the page shows while a fetch hangs. The fields are built in order: the
 * host launches, the database opens over its app, and the udn is read once the server is listed.
 * The activity is only set by open, so every helper that reads it needs open first.
 */
package ru.belmetro.beehivedlna

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import java.io.File

import org.fourthline.cling.support.model.Res
import org.fourthline.cling.support.model.item.VideoItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import ru.belmetro.beehivedlna.controller.Database
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject
import ru.belmetro.beehivedlna.view.BookmarksRecyclerView
import ru.belmetro.beehivedlna.view.BookmarkCarouselView
import ru.belmetro.beehivedlna.view.DIDLRecyclerView
import ru.belmetro.beehivedlna.view.DeviceRecyclerView

/** The bookmarks page against the media server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookmarksTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own Host and
     * MainActivity here.
     */
    private val host = Host().launch()
    private val database = Database(host.app)
    /**
     * The row itself is discarded: serverRow is called only for its wait until the list and the
     * registry hold the server. single() then fails if the list holds more than one device.
     */
    private val udn = host.serverRow().let { host.activity.findViewById<DeviceRecyclerView>(R.id.devices_drv).devicesListAdapter.devices.single().udn }
    /**
     * Set only by open; a helper that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: DeviceBrowseActivity
    /**
     * The titles the Movies folder is expected to yield, in the order the carousel and the cache
     * hold them.
     */
    private val films = listOf("Alien Planet", "Big Sleep", "Heat Wave")

    /**
     * Host.shutdown sends CONT first, so a test that fails while the server is stopped does not
     * leave it paused for the next test.
     */
    @After
    fun shutdown() = host.shutdown()

    /**
     * The bookmarks go into the database before the server is opened, so the page finds them when
     * it first loads. They are added in the order of the pairs.
     */
    private fun open(vararg folders: Pair<String, String>) {
        folders.forEach { (id, title) -> database.addBookmark(udn, id, title) }
        activity = host.openServer()
    }

    /**
     * Host.child calls the lambda again on every poll, so the row is still found after a refresh
     * swaps the list's adapter.
     */
    private fun row(title: String) = host.child({ activity.findViewById<BookmarksRecyclerView>(R.id.bookmarks_rv) }, R.id.bookmark_title_tv, title)

    private fun carousel(title: String) = row(title).findViewById<BookmarkCarouselView>(R.id.items_bcv)
    /**
     * A hidden carousel counts as an empty list. Waiting for listOf() therefore matches both a
     * hidden carousel and an empty one, as with "Browse Folders".
     */
    private fun shown(title: String) = carousel(title).let { if (it.isShown) it.itemListAdapter.didls.map { video -> video.title } else listOf() }
    private fun loading(title: String) = row(title).findViewById<View>(R.id.didl_downloading_pb).isShown
    /**
     * Both checks are needed: a carousel that still shows cached titles while its progress bar
     * spins does not count as fetched.
     */
    private fun waitFetched(title: String, videos: List<String>) = host.waitFor("$title fetched") { shown(title) == videos && !loading(title) }
    /**
     * This cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Taps the row's overflow button and runs the looper for a second so the popup shows, then
     * returns the popup's content view as a ListView.
     */
    private fun overflow(title: String): ListView {
        row(title).findViewById<View>(R.id.bookmark_overflow_ib).performClick()
        host.run(1)
        return shadowOf(host.app).latestPopupWindow.contentView as ListView
    }

    /**
     * Picks an action by its label. first throws if no item has that label, and getChildAt assumes
     * every item is laid out as a child from index 0.
     */
    private fun ListView.choose(title: String) {
        val position = (0 until adapter.count).first { adapter.getItem(it).toString() == title }
        performItemClick(getChildAt(position), position, 0)
    }

    @Test
    fun opensOnTheBookmarksWithTheCachedThenTheFetchedVideos() {
        // Old Film has a resource and Lost Film has none, so the test can tap a video that has
        // nothing to play.
        val old = VideoItem("64$0$9", "64$0", "Old Film", null, Res().apply { value = "http://old/film.avi" })
        val lost = VideoItem("64$0$8", "64$0", "Lost Film", null)
        database.setCachedItems(udn, "64$0", listOf(ExtendedDIDLObject(old), ExtendedDIDLObject(lost)))
        // With the server stopped the fetch cannot finish, so the cached titles stay on screen
        // beside a spinning progress bar.
        host.server("STOP")
        open("64$0" to "Movies")
        // Page 1 is the bookmarks page; the explorer is page 0, as the folder tests check.
        assertEquals(1, activity.mPager!!.currentItem)
        host.waitFor("the cached videos") { shown("Movies") == listOf("Old Film", "Lost Film") }
        assertTrue(loading("Movies"))
        // A video without a resource has nothing to play.
        carousel("Movies").getChildAt(1).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming a video with no resource hands nothing on to another app.
        assertEquals(listOf<Intent>(), host.handedOn)
        host.server("CONT")
        waitFetched("Movies", films)
        // The fetched list replaces the cache: Old Film and Lost Film are gone and the three films
        // remain.
        assertEquals(films, database.getCachedItems(udn, "64$0").map { it.title })
    }

    @Test
    fun swipeToRefreshFetchesEveryBookmarkAgain() {
        // The server is stopped only after both rows finish, so the swipe below starts fetches
        // that hang, and the rows show them loading.
        open("64$0" to "Movies", "64$1" to "Series")
        waitFetched("Movies", films)
        waitFetched("Series", listOf("Episode One", "Episode Two"))
        val adapter = activity.findViewById<BookmarksRecyclerView>(R.id.bookmarks_rv).bookmarkListAdapter
        host.server("STOP")
        host.swipeDown(activity.findViewById(R.id.bookmarks_srl))
        host.waitFor("both fetched again") { loading("Movies") && loading("Series") }
        // A refresh builds a new adapter rather than refilling the old one.
        assertNotSame(adapter, activity.findViewById<BookmarksRecyclerView>(R.id.bookmarks_rv).bookmarkListAdapter)
        host.server("CONT")
        waitFetched("Movies", films)
        waitFetched("Series", listOf("Episode One", "Episode Two"))
    }

    @Test
    fun titleTapPlaysTheVideosOrOpensAFolderWithoutVideos() {
        // The "64" folder yields no videos, so its title tap opens the folder instead of playing.
        open("64$0" to "Movies", "64" to "Browse Folders")
        waitFetched("Movies", films)
        row("Movies").findViewById<View>(R.id.bookmark_title_tv).performClick()
        host.waitFor("the playlist") { host.handedOn.isNotEmpty() }
        val play = host.handedOn.single()
        assertEquals("content://ru.belmetro.beehivedlna.fileprovider/shared/playlist.m3u", play.dataString)
        // The playlist has one #EXTINF line per video: 3 films give 3 lines.
        assertEquals(films.size, File(host.app.cacheDir, "shared/playlist.m3u").readLines().count { it.startsWith("#EXTINF:0,") })

        // Waiting for the empty result first means the tap acts on a finished fetch.
        waitFetched("Browse Folders", listOf())
        row("Browse Folders").findViewById<View>(R.id.bookmark_title_tv).performClick()
        val explorer = activity.findViewById<DIDLRecyclerView>(R.id.didl_rv).didlListAdapter
        // The explorer page shows the folder's children, Movies and Series.
        host.waitFor("the folder opened") { activity.mPager!!.currentItem == 0 && explorer.didls.map { it.title } == listOf("Movies", "Series") }
    }

    @Test
    fun overflowOpensAndHidesPlayAllWithoutVideos() {
        // "64$9" is the id that ExplorerTest's browse fails on; like the folder with no videos, it
        // leaves its carousel empty.
        open("64$0" to "Movies", "64" to "Browse Folders", "64$9" to "Gone")
        waitFetched("Gone", listOf())
        waitFetched("Browse Folders", listOf())
        val actions = overflow("Browse Folders")
        // This row has no videos, so its overflow menu lacks "Play all".
        assertEquals(listOf("Open", "Rename", "Remove bookmark"), (0 until actions.adapter.count).map { actions.adapter.getItem(it).toString() })
        waitFetched("Movies", films)
        overflow("Movies").choose("Open")
        val explorer = activity.findViewById<DIDLRecyclerView>(R.id.didl_rv).didlListAdapter
        host.waitFor("the folder opened") { activity.mPager!!.currentItem == 0 && explorer.didls.map { it.title } == films }
    }

    @Test
    fun overflowRenamesRemovesAndPlaysAll() {
        open("64$0" to "Movies", "64$1" to "Series")
        waitFetched("Movies", films)
        // Renaming to an empty text is ignored: the next Rename dialog still holds "Movies".
        overflow("Movies").choose("Rename")
        dialog().findViewById<EditText>(R.id.edit_item_ev)!!.setText("")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's handling run before the overflow button is tapped again.
        host.run(1)
        overflow("Movies").choose("Rename")
        assertEquals("Movies", dialog().findViewById<EditText>(R.id.edit_item_ev)!!.text.toString())
        dialog().findViewById<EditText>(R.id.edit_item_ev)!!.setText("Films")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a row titled Films shows.
        row("Films")
        // A rename keeps the bookmark's place in the order.
        assertEquals(listOf("Films", "Series"), database.getBookmarks(udn).map { it.title })

        overflow("Films").choose("Play all")
        host.waitFor("the playlist") { host.handedOn.size == 1 }
        assertEquals(Intent.ACTION_VIEW, host.handedOn.single().action)

        overflow("Films").choose("Remove bookmark")
        // The removal dialog's message is the bookmark's title.
        assertEquals("Films", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("the bookmark removed") { database.getBookmarks(udn).map { it.title } == listOf("Series") }
        // Removing a bookmark also drops its cached items.
        assertEquals(0, database.getCachedItems(udn, "64$0").size)
        host.waitFor("the row gone") { activity.findViewById<RecyclerView>(R.id.bookmarks_rv).childCount == 1 }
    }

    @Test
    fun removingABookmarkWhileTheyAreFetchedLeavesTheOthersToFinish() {
        // Both fetches hang from the start, so the removal happens while they run.
        host.server("STOP")
        open("64$0" to "Movies", "64$1" to "Series")
        overflow("Movies").choose("Remove bookmark")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("the row gone") { activity.findViewById<RecyclerView>(R.id.bookmarks_rv).childCount == 1 }
        host.server("CONT")
        // The remaining bookmark still finishes once the server resumes.
        waitFetched("Series", listOf("Episode One", "Episode Two"))
    }

    @Test
    fun carouselVideoShowsItsDetailsAndPlays() {
        open("64$0" to "Movies")
        waitFetched("Movies", films)
        // Index 1 of films is Big Sleep; the same index is tapped below.
        val video = carousel("Movies").itemListAdapter.didls[1]
        carousel("Movies").getChildAt(1).performClick()
        assertEquals("Big Sleep", dialog().findViewById<TextView>(R.id.didl_title)!!.text)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor("the player") { host.handedOn.isNotEmpty() }
        // Confirming hands on the video's first resource URL.
        assertEquals(video.didlObject.firstResource.value, host.handedOn.single().dataString)
    }

    @Test
    fun searchListsTheServersCachedVideosByTitleAsTyped() {
        open("64$0" to "Movies")
        waitFetched("Movies", films)
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        val field = (search.actionView as SearchView).findViewById<EditText>(android.support.v7.appcompat.R.id.search_src_text)
        val results = activity.findViewById<DIDLRecyclerView>(R.id.search_rv)
        "bIg".forEachIndexed { i, _ -> field.setText("bIg".substring(0, i + 1)) }
        assertEquals(listOf("Big Sleep"), results.didlListAdapter.didls.map { it.title })
        // While a search is shown, its results take the place of the bookmarks' swipe layout.
        assertTrue(results.isShown && !activity.findViewById<View>(R.id.bookmarks_srl).isShown)

        // The results view holds a RecyclerView as its first child; the test waits for that list
        // to lay out its one row before tapping it.
        host.waitFor("the result shown") { (results.getChildAt(0) as RecyclerView).childCount == 1 }
        (results.getChildAt(0) as RecyclerView).getChildAt(0).performClick()
        assertEquals("Big Sleep", dialog().findViewById<TextView>(R.id.didl_title)!!.text)
        dialog().dismiss()

        // Clearing the query hides the results and shows the bookmarks again.
        field.setText("")
        assertTrue(!results.isShown && activity.findViewById<View>(R.id.bookmarks_srl).isShown)
    }
}
