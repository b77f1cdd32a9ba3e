/*
 * Drives browsing of a UPnP ContentDirectory service through Cling Browse actions and keeps the
 * current folder in a ContainerManager. Opening a folder stages its id, parent and title, lists
 * its direct children, and commits the staged values once a listing arrives. Going back first
 * fetches the parent's metadata to learn its own parent and title, then lists its children. A
 * locked flag keeps a new listing from starting while one is pending, and results reach the caller
 * through ContentDirectoryCallbacks.
 */
package ru.belmetro.beehivedlna.controller

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.message.UpnpResponse
import org.fourthline.cling.model.meta.Service
import org.fourthline.cling.support.contentdirectory.callback.Browse
import org.fourthline.cling.support.model.BrowseFlag
import org.fourthline.cling.support.model.DIDLContent
import org.fourthline.cling.support.model.container.Container
import org.fourthline.cling.support.model.item.VideoItem

class ContentDirectoryManager : ServiceManager() {
    override val UDA_SERVICE_TYPE = "ContentDirectory"

    /**
     * Holds the current folder; a value set once is only a candidate, and confirm() commits it by
     * setting it a second time.
     */
    val containerManager = ContainerManager()

    /**
     * True when the last successful listing held at least one video item; subfolders do not count.
     */
    var hasItems = false
        private set

    /**
     * Set while a children listing is pending; it is cleared on Cling's callback threads, so it is
     * volatile to make that visible to callers.
     */
    @Volatile
    var locked = false
        private set

    fun browse(upnpService: AndroidUpnpService, callbacks: ContentDirectoryCallbacks? = null) {
        // Fetches metadata for the current id only, so that back() can learn the folder's own
        // parent and title.
        val browse = object : Browse(service, containerManager.id, BrowseFlag.METADATA) {
            override fun received(actionInvocation: ActionInvocation<out Service<*, *>>?, didl: DIDLContent?) {
                locked = false
                // This confirm commits any staged values; the container's fields are then set once
                // each and committed by the second confirm, e.g. a reply for folder 2 with
                // parentID 0 commits id 2 and parent 0, and a reply for id 0 gets an empty parent,
                // making isRoot true.
                containerManager.confirm()

                val container = didl?.firstContainer

                if (container != null) {

                    containerManager.id = container.id
                    containerManager.title = container.title
                    containerManager.parentId = container.parentID
                    containerManager.confirm()

                    browse(upnpService, containerManager.id, callbacks)
                }
            }

            override fun updateStatus(status: Status?) {
            }

            override fun failure(invocation: ActionInvocation<out Service<*, *>>?,
                                 operation: UpnpResponse?, defaultMsg: String?) {
                // If the metadata fetch fails, the children of the current id are still listed,
                // and the parent and title stay as they were.
                browse(upnpService, containerManager.id, callbacks)
            }
        }

        upnpService.controlPoint.execute(browse)
    }

    /**
     * Lists children without changing the folder state; ignored while a listing is pending.
     */
    fun browse(upnpService: AndroidUpnpService, folderId: String, callbacks: ContentDirectoryCallbacks? = null) {
        if (locked) {
            return
        }

        browseContainer(upnpService, folderId, callbacks)
    }

    fun browse(upnpService: AndroidUpnpService, folder: Container, callbacks: ContentDirectoryCallbacks? = null) {
        if (locked) {
            return
        }

        // These first sets only stage the folder; the confirm in browseContainer's received
        // handler commits them once a listing arrives.
        containerManager.parentId = folder.parentID
        containerManager.id = folder.id
        containerManager.title = folder.title

        browseContainer(upnpService, folder.id, callbacks)
    }

    /**
     * Returns false only at the root; while locked it returns true and does nothing.
     */
    fun back(upnpService: AndroidUpnpService, callbacks: ContentDirectoryCallbacks? = null): Boolean {
        if (locked) {
            return true
        }

        if (containerManager.isRoot) {
            return false
        }

        // E.g. at folder 5 with parent 2 this moves the id to 2; confirm commits it with the last
        // staged parent and title, which the metadata browse then replaces.
        containerManager.id = containerManager.parentId
        containerManager.confirm()

        this.browse(upnpService, callbacks)

        return true
    }

    private fun browseContainer(upnpService: AndroidUpnpService, folderId: String, callbacks: ContentDirectoryCallbacks?) {
        // Without a service nothing runs and no callback fires.
        if (service == null) {
            return
        }

        locked = true

        val callback = object : Browse(service, folderId, BrowseFlag.DIRECT_CHILDREN) {
            override fun received(actionInvocation: ActionInvocation<out Service<*, *>>?, didl: DIDLContent?) {
                locked = false
                if (didl == null) {
                    callbacks?.itemsNotFound()
                } else {
                    containerManager.confirm()

                    // Only video items are kept; containers in the result are left as they are.
                    val videoItems = didl.items.filterIsInstance(VideoItem::class.java)

                    didl.items = videoItems

                    hasItems = !didl.items.isEmpty()

                    callbacks?.itemsFound(didl)
                }
            }

            override fun updateStatus(status: Status?) {
            }

            override fun failure(actionInvocation: ActionInvocation<out Service<*, *>>?, operation: UpnpResponse?, defaultMsg: String?) {
                // Unlocks so that later browse and back calls are not ignored.
                locked = false
                callbacks?.itemsNotFound()
            }
        }

        // Fires before execute, so it comes before any result callback.
        callbacks?.beforeBrowseStart()
        upnpService.controlPoint.execute(callback)
    }
}
