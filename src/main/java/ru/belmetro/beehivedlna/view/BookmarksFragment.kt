/*
 * Shows a device's bookmarks in a list and lets the user search cached items, switching between
 * the two views. The fragment gets its host DeviceBrowseActivity in onAttach and registers for
 * device-init events. It calls initBookmarks from onAttach, onCreateView and onDeviceInit, because
 * the UPnP service, the device and the list view can each become available at any of those points.
 * Bookmarks are always read through the activity, so the rename and remove dialogs change the
 * activity's container. While the query is non-empty, search reads from a Database created in
 * onAttach and shows its results in place of the bookmark list.
 */
package ru.belmetro.beehivedlna.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import org.fourthline.cling.android.AndroidUpnpService
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.model.item.Item
import ru.belmetro.beehivedlna.DeviceBrowseActivity
import ru.belmetro.beehivedlna.OnDeviceInitListener
import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.controller.Bookmark
import ru.belmetro.beehivedlna.controller.CarouselActionsListener
import ru.belmetro.beehivedlna.controller.Database
import ru.belmetro.beehivedlna.controller.OnDIDLClickListener
import ru.belmetro.beehivedlna.controller.PlayUtils
import ru.belmetro.beehivedlna.model.BookmarksContainer
import ru.belmetro.beehivedlna.model.DeviceItem
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class BookmarksFragment : Fragment(), OnDeviceInitListener {

    /**
     * Set in onAttach only when the context is a DeviceBrowseActivity; otherwise it stays null and
     * every path that depends on the activity is skipped.
     */
    internal var myActivity: DeviceBrowseActivity? = null

    internal var bookmarksRecyclerView: BookmarksRecyclerView? = null

    private var searchRecyclerView: DIDLRecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * The backing field is never used. The getter always reads the activity's container, and it
     * returns null before attach or when the host is another kind of activity.
     */
    private var bookmarks: BookmarksContainer? = null
        get() {
            val nonNullActivity = myActivity
            if (nonNullActivity != null) {
                return nonNullActivity.bookmarks
            } else {
                return null
            }
        }

    private var database: Database? = null

    override fun onDeviceInit(deviceItem: DeviceItem) {
        initBookmarks(deviceItem.device)
    }

    /**
     * Acts only when the activity's service, the bookmarks and the device are all present. Before
     * onCreateView has found the views, the recycler and refresh calls do nothing. Each call that
     * passes the checks rebuilds the adapter and replaces the refresh listener.
     */
    private fun initBookmarks(dev: Device<*, *, *>?) {
        val upnpService : AndroidUpnpService? = myActivity?.upnpService

        if (bookmarks != null
                && upnpService != null
                && dev != null) {

            bookmarksRecyclerView?.setBookmarks(bookmarks, upnpService, dev)
            // The listener must be set again after setBookmarks, because setBookmarks creates a
            // fresh adapter.
            bookmarksRecyclerView?.bookmarkListAdapter?.setCarouselActionsListener(
                    carouselActionsListener)

            swipeRefreshLayout?.setOnRefreshListener {
                // Every bookmark is marked as not downloaded before the list is rebuilt, so the
                // refreshed adapter starts from that state.
                bookmarks?.forEach { b -> b.isDownloaded = false }
                bookmarksRecyclerView?.setBookmarks(bookmarks, upnpService, dev)
                bookmarksRecyclerView?.bookmarkListAdapter?.setCarouselActionsListener(carouselActionsListener)
                // The spinner is stopped at once; the rebuild does not wait for any loading.
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The non-null assertion throws if no inflater is passed.
        val layout = inflater!!.inflate(R.layout.fragment_bookmarks, container, false)

        bookmarksRecyclerView = layout.findViewById(R.id.bookmarks_rv)
        searchRecyclerView = layout.findViewById(R.id.search_rv)

        swipeRefreshLayout = layout.findViewById(R.id.bookmarks_srl)
        // In search results only Item objects react to a click; clicks on other objects are
        // ignored.
        searchRecyclerView?.didlListAdapter?.setOnItemClickListener(object : OnDIDLClickListener {
            override fun onClick(view: View?, didl: ExtendedDIDLObject?) {
                if (didl?.didlObject is Item) {
                    PlayUtils.showItem(activity, didl)
                }
            }
        })

        // Covers a device that was initialised before the view existed, since the call from
        // onAttach ran with no recycler view.
        initBookmarks(myActivity?.deviceItem?.device)

        return layout
    }

    /**
     * Set on every adapter built in initBookmarks; each action goes to the activity's bookmarks,
     * to a dialog or to PlayUtils.
     */
    private var carouselActionsListener = object : CarouselActionsListener {

        override fun onOpenClick(containerId: String) {
            // Passing null items makes onContainerClick browse rather than play.
            onContainerClick(containerId, null)
        }

        override fun onRenameClick(bookmark: Bookmark) {
            val alertDialogBuilder = AlertDialog.Builder(activity)

            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.edit_item, null)

            val text = view.findViewById<EditText>(R.id.edit_item_ev)

            // The field starts with both the hint and the text set to the current title, so
            // clearing it still shows the old name.
            text.hint = bookmark.title
            text.setText(bookmark.title)

            alertDialogBuilder.setView(view)

            alertDialogBuilder.setTitle(R.string.alert_dialog_rename_bookmark_title)
            alertDialogBuilder.setPositiveButton(R.string.alert_dialog_rename_bookmark_positive_button,
                    DialogInterface.OnClickListener { dialog, which ->
                        if (text.text == null || text.text.isEmpty()) {
                            // An empty entry closes the dialog without renaming.
                            return@OnClickListener
                        }
                        bookmark.title = text.text.toString()
                        // The title is changed on the bookmark object itself, then passed to the
                        // container's update, and the list is redrawn.
                        bookmarks?.update(bookmark)
                        bookmarksRecyclerView?.bookmarkListAdapter?.notifyDataSetChanged()
                    })
            alertDialogBuilder.setNegativeButton(R.string.alert_dialog_rename_bookmark_negative_button, null)
            val alertDialog = alertDialogBuilder.create()
            // Opens the keyboard together with the dialog so the title can be edited at once.
            alertDialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            alertDialog.show()
        }

        override fun onRemoveClick(bookmark: Bookmark) {

            val alertDialogBuilder = AlertDialog.Builder(activity)

            alertDialogBuilder.setMessage(bookmark.title)
            alertDialogBuilder.setTitle(R.string.alert_dialog_remove_bookmark_title)
            alertDialogBuilder.setPositiveButton(R.string.alert_dialog_remove_bookmark_positive_button,
                    DialogInterface.OnClickListener { dialog, which ->
                        bookmarks?.remove(bookmark)
                        bookmarksRecyclerView?.bookmarkListAdapter?.notifyDataSetChanged()
                    })
            // Removal happens only on the positive button; the negative button has a null listener
            // and only dismisses the dialog.
            alertDialogBuilder.setNegativeButton(R.string.alert_dialog_remove_bookmark_negative_button, null)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }

        override fun onPlayAllClick(items: List<ExtendedDIDLObject>?) {
            // The id "0" is used only when items is null or empty; then the activity browses "0".
            onContainerClick("0", items)
        }

        override fun onContainerClick(containerId: String, items: List<ExtendedDIDLObject>?) {
            val nonNullActivity = myActivity
            if (nonNullActivity != null) {
                // For example, a list of three items plays all three, while a null or empty list
                // falls back to browsing containerId.
                if (items != null && !items.isEmpty()) {
                    PlayUtils.playAll(nonNullActivity, items)
                } else {
                    nonNullActivity.browse(containerId)
                }
            }
        }

        override fun onItemClick(item: ExtendedDIDLObject) {
            PlayUtils.showItem(activity, item)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.bookmarks_actions, menu)

        val searchItem = menu?.findItem(R.id.action_search)
        val searchView = searchItem?.actionView

        if (searchView is SearchView) {
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling, since search
                // already runs on every text change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText != null) {
                        search(newText)
                    }
                    // Every change, including clearing the field, runs search, and returning true
                    // marks the change as handled.
                    return true
                }

            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun search(query: String) {
        // An empty query, for example after clearing the search box, hides the results and shows
        // the bookmark list again without querying the database.
        if ("" == query) {
            searchRecyclerView?.visibility = View.GONE
            swipeRefreshLayout?.visibility = View.VISIBLE
        } else {
            searchRecyclerView?.visibility = View.VISIBLE
            swipeRefreshLayout?.visibility = View.GONE

            // Falls back to an empty device id when the activity has no device item.
            val deviceId = myActivity?.deviceItem?.udn ?: ""
            // Without a database the result is null and the previous results stay on screen.
            val items = database?.searchInCachedItems(deviceId, query)

            if (items != null) {
                val view = view
                // Passes the fragment's current root width, or 0 if there is no view yet.
                searchRecyclerView?.setNewWidth(view?.width ?: 0)
                searchRecyclerView?.didlListAdapter?.didls = items
                searchRecyclerView?.didlListAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // Redraws the list whenever its page becomes visible, so it shows the shared
            // container's current contents.
            bookmarksRecyclerView?.bookmarkListAdapter?.notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // A safe cast: any other host leaves myActivity null.
        myActivity = context as? DeviceBrowseActivity

        myActivity?.addOnDeviceInitListener(this)

        // A new Database is made on each attach, and search is its only user here.
        database = Database(context)

        initBookmarks(myActivity?.deviceItem?.device)
    }

    companion object {

        /**
         * Takes no arguments; the fragment gets all its state from its host activity.
         */
        fun newInstance(): BookmarksFragment {
            return BookmarksFragment()
        }
    }
}
