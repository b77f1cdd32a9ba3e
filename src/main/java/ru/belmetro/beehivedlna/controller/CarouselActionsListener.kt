/*
 * Callbacks through which bookmark rows report taps; item lists may be null while a container is
 * not loaded yet.
 */
package ru.belmetro.beehivedlna.controller

import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

interface CarouselActionsListener {
    fun onContainerClick(containerId: String, items: List<ExtendedDIDLObject>?)
    fun onItemClick(item: ExtendedDIDLObject)
    fun onRemoveClick(bookmark: Bookmark)
    fun onOpenClick(containerId: String)
    fun onRenameClick(bookmark: Bookmark)
    fun onPlayAllClick(items: List<ExtendedDIDLObject>?)
}
