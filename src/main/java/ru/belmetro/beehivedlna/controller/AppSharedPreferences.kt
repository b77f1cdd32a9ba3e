/*
 * Saves and reads back one device UDN in a private shared-preferences file opened from the given
 * activity; setLastUDN writes through apply, so the write finishes asynchronously.
 */
package ru.belmetro.beehivedlna.controller

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class AppSharedPreferences(activity: Activity) {
    private val SHARED_PREFERENCES_FILE_KEY = "preferences.keys"
    private val PREFERENCE_LAST_UDN = "last_udn"
    private val LAST_UDN_NOT_FOUND = ""

    var pref: SharedPreferences

    init {
        this.pref = activity.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
    }


    /**
     * With no argument, this stores the same value that lastUDN returns when nothing was saved.
     */
    fun setLastUDN(udn: String = LAST_UDN_NOT_FOUND) {
        val edit = pref.edit()
        edit.putString(PREFERENCE_LAST_UDN, udn)
        edit.apply()
    }

    val lastUDN: String
        get() {
            return pref.getString(PREFERENCE_LAST_UDN, LAST_UDN_NOT_FOUND)
        }
}
