/*
 * A screen that browses a device's content directory and shows the folders and items it returns in
 * a list, with actions to play everything shown and to add or remove a bookmark for the current
 * folder. Each browse goes through `ContentDirectoryManager`, which reports to
 * `ContentExplorerCallbacks`. Those callbacks call `onDownloadContainers` before a browse and
 * `onContainersDownloaded` after it, both posted to the UI thread, and those two methods switch
 * the progress bar, the list and the menu actions. The view must exist before the fragment
 * registers for device init, since that init starts the first browse.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.support.model.container.Container
import org.fourthline.cling.support.model.item.Item

import ru.belmetro.beehivedlna.DeviceBrowseActivity
import ru.belmetro.beehivedlna.OnBackPressedListener
import ru.belmetro.beehivedlna.OnDeviceInitListener
import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.controller.Bookmark
import ru.belmetro.beehivedlna.controller.ContentDirectoryManager
import ru.belmetro.beehivedlna.controller.OnDIDLClickListener
import ru.belmetro.beehivedlna.controller.PlayUtils
import ru.belmetro.beehivedlna.model.BookmarksContainer
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class ContentExplorerFragment : Fragment(),
    OnBackPressedListener,
    OnDeviceInitListener {

    /**
     * Key used to save the current container id in `onSaveInstanceState` and read it back in
     * `onCreate`.
     */
    private val CONTAINER_ID_EXTRA = "CONTAINER_ID"

    /**
     * Set in `onAttach` only when the host is a `DeviceBrowseActivity`. Otherwise it stays null,
     * and every service, bookmark and action-bar lookup below yields null and is skipped.
     */
    private var myActivity: DeviceBrowseActivity? = null
    private val supportActionBar: ActionBar?
        get() = myActivity?.supportActionBar

    private val contentDirectory = ContentDirectoryManager()
    internal var didlRecyclerView: DIDLRecyclerView? = null
    private var didlDownloadingProgressBar: ProgressBar? = null
    private var upnpService: AndroidUpnpService? = null

    private var bookmarks: BookmarksContainer? = null
    /**
     * Bookmark for the container now shown, or null when it has none. It decides whether the add
     * action or the remove action is offered.
     */
    var bookmark: Bookmark? = null

    private var playAllMenuItem: MenuItem? = null
    /**
     * The visibility flags are kept apart from the menu items because a browse can finish before
     * the menu is inflated. `onCreateOptionsMenu` applies the remembered flags once the items
     * exist.
     */
    private var playAllMenuItemIsVisible: Boolean = false
    private var bookmarkAddMenuItem: MenuItem? = null
    private var bookmarkAddMenuItemIsVisible: Boolean = false
    private var bookmarkRemoveMenuItem: MenuItem? = null
    private var bookmarkRemoveMenuItemIsVisible: Boolean = false

    private var isFragmentVisible: Boolean = false

    private val contentDirectoryCallbacks = ContentExplorerCallbacks(this)

    private fun getUpnpService(): AndroidUpnpService? {
        return myActivity?.upnpService
    }

    private fun getBookmarks(): BookmarksContainer? {
        return myActivity?.bookmarks
    }

    /**
     * Updates the live item if it exists and always records the flag, so a menu built later
     * matches it.
     */
    private fun setPlayAllMenuItemIsVisible(value: Boolean) {
        playAllMenuItem?.isVisible = value
        playAllMenuItemIsVisible = value
    }

    private fun setBookmarkAddMenuItemIsVisible(value: Boolean) {
        bookmarkAddMenuItem?.isVisible = value
        bookmarkAddMenuItemIsVisible = value
    }

    private fun setBookmarkRemoveMenuItemIsVisible(value: Boolean) {
        bookmarkRemoveMenuItem?.isVisible = value
        bookmarkRemoveMenuItemIsVisible = value
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        myActivity = context as? DeviceBrowseActivity
        myActivity?.addOnBackPressedListener(this)
    }

    /**
     * The service is located on the device before browsing, because the browse works against it.
     * Nothing happens without a device or an upnp service, and the action-bar title is set on the
     * UI thread.
     */
    override fun onDeviceInit(deviceItem: DeviceItem) {
        deviceItem.device?.let {
            contentDirectory.locateService(it)
            getUpnpService()?.let { upnpService ->
                contentDirectory.browse(upnpService, contentDirectoryCallbacks)
                activity?.runOnUiThread {

                    supportActionBar?.title = it.details.friendlyName
                }
            }
        }
    }

    /**
     * On becoming visible, the up arrow is shown unless at the root. If the activity holds a
     * `selfDestructedBrowseId`, that container is browsed on a background thread instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isFragmentVisible = isVisibleToUser

        if (isVisibleToUser) {

            supportActionBar?.setDisplayHomeAsUpEnabled(!contentDirectory.containerManager.isRoot)

            myActivity?.selfDestructedBrowseId?.let {

                getUpnpService()?.let {

                    upnpService ->
                    val thread = Thread {

                        // Wait until the running browse request has finished
                        while (contentDirectory.locked) {
                            // Polls every 100 ms until the current browse releases `locked`, so
                            // the id is not changed under a running request.
                            Thread.sleep(100)
                        }

                        // Same set-and-confirm step that `onCreate` uses for a restored id, done
                        // before browsing.
                        contentDirectory.containerManager.id = it
                        contentDirectory.containerManager.confirm()
                        contentDirectory.browse(upnpService, contentDirectoryCallbacks)
                    }
                    thread.start()

                    return@setUserVisibleHint
                }
            }
        } else {

            // A hidden page never shows the up arrow.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }



    /**
     * Runs before a browse starts. It hides all three actions, shows the progress bar and disables
     * the list until `onContainersDownloaded` undoes this.
     */
    fun onDownloadContainers() {
        activity?.runOnUiThread {

            setBookmarkAddMenuItemIsVisible(false)
            setBookmarkRemoveMenuItemIsVisible(false)
            setPlayAllMenuItemIsVisible(false)
            didlDownloadingProgressBar?.visibility = View.VISIBLE
            didlRecyclerView?.isEnabled = false
        }
    }

    /**
     * Runs after a browse whether or not anything was found. It looks up the bookmark for the new
     * container id, so the bookmark actions follow navigation, and it offers play-all only when
     * items are present.
     */
    fun onContainersDownloaded() {
        activity?.runOnUiThread {

            if (isFragmentVisible) {

                // The up arrow is touched only while this page is visible, so a hidden page cannot
                // change the shared action bar.
                supportActionBar?.setDisplayHomeAsUpEnabled(!contentDirectory.containerManager.isRoot)
            }

            bookmark = getBookmarks()?.get(contentDirectory.containerManager.id)
            updateBookmarkMenuItems()

            setPlayAllMenuItemIsVisible(contentDirectory.hasItems)

            didlDownloadingProgressBar?.visibility = View.GONE
            didlRecyclerView?.isEnabled = true
        }
    }

    private fun updateBookmarkMenuItems() {
        // At the root neither action is offered. Elsewhere exactly one is offered: add when the
        // container has no bookmark, remove when it has one.
        setBookmarkAddMenuItemIsVisible(bookmark == null && !contentDirectory.containerManager.isRoot)
        setBookmarkRemoveMenuItemIsVisible(bookmark != null && !contentDirectory.containerManager.isRoot)
    }

    private fun addBookmark() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(R.string.alert_dialog_new_bookmark_title)

        val editItemView = layoutInflater.inflate(R.layout.edit_item, null)
        val editTextView = editItemView.findViewById<EditText>(R.id.edit_item_ev)
        editTextView.setText(contentDirectory.containerManager.title)
        editTextView.hint = contentDirectory.containerManager.title
        // The title is pre-filled and selected, so typing replaces it at once.
        editTextView.selectAll()
        alertDialogBuilder.setView(editItemView)
        alertDialogBuilder.setPositiveButton(
                R.string.alert_dialog_new_bookmark_positive_button,
                DialogInterface.OnClickListener { _, _ ->
                    val title = if (editTextView.text.isEmpty())
                        // An emptied field falls back to the hint, the container title. For
                        // example, clearing "Music" still saves a bookmark named "Music".
                        editTextView.hint
                    else
                        editTextView.text

                    // If the activity has no bookmark container, `bookmark` becomes null and the
                    // add action stays offered.
                    bookmark = getBookmarks()?.add(contentDirectory.containerManager.id, title.toString())
                    updateBookmarkMenuItems()
                })
        alertDialogBuilder.setNegativeButton(R.string.alert_dialog_new_bookmark_negative_button, null)
        val alertDialog = alertDialogBuilder.create()
        // Opens the soft keyboard together with the dialog.
        alertDialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alertDialog.show()
    }

    private fun removeBookmark() {
        // Does nothing when the current container has no bookmark.
        bookmark?.let { bookmark ->
            getBookmarks()?.remove(bookmark)
            this.bookmark = null
            updateBookmarkMenuItems()
        }
    }

    override fun onCreateOptionsMenu(menu : Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.content_explorer_actions, menu)
        playAllMenuItem = menu?.findItem(R.id.action_play_all)
        // The remembered flags restore visibility that was set before this menu existed.
        playAllMenuItem?.isVisible = playAllMenuItemIsVisible

        bookmarkAddMenuItem = menu?.findItem(R.id.action_add_bookmark)
        bookmarkAddMenuItem?.isVisible = bookmarkAddMenuItemIsVisible

        bookmarkRemoveMenuItem = menu?.findItem(R.id.action_remove_bookmark)
        bookmarkRemoveMenuItem?.isVisible = bookmarkRemoveMenuItemIsVisible

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_play_all -> {

                // Plays the list the adapter currently shows, or shows a toast if the last browse
                // had no items.
                if (contentDirectory.hasItems) {
                    val didls = didlRecyclerView?.didlListAdapter?.didls
                    PlayUtils.playAll(activity, didls)
                } else {
                    Toast.makeText(activity, R.string.toast_no_items_for_playing, Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.action_add_bookmark -> {
                addBookmark()
                return true
            }
            R.id.action_remove_bookmark -> {

                removeBookmark()

                return true
            }
            android.R.id.home -> {

                // The toolbar up arrow goes through the same path as the back key.
                onBackPressed()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns false when hidden or when no service exists, which leaves the back press to the
     * activity. Otherwise the result of `contentDirectory.back` decides whether the press was
     * consumed.
     */
    override fun onBackPressed(): Boolean {
        if (!isFragmentVisible) {
            return false
        }
        val upnpService = getUpnpService()

        return if (upnpService != null) {

            contentDirectory.back(upnpService, contentDirectoryCallbacks)
        } else {

            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        savedInstanceState?.let {

            // Restores the container that was shown before the state was saved.
            contentDirectory.containerManager.id = it.getString(CONTAINER_ID_EXTRA)
            contentDirectory.containerManager.confirm()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the inflater is null.
        val view = inflater!!.inflate(R.layout.fragment_content_explorer, container, false)

        didlRecyclerView = view.findViewById(R.id.didl_rv)
        didlRecyclerView?.didlListAdapter?.setOnItemClickListener(object: OnDIDLClickListener {
            override fun onClick(view: View?, selectedDIDL: ExtendedDIDLObject?) {
                val didlObject = selectedDIDL?.didlObject

                // Items open through `PlayUtils.showItem`, and containers are browsed into.
                when (didlObject) {
                    is Item -> {

                        if (selectedDIDL != null) {
                            PlayUtils.showItem(activity, selectedDIDL)
                        }
                    }
                    is Container -> {

                        getUpnpService()?.let {

                            contentDirectory.browse(it, didlObject, contentDirectoryCallbacks)
                        }
                    }
                }
            }
        })
        didlDownloadingProgressBar = view.findViewById(R.id.didl_downloading_pb)

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.devices_srl)

        swipeRefreshLayout.setOnRefreshListener {
            getUpnpService()?.let {
                contentDirectory.browse(it, contentDirectoryCallbacks)
            }

            // The swipe spinner stops at once. Progress for the new browse is shown by the
            // progress bar through the callbacks instead.
            swipeRefreshLayout.isRefreshing = false
        }

        // The browse that the device starts fills this view, so it is asked for once the view exists.
        myActivity?.addOnDeviceInitListener(this)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Only the container id is saved, and `onCreate` reads it back under the same key.
        outState?.putString(CONTAINER_ID_EXTRA, contentDirectory.containerManager.id)
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun newInstance(): ContentExplorerFragment {
            return ContentExplorerFragment()
        }
    }
}
