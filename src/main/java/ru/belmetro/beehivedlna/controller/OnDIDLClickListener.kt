/*
 * Receives clicks on an ExtendedDIDLObject row; either argument may be null.
 */
package ru.belmetro.beehivedlna.controller

import android.view.View

import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

public interface OnDIDLClickListener {
    fun onClick(view: View?, didl: ExtendedDIDLObject?)
}
