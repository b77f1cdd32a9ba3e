/*
 * Writes an M3U playlist of DIDL items into the app's cache directory and exposes it as a content
 * Uri. create must run first: it stores the context and rewrites the file with just the header.
 * addItems then appends entries and builds the Uri from the stored file and context.
 */
package ru.belmetro.beehivedlna.controller

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

class PlaylistCreator {
    private val PLAYLIST_FILE_NAME = "playlist.m3u"
    private var HEADER = "#EXTM3U"

    private var file: File? = null
    private var context: Context? = null

    fun create(context: Context) {
        this.context = context
        val sharedDir = File(context.cacheDir, "shared/")

        if (!sharedDir.exists()) {
            sharedDir.mkdirs()
        }

        file = File(sharedDir, PLAYLIST_FILE_NAME)
        file?.createNewFile()
        file?.let {
            FileOutputStream(it).use {
                it.write((HEADER + "\n\n").toByteArray())
            }
        }
    }

    fun createAndAddItems(context: Context, objects: List<ExtendedDIDLObject>?): Uri? {
        create(context)
        return addItems(objects)
    }

    fun addItems(objects: List<ExtendedDIDLObject>?): Uri? {
        file?.let {
            // Append so the header written by create() is kept
            FileOutputStream(it, true).use {
                objects?.forEach { item ->
                    item.didlObject.firstResource?.value?.let { value ->
                        val text = "#EXTINF:0," + item.title + "\n" + value + "\n\n"
                        it.write(text.toByteArray())
                    }
                }
            }

        }

        return FileProvider.getUriForFile(context, "ru.belmetro.beehivedlna.fileprovider", file)
    }
}
