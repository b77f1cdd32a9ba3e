package ru.belmetro.beehivedlna.view

import org.fourthline.cling.support.model.DIDLContent

import ru.belmetro.beehivedlna.controller.ContentDirectoryCallbacks
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class ContentExplorerCallbacks(private val fragment: ContentExplorerFragment): ContentDirectoryCallbacks {

    override fun beforeBrowseStart() {
        fragment.onDownloadContainers()
    }

    override fun itemsNotFound() {
        fragment.onContainersDownloaded()
    }

    override fun itemsFound(didl: DIDLContent) {
        // Containers are added first, so folders are listed before items.
        val didls = mutableListOf<ExtendedDIDLObject>()
        for (c in didl.containers) {
            didls.add(ExtendedDIDLObject(c))
        }
        for (i in didl.items) {
            didls.add(ExtendedDIDLObject(i))
        }

        // The list is assigned and the adapter notified together on the UI thread; a fragment that
        // has left its activity shows nothing.
        fragment.activity?.runOnUiThread {

            fragment.didlRecyclerView?.didlListAdapter?.didls = didls
            fragment.didlRecyclerView?.didlListAdapter?.notifyDataSetChanged()
        }

        fragment.onContainersDownloaded()
    }
}
