/*
 * Keeps an in-memory list of one device's bookmarks, read from the database once at construction,
 * and applies each add, update and remove to both the list and the database. Index access comes
 * from AbstractList, and lookup by container id returns the first match or null.
 */
package ru.belmetro.beehivedlna.model

import ru.belmetro.beehivedlna.controller.Bookmark
import ru.belmetro.beehivedlna.controller.Database

class BookmarksContainer(private val db: Database, private val deviceUdn: String) : AbstractList<Bookmark>() {
    private val bookmarksList = db.getBookmarks(deviceUdn) as MutableList<Bookmark>

    override fun get(index: Int): Bookmark {
        return bookmarksList[index]
    }

    override val size: Int
        get() = bookmarksList.size

    operator fun get(containerId: String): Bookmark? =
            bookmarksList.find { it.containerId == containerId }

    fun add(containerId: String, title: String): Bookmark {
        val dbId: Int = db.addBookmark(deviceUdn, containerId, title).toInt()
        val bookmark = Bookmark(deviceUdn, containerId, title, dbId)
        bookmarksList += bookmark
        return bookmark
    }

    fun update(bookmark: Bookmark) {
        val index = bookmarksList.indexOfFirst { it.containerId == bookmark.containerId }

        // An update for a container id that is not in the list is dropped without touching the
        // database.
        if (index >= 0) {
            bookmarksList[index] = bookmark
            db.updateBookmark(bookmark)
        }
    }

    fun remove(bookmark: Bookmark) {
        db.deleteBookmark(bookmark)
        db.setCachedItems(bookmark.deviceUdn, bookmark.containerId, emptyList())
        bookmarksList -= bookmark
    }
}
