/*
 * Wraps a RecyclerView in a RelativeLayout, centred horizontally, and shows DIDLListAdapter items
 * as a vertical staggered grid whose column count follows the available width. Each constructor
 * adds the inner list, then posts the grid setup so that it runs once this view has been measured.
 * setNewWidth can be called again later to recompute the columns and reattach the adapter.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.AttributeSet
import android.widget.RelativeLayout

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.controller.DIDLListAdapter

/**
 * DIDL view that places items as staggered grid.
 */
class DIDLRecyclerView : RelativeLayout {

    /**
     * Initialised after the superclass constructor has run, so the context is already available;
     * internal, so other code in the module can reach the inner list.
     */
    internal val mRecyclerView = RecyclerView(context)
    var didlListAdapter : DIDLListAdapter = DIDLListAdapter()

    constructor(context: Context?) : super(context) {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        mRecyclerView.layoutParams = params
        mRecyclerView.setHasFixedSize(true)
        addView(mRecyclerView)
        // Width is still zero during construction, so posting defers the column setup until after
        // the first layout pass has sized this view.
        this.post {
            setNewWidth(this.width)
            mRecyclerView.adapter = didlListAdapter
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        mRecyclerView.layoutParams = params
        mRecyclerView.setHasFixedSize(true)
        addView(mRecyclerView)
        this.post {
            setNewWidth(this.width)
            mRecyclerView.adapter = didlListAdapter
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        mRecyclerView.layoutParams = params
        mRecyclerView.setHasFixedSize(true)
        addView(mRecyclerView)
        this.post {
            setNewWidth(this.width)
            mRecyclerView.adapter = didlListAdapter
        }
    }

    fun setNewWidth(width: Int) {
        // Columns are the width inside the padding divided by the icon width, rounded down, with
        // at least one. Example: width 1000, padding 20 on each side and icon 240 px gives 960 /
        // 240 = 4 columns, while width 0 gives -40 / 240 = 0, raised to 1.
        val maxSpanCount = Math.max(1, (width - paddingLeft - paddingRight) / resources.getDimensionPixelSize(R.dimen.item_icon_width))
        mRecyclerView.layoutManager = StaggeredGridLayoutManager(maxSpanCount, StaggeredGridLayoutManager.VERTICAL)
        mRecyclerView.adapter = didlListAdapter
    }
}
