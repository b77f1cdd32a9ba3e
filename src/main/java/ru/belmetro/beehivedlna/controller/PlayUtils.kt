/*
 * Turns browsed DIDL items into playback. playAll writes the list into a playlist file through
 * PlaylistCreator and hands its content Uri to any app that views video. showItem opens an info
 * dialog with the item's title, long description and icon, and its positive button plays that one
 * item. Both are stateless companion functions that need an Activity to inflate views and start
 * intents.
 */
package ru.belmetro.beehivedlna.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView

import com.bluejamesbond.text.DocumentView
import com.squareup.picasso.Picasso

import org.fourthline.cling.support.model.item.VideoItem

import ru.belmetro.beehivedlna.R
import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class PlayUtils {
    companion object {

        fun playAll(activity: Activity, objects: List<ExtendedDIDLObject>?) {

            if (objects == null) {
                return
            }
            // The playlist is rebuilt on every call, so earlier contents are overwritten; the
            // returned Uri comes from the app's FileProvider.
            val uri = PlaylistCreator().createAndAddItems(activity, objects)
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/*")
                // Without this grant the receiving player could not open the cache file behind the
                // content Uri.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }.also {
                activity.startActivity(it)
            }
        }

        fun showItem(activity: Activity, item: ExtendedDIDLObject) {
            val builder = AlertDialog.Builder(activity)

            val root = activity.layoutInflater.inflate(R.layout.fragment_didl_info, null)
            root.findViewById<TextView>(R.id.didl_title)?.let {
                it.text = item.title
            }

            root.findViewById<DocumentView>(R.id.didl_description)?.let {
                // A missing description falls back to an empty string, so the view is still set.
                val description = (item.didlObject as VideoItem?)?.longDescription?:""
                it.setText(description)
            }

            // Icon loading failures are only logged, so the dialog still opens.
            try {
                item.getIconUrl()?.let { iconUrl ->
                    Picasso.with(activity).load(iconUrl).into(root.findViewById<ImageView>(R.id.didl_icon))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            builder.setView(root)

            // Plays only the item's first resource, not the playlist; without one the dialog only closes.
            builder.setPositiveButton(R.string.alert_dialog_item_info_positive_button) { _, _ ->
                val u = item.didlObject.firstResource?.value ?: return@setPositiveButton
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(u), "video/*")
                }.also {
                    activity.startActivity(it)
                }
            }

            builder.setNegativeButton(R.string.alert_dialog_item_info_negative_button) { dialog, _ ->
                dialog.cancel()
            }

            builder.create().show()
        }
    }
}
