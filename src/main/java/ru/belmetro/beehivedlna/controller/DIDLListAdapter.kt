/*
 * Shows ExtendedDIDLObject entries in a RecyclerView, choosing layout and holder by whether each
 * wrapped object is an Item. Each created view forwards its clicks, with the holder's current
 * object, to the listener given to setOnItemClickListener.
 */
package ru.belmetro.beehivedlna.controller

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import org.fourthline.cling.support.model.item.Item

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.model.ContainerViewHolder
import ru.belmetro.beehivedlna.model.DIDLViewHolder
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject
import ru.belmetro.beehivedlna.model.ItemViewHolder

open class DIDLListAdapter : RecyclerView.Adapter<DIDLViewHolder>() {

    /**
     * Reading returns the backing list itself; assigning clears it and copies the given entries
     * in.
     */
    var didls: List<ExtendedDIDLObject>
        get() = this.didlItems
        set(value) {
            this.didlItems.clear()
            this.didlItems.addAll(value)
        }

    override fun getItemCount() = didlItems.size

    override fun onBindViewHolder(vh: DIDLViewHolder?, i: Int) {
        vh?.didl = didlItems[i]
    }

    protected var onContainerItemClick: OnDIDLClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnDIDLClickListener?) {
        onContainerItemClick = onItemClickListener
    }

    private val ITEM_VIEW_TYPE = 2
    private val CONTAINER_VIEW_TYPE = 1

    private val didlItems = arrayListOf<ExtendedDIDLObject>()


    /**
     * Any object that is not an Item, such as a container, gets CONTAINER_VIEW_TYPE.
     */
    override fun getItemViewType(position: Int) =
            if (didlItems[position].didlObject is Item) ITEM_VIEW_TYPE else CONTAINER_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DIDLViewHolder {
        val res = if (viewType == ITEM_VIEW_TYPE) R.layout.item_item else R.layout.container_item
        val v = LayoutInflater.from(parent!!.context).inflate(res, parent, false)

        val vh = if (viewType == ITEM_VIEW_TYPE) ItemViewHolder(v) else ContainerViewHolder(v)

        // vh.didl is read at click time, so a recycled holder reports the object it was last bound
        // to.
        v.setOnClickListener({ clickedView -> onContainerItemClick?.onClick(clickedView, vh.didl) })

        return vh
    }
}
