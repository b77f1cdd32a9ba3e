/*
 * Back-press hook; returning true marks the press handled and stops other handling.
 */
package ru.belmetro.beehivedlna

interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}
