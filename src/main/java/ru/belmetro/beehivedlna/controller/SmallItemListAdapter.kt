/*
 * Inflates the compact item layout into ItemViewHolders for a DIDL list.
 */
package ru.belmetro.beehivedlna.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.model.DIDLViewHolder
import ru.belmetro.beehivedlna.model.ItemViewHolder

class SmallItemListAdapter : DIDLListAdapter() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DIDLViewHolder {

        val view: View = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.small_item_item, parent, false)

        val vh = ItemViewHolder(view)

        // vh.didl is read at click time, so the listener gets whatever item the holder is bound to
        // then; nothing happens if no listener is set.
        view.setOnClickListener { v -> onContainerItemClick?.onClick(v, vh.didl) }

        return vh
    }
}
