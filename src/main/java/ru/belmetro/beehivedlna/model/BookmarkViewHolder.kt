/*
 * Holds the views of one bookmark row and fills them when its two properties are set. Setting
 * bookmark writes its title and shows the progress bar only while that bookmark is not downloaded.
 * Setting items feeds the carousel's adapter and hides the carousel when the list is null or
 * empty. The two setters are independent, and every view lookup is nullable, so a layout without
 * one of the ids leaves that part untouched.
 */
package ru.belmetro.beehivedlna.model

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.controller.Bookmark
import ru.belmetro.beehivedlna.view.BookmarkCarouselView

class BookmarkViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView? = view?.findViewById(R.id.bookmark_title_tv) as TextView?
    val bookmarkCarouselView = view?.findViewById(R.id.items_bcv) as BookmarkCarouselView?
    val overflowImageButton: ImageButton? = view?.findViewById(R.id.bookmark_overflow_ib) as ImageButton?
    private val downloadingProgressBar = view?.findViewById(R.id.didl_downloading_pb) as ProgressBar?

    var bookmark: Bookmark? = null
        set(value) {
            titleTextView?.text = value?.title ?: ""
            downloadingProgressBar?.visibility = if (value != null && !value.isDownloaded) View.VISIBLE else View.GONE
            field = value
        }
    var items: List<ExtendedDIDLObject>? = null
        set(value) {
            field = value
            if (value == null) {
                bookmarkCarouselView?.visibility = View.GONE
                return
            }
            bookmarkCarouselView?.let {
                // An empty list skips the adapter update, so the adapter keeps its previous items
                // while the carousel is hidden.
                if (value.isNotEmpty()) {
                    it.itemListAdapter?.didls = value
                    it.itemListAdapter?.notifyDataSetChanged()
                }
                it.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
            }
        }
}
