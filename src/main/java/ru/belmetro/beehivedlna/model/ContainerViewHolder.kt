/*
 * Binds a container entry. A null value throws, and a non-container is ignored. A container shows
 * its title and the folder icon, then any icon URL it has, and its cell is stretched across every
 * column of the staggered grid.
 */
package ru.belmetro.beehivedlna.model

import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

import ru.belmetro.beehivedlna.R

class ContainerViewHolder(view: View) : DIDLViewHolder(view) {
    override var didl: ExtendedDIDLObject? = null
        set(didl) {
            if (didl == null) {
                throw KotlinNullPointerException()
            }
            if (!didl.isContainer) {
                return
            }
            field = didl

            title_tv?.text = didl.title

            image_iv?.setImageResource(R.drawable.ic_folder_black_48dp)
            downloadIcon()
            val itemLayoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
            itemLayoutParams.isFullSpan = true
        }
}
