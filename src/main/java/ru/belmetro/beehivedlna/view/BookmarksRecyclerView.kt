/*
 * Shows a bookmark container as a vertical list through a BookmarkListAdapter. All three
 * constructors apply the same fixed-size, linear-layout setup, so the view behaves the same
 * whether built in code or inflated from XML. Each setBookmarks call builds a new adapter and
 * exposes it through a read-only property, so callers can attach listeners and request redraws.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.meta.Device
import ru.belmetro.beehivedlna.controller.BookmarkListAdapter
import ru.belmetro.beehivedlna.model.BookmarksContainer

class BookmarksRecyclerView : RecyclerView {

    /**
     * Null until the first setBookmarks call with a non-null container, and replaced on every such
     * call.
     */
    var bookmarkListAdapter: BookmarkListAdapter? = null
        private set

    constructor(context: Context?) : super(context) {

        setHasFixedSize(true)

        layoutManager = LinearLayoutManager(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        setHasFixedSize(true)

        layoutManager = LinearLayoutManager(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        setHasFixedSize(true)

        layoutManager = LinearLayoutManager(context)
    }

    fun setBookmarks(bookmarks: BookmarksContainer?, upnpService: AndroidUpnpService, device: Device<*, *, *>) {
        // A null container leaves the current adapter and list unchanged.
        if (bookmarks != null) {

            bookmarkListAdapter = BookmarkListAdapter(context, bookmarks, upnpService, device)

            bookmarkListAdapter?.setHasStableIds(true)

            // The adapter is attached in a task posted to the main looper, so it appears one loop
            // pass later, while bookmarkListAdapter is already available to callers.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                adapter = bookmarkListAdapter
            }
        }
    }
}
