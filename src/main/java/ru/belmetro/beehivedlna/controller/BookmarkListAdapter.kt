/*
 * Binds each entry of a BookmarksContainer to a RecyclerView row and turns taps in that row into
 * calls on a CarouselActionsListener. Each row gets its item list from an anonymous
 * BookmarkItemsManager. That manager may return cached or null data at once and later report, from
 * a background thread, that the container finished loading. The report is posted to the main
 * looper, sets the bookmark's isDownloaded flag and redraws every row so each binds again. Clicks
 * are dropped until setCarouselActionsListener has been called.
 */
package ru.belmetro.beehivedlna.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.meta.Device

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.model.BookmarkViewHolder
import ru.belmetro.beehivedlna.model.BookmarksContainer
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class BookmarkListAdapter(context: Context, bookmarks: BookmarksContainer, upnpService: AndroidUpnpService, device: Device<*, *, *>) : RecyclerView.Adapter<BookmarkViewHolder>(), OnDIDLClickListener {
    val context: Context = context
    private var bookmarks: BookmarksContainer = bookmarks
    private var mCarouselActionsListener: CarouselActionsListener? = null
    private val database = Database(context)

    private val bookmarksItemsManager = object : BookmarkItemsManager(upnpService, device) {

        // Runs during binding when a browse starts; any exception from the position lookup is
        // ignored so binding carries on.
        override fun onDownloading(position: Int) {
            try {
                this@BookmarkListAdapter.bookmarks.get(position).isDownloaded = false
            } catch (e: Exception) {
            }
        }

        // Called from the browse thread, so the flag change and redraw are posted to the main
        // looper, where RecyclerView may be touched.
        override fun onDownloaded(bookmark: Bookmark) {
            Handler(Looper.getMainLooper()).post {
                // UI Thread work here
                bookmark.isDownloaded = true
                notifyDataSetChanged()
            }
        }
    }


    fun setCarouselActionsListener(listener: CarouselActionsListener) {
        this.mCarouselActionsListener = listener
    }

    override fun onClick(view: View?, didl: ExtendedDIDLObject?) {
        didl?.let {
            mCarouselActionsListener?.onItemClick(didl)
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the bookmark's own id rather than the row position.
        return bookmarks.get(position).id.toLong()
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bookmark = bookmarks.get(position)
        // May be null while the first browse of this container is still running; the later
        // notifyDataSetChanged binds the row again.
        holder.items = bookmarksItemsManager.getItems(database, position, bookmarks.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BookmarkViewHolder {
        val inflator = LayoutInflater.from(parent?.context)
        val inflate = inflator?.inflate(R.layout.bookmark_item, parent, false)
        val holder: BookmarkViewHolder = BookmarkViewHolder(inflate)


        // Every row's carousel reports item taps to this adapter, which forwards them in onClick.
        holder.bookmarkCarouselView?.itemListAdapter?.setOnItemClickListener(this)
        holder.titleTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Reads holder.bookmark at tap time, because the holder is reused for other
                // positions after it is created.
                holder.bookmark?.containerId?.let { mCarouselActionsListener?.onContainerClick(it, holder.items) }
            }

        })

        holder.overflowImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val bookmark = holder.bookmark
                if (bookmark !== null) {
                    val popupMenu = PopupMenu(parent!!.context, holder.overflowImageButton)
                    popupMenu.menuInflater.inflate(R.menu.bookmark_item_actions, popupMenu.menu)
                    val items = holder.items
                    // Play all is hidden while the row's items are still unknown or empty.
                    if (items == null || items.isEmpty()) {
                        popupMenu.menu.findItem(R.id.action_play_all).isVisible = false
                    }
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.action_open -> holder.bookmark?.containerId?.let { mCarouselActionsListener?.onOpenClick(it) }
                                // Remove and rename use the bookmark captured when the menu
                                // opened, while open re-reads holder.bookmark.
                                R.id.action_remove_bookmark -> mCarouselActionsListener?.onRemoveClick(bookmark)
                                R.id.action_rename_bookmark -> mCarouselActionsListener?.onRenameClick(bookmark)
                                R.id.action_play_all -> {
                                    mCarouselActionsListener?.onPlayAllClick(holder.items)
                                }
                            }
                            return true
                        }
                    })
                    popupMenu.show()
                }
            }
        })

        return holder
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }
}
