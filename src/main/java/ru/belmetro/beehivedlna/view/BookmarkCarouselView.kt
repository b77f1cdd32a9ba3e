/*
 * A RecyclerView that shows bookmarks in one horizontal scrolling row through a
 * SmallItemListAdapter that it creates itself. All three constructors run the same setup: fixed
 * size, a horizontal non-reversed LinearLayoutManager, then the adapter. This means the view
 * behaves the same whether it is built in code or inflated from XML.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import ru.belmetro.beehivedlna.controller.SmallItemListAdapter

/**
 * Bookmark carousel.
 */
class BookmarkCarouselView : RecyclerView {

    /**
     * The adapter is created with the view and can't be replaced from outside, so callers change
     * what the carousel shows by updating this instance.
     */
    var itemListAdapter = SmallItemListAdapter()
        private set

    constructor(context: Context?) : super(context) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        this.adapter = itemListAdapter
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        this.adapter = itemListAdapter
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        this.adapter = itemListAdapter
    }
}
