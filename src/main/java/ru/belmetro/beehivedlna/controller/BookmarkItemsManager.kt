package ru.belmetro.beehivedlna.controller

import java.util.Collections
import java.util.LinkedHashMap

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.model.DIDLContent

import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

abstract class BookmarkItemsManager(upnpService: AndroidUpnpService, device: Device<*, *, *>) {
    private val items = Collections.synchronizedMap(LinkedHashMap<String, List<ExtendedDIDLObject>>())

    private val upnpService = upnpService
    private val contentDirectory = ContentDirectoryManager()

    init {
        contentDirectory.locateService(device)
    }

    /**
     * Returns the in-memory list if this container was browsed already. Otherwise returns the
     * database cache (possibly null) at once and refreshes in a background thread, reporting
     * the start for position and the end for the bookmark, which may have moved or gone by then.
     */
    fun getItems(database: Database, position: Int, bookmark: Bookmark): List<ExtendedDIDLObject>? {
        var result = items[bookmark.containerId]
        if (result == null) {
            result = database.getCachedItems(bookmark.deviceUdn, bookmark.containerId)
            onDownloading(position)
            Thread {
                synchronized(contentDirectory) {
                    // One thread at a time waits until the content directory is free and starts its
                    // browse, so no two pass the wait together
                    while (contentDirectory.locked) {
                        Thread.sleep(100)
                    }

                    contentDirectory.browse(upnpService, bookmark.containerId, object : ContentDirectoryCallbacks {
                        override fun beforeBrowseStart() {
                        }

                        override fun itemsFound(didl: DIDLContent) {
                            val mutableExtendedDIDL = mutableListOf<ExtendedDIDLObject>()
                            for (item in didl.items) {
                                mutableExtendedDIDL.add(ExtendedDIDLObject(item))
                            }
                            // Kept in memory so later calls for this container skip both the cache
                            // read and browsing.
                            items.put(bookmark.containerId, mutableExtendedDIDL)
                            database.setCachedItems(bookmark.deviceUdn, bookmark.containerId, mutableExtendedDIDL)
                            onDownloaded(bookmark)
                        }

                        override fun itemsNotFound() {
                            onDownloaded(bookmark)
                            // An empty list is stored too, so a container with no results is not
                            // browsed again.
                            items.put(bookmark.containerId, mutableListOf())
                        }
                    })
                }
            }.start()
        }
        return result
    }

    abstract fun onDownloaded(bookmark: Bookmark)

    abstract fun onDownloading(position: Int)
}
