/*
 * Exercises persistence. Database keeps bookmarks and a cache of video items, each keyed by device
 * id, and the cache also by folder id. BookmarksContainer wraps one device's bookmarks over that
 * Database. PlaylistCreator writes an M3U file and returns a content URI for it. Each test writes
 * through public calls and reads back through another call or a fresh BookmarksContainer, so it
 * checks what was stored rather than the object that wrote it.
 */
package ru.belmetro.beehivedlna

import java.io.File

import org.fourthline.cling.support.model.Res
import org.fourthline.cling.support.model.item.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import ru.belmetro.beehivedlna.controller.Bookmark
import ru.belmetro.beehivedlna.controller.Database
import ru.belmetro.beehivedlna.controller.PlaylistCreator
import ru.belmetro.beehivedlna.model.BookmarksContainer
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

/** The bookmarks and the video cache in SQLite, and the playlist file. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val database = Database(context)

    private fun video(id: String, title: String, url: String? = "http://h/$id.avi"): ExtendedDIDLObject {
        val item = VideoItem(id, "64", title, null)
        item.longDescription = "About $title"
        url?.let { item.addResource(Res().apply { value = it }) }
        return ExtendedDIDLObject(item, "http://h/$id.jpg")
    }

    @Test
    fun databaseKeepsBookmarksPerDevice() {
        database.addBookmark("dev1", "64", "Movies")
        database.addBookmark("dev2", "65", "Series")
        // dev2's bookmark must not appear in dev1's list.
        assertEquals(listOf("64:Movies"), database.getBookmarks("dev1").map { "${it.containerId}:${it.title}" })
    }

    @Test
    fun databaseReplacesTheCachePerDeviceAndFolder() {
        database.setCachedItems("dev1", "64", listOf(video("64$1", "Alien"), video("64$2", "Heat")))
        database.setCachedItems("dev2", "64", listOf(video("64$3", "Other")))
        // The third call replaces dev1's folder 64 outright, so Alien and Heat go and only Brazil
        // stays, while dev2's folder 64 is untouched.
        database.setCachedItems("dev1", "64", listOf(video("64$4", "Brazil")))

        val cached = database.getCachedItems("dev1", "64").single()
        // Every stored field comes back: id, title, long description, art URL and first resource
        // value.
        assertEquals(listOf("64$4", "Brazil", "About Brazil", "http://h/64$4.jpg", "http://h/64$4.avi"), listOf(cached.id,
                cached.title, (cached.didlObject as VideoItem).longDescription, cached.getIconUrl(), cached.didlObject.firstResource.value))
        assertEquals(listOf("Other"), database.getCachedItems("dev2", "64").map { it.title })
    }

    @Test
    fun databaseSearchesTitlesInAnyCasePerDevice() {
        database.setCachedItems("dev1", "64", listOf(video("1", "The Big Sleep"), video("2", "Heat")))
        database.setCachedItems("dev2", "64", listOf(video("3", "Big Fish")))
        // The query "bIg" matches "The Big Sleep" regardless of case but not dev2's "Big Fish".
        assertEquals(listOf("The Big Sleep"), database.searchInCachedItems("dev1", "bIg").map { it.title })
    }

    @Test
    fun bookmarksContainerAddsUpdatesByFolderAndRemovesWithTheCache() {
        val bookmarks = BookmarksContainer(database, "dev1")
        val added = bookmarks.add("64", "Movies")
        // add() returns the same object that lookup by folder id gives.
        assertSame(added, bookmarks["64"])

        bookmarks.update(Bookmark("dev1", "64", "Films", added.id))
        // update() matches by folder id: folder 64 is renamed to Films, and folder 99, unknown to
        // this device, adds nothing.
        bookmarks.update(Bookmark("dev1", "99", "Unknown", 0))
        assertEquals(listOf("Films"), BookmarksContainer(database, "dev1").map { it.title })

        database.setCachedItems("dev1", "64", listOf(video("1", "Alien")))
        // Removing the bookmark also drops the cached items of its folder, as the empty cache read
        // below shows.
        bookmarks.remove(bookmarks["64"]!!)
        assertNull(bookmarks["64"])
        assertEquals(0, BookmarksContainer(database, "dev1").size)
        assertEquals(0, database.getCachedItems("dev1", "64").size)
    }

    @Test
    fun playlistListsTheVideosWithAResource() {
        // Video 2 has no resource, so the playlist lists only Alien and Heat, each as an #EXTINF:0
        // line with its title, then its URL and a blank line.
        val uri = PlaylistCreator().createAndAddItems(context, listOf(video("1", "Alien"), video("2", "Lost", null), video("3", "Heat")))
        assertEquals("content://ru.belmetro.beehivedlna.fileprovider/shared/playlist.m3u", uri.toString())
        assertEquals("#EXTM3U\n\n#EXTINF:0,Alien\nhttp://h/1.avi\n\n#EXTINF:0,Heat\nhttp://h/3.avi\n\n",
                File(context.cacheDir, "shared/playlist.m3u").readText())
    }
}
