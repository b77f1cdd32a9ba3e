/*
 * Pairs a Cling DIDL object with an optional art URL. It reads the title and id eagerly, so a
 * missing one throws at construction, and it records whether the object is a container or an item.
 */
package ru.belmetro.beehivedlna.model

import org.fourthline.cling.support.model.DIDLObject
import org.fourthline.cling.support.model.container.Container
import org.fourthline.cling.support.model.item.Item

class ExtendedDIDLObject(var didlObject: DIDLObject, var artUrl: String? = null) {
    val title = didlObject.title ?: throw KotlinNullPointerException()
    val id: String = didlObject.id ?: throw KotlinNullPointerException()

    val isContainer = didlObject is Container
    val isItem = didlObject is Item

    fun getIconUrl(): String? {
        artUrl?.let {
            return it
        }
        var iconUrl: String? = null

        // Without artUrl, the first property named albumArtURI or icon supplies the URL.
        didlObject.properties?.let {
            iconUrl = it.find {
                setOf("albumArtURI", "icon").contains(it?.descriptorName)
            }?.value?.toString()
        }

        return iconUrl
    }
}
