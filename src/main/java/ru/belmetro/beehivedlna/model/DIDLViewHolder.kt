/*
 * Base holder for browse entries: it looks up the title and icon views once and leaves binding to
 * subclasses through the abstract didl property. It also gives them downloadIcon, which loads the
 * entry's icon URL into the icon view with Picasso when one exists.
 */
package ru.belmetro.beehivedlna.model

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import ru.belmetro.beehivedlna.R

abstract class DIDLViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    protected var title_tv: TextView? = view.findViewById(R.id.didl_title) as TextView?
    protected var image_iv: ImageView? = view.findViewById(R.id.didl_icon) as ImageView?

    abstract var didl: ExtendedDIDLObject?

    protected fun downloadIcon() {
        try {
            if (didl?.getIconUrl() != null) {
                Picasso.with(view.context).load(didl?.getIconUrl()).into(image_iv)
            }
        } catch (e: Exception) {
            // Exceptions from the load are printed and not rethrown, so binding carries on.
            e.printStackTrace()
        }
    }
}
