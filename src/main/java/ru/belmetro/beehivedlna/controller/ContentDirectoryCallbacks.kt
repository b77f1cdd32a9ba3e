/*
 * Lets a content directory browse report its start and its results.
 */
package ru.belmetro.beehivedlna.controller

import org.fourthline.cling.support.model.DIDLContent

interface ContentDirectoryCallbacks {
    fun beforeBrowseStart()
    fun itemsFound(didl: DIDLContent)
    fun itemsNotFound()
}
