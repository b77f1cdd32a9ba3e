/*
 * Binds a playable item entry. A null value throws, and a non-item is ignored. An item gets its
 * title and a cleared icon view, so a reused holder shows no image until downloadIcon loads this
 * item's own icon, if it has one.
 */
package ru.belmetro.beehivedlna.model

import android.view.View

class ItemViewHolder(view: View) : DIDLViewHolder(view) {
    override var didl: ExtendedDIDLObject? = null
        set(didl) {
            if (didl == null) {
                throw KotlinNullPointerException()
            }
            if (!didl.isItem) {
                return
            }
            field = didl

            title_tv?.text = didl.title
            image_iv?.setImageDrawable(null)

            downloadIcon()
        }
}
