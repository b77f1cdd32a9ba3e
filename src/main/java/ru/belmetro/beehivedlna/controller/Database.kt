/*
 * Stores per-device bookmarks and a cache of browsed media items in SQLite. Both tables key rows
 * by device UDN. Cache rows are grouped by parent container: setCachedItems replaces one
 * container's rows, getCachedItems reads them back, and searchInCachedItems matches across a
 * device's containers. Both readers rebuild rows through returnCachedItems. Bookmark edits find
 * rows by container plus device rather than by row ID, and every write runs in its own
 * transaction.
 */
package ru.belmetro.beehivedlna.controller

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.fourthline.cling.support.model.Res
import org.fourthline.cling.support.model.item.VideoItem

import ru.belmetro.beehivedlna.model.ExtendedDIDLObject

/**
 * The schema version is 6. Any version change drops both tables and recreates them, so stored
 * bookmarks and cache rows are lost rather than migrated.
 */
class Database (context: Context?) : SQLiteOpenHelper(context, "Database", null, 6) {
    private val TABLE_BOOKMARKS = "bookmarks"
    private val FIELD_BOOKMARK_ID = "id"
    private val FIELD_BOOKMARK_DEVICE_UDN = "device_udn"
    private val FIELD_BOOKMARK_CONTAINER_ID = "container_id"
    private val FIELD_BOOKMARK_TITLE = "title"

    /**
     * A flattened copy of the items listed under a container, with enough fields to rebuild a
     * VideoItem that has one resource.
     */
    private val TABLE_CACHE = "favourite_items_cache"
    private val FIELD_CACHE_ID = "id"
    private val FIELD_CACHE_DEVICE_UDN = "device_udn"
    private val FIELD_CACHE_PARENT_ID = "parent_id"
    private val FIELD_CACHE_ITEM_ID = "item_id"
    private val FIELD_CACHE_TITLE = "title"
    // Upper-cased title, used for case-insensitive LIKE search
    private val FIELD_CACHE_SEARCH_UPPER = "search"
    private val FIELD_CACHE_DESCRIPTION = "description"
    private val FIELD_CACHE_ICON_URL = "icon_url"
    private val FIELD_CACHE_FIRST_RESOURCE = "first_resource"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            """
            CREATE TABLE $TABLE_BOOKMARKS (
                    $FIELD_BOOKMARK_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $FIELD_BOOKMARK_DEVICE_UDN TEXT,
                    $FIELD_BOOKMARK_CONTAINER_ID TEXT,
                    $FIELD_BOOKMARK_TITLE TEXT
                );
                """
        )
        db?.execSQL(
            """
            CREATE TABLE $TABLE_CACHE (
                    $FIELD_CACHE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $FIELD_CACHE_DEVICE_UDN TEXT,
                    $FIELD_CACHE_ITEM_ID TEXT,
                    $FIELD_CACHE_PARENT_ID TEXT,
                    $FIELD_CACHE_TITLE TEXT,
                    $FIELD_CACHE_SEARCH_UPPER TEXT,
                    $FIELD_CACHE_DESCRIPTION TEXT,
                    $FIELD_CACHE_ICON_URL TEXT,
                    $FIELD_CACHE_FIRST_RESOURCE TEXT
                );
                """
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion != newVersion) {
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_BOOKMARKS")
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_CACHE")
            onCreate(db)
        }
    }

    /**
     * Returns an empty list if the container was never cached or had no items.
     */
    fun getCachedItems (deviceUdn: String, containerId: String) : List<ExtendedDIDLObject> {
        val db = readableDatabase
        val cursor = db.rawQuery("""
            SELECT * FROM $TABLE_CACHE WHERE $FIELD_CACHE_DEVICE_UDN = ? AND $FIELD_CACHE_PARENT_ID = ?;
            """, arrayOf(deviceUdn, containerId))
        return returnCachedItems(cursor)
    }


    /**
     * Performs a case-insensitive substring match: the query "cat" becomes the pattern "%CAT%" and
     * matches the stored title "Concatenate" through its upper-cased copy. Both sides are
     * upper-cased with the default locale. Any % or _ in the query keeps its LIKE wildcard
     * meaning.
     */
    fun searchInCachedItems (deviceUdn: String, query: String) : List<ExtendedDIDLObject> {
        val db = readableDatabase
        val cursor = db.rawQuery("""
            SELECT * FROM $TABLE_CACHE WHERE $FIELD_CACHE_DEVICE_UDN = ?
                                         AND $FIELD_CACHE_SEARCH_UPPER LIKE ?;
            """, arrayOf(deviceUdn, "%${query.toUpperCase()}%"))
        return returnCachedItems(cursor)
    }

    private fun returnCachedItems(cursor: Cursor) : List<ExtendedDIDLObject> {
        // use closes the cursor even if reading a column throws.
        cursor.use {
            val dataList = ArrayList<ExtendedDIDLObject>()
            if (cursor.moveToFirst()) {
                do {
                    val itemId = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_ITEM_ID))
                    val itemTitle = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_TITLE))
                    val itemDesc = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_DESCRIPTION))
                    val iconUrl = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_ICON_URL))
                    val parentId = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_PARENT_ID))
                    val firstResource = cursor.getString(cursor.getColumnIndex(FIELD_CACHE_FIRST_RESOURCE))
                    // Every row comes back as a VideoItem whatever type was stored, with exactly
                    // one Res. The value of that Res is null when the stored item had no resource.
                    val item = VideoItem()
                    item.title = itemTitle
                    item.id = itemId
                    item.parentID = parentId
                    item.longDescription = itemDesc

                    val res = Res()
                    res.value = firstResource
                    item.resources.add(res)

                    dataList.add(ExtendedDIDLObject(item, iconUrl))
                } while (cursor.moveToNext())
            }
            return dataList
        }
    }

    /**
     * The delete and all the inserts share one transaction, so readers never see a half-written
     * list. If an insert throws, or an item's didlObject is not a VideoItem and the cast fails,
     * setTransactionSuccessful is skipped. endTransaction then rolls back and the previous cache
     * stays.
     */
    fun setCachedItems (deviceUdn: String, containerId: String, items: List<ExtendedDIDLObject>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_CACHE, "$FIELD_CACHE_DEVICE_UDN = ? AND $FIELD_CACHE_PARENT_ID = ?", arrayOf(deviceUdn, containerId))
            for (item in items) {
                val values = ContentValues()
                values.put(FIELD_CACHE_ICON_URL, item.getIconUrl())
                values.put(FIELD_CACHE_TITLE, item.title)
                values.put(FIELD_CACHE_DESCRIPTION, (item.didlObject as VideoItem).longDescription)
                // The upper-cased copy lets searchInCachedItems match with LIKE without converting
                // the stored titles at query time.
                values.put(FIELD_CACHE_SEARCH_UPPER, item.title.toUpperCase())
                values.put(FIELD_CACHE_ITEM_ID, item.id)
                // This stores the containerId argument, not the item's own parent ID, so later
                // reads for that container find these rows.
                values.put(FIELD_CACHE_PARENT_ID, containerId)
                values.put(FIELD_CACHE_DEVICE_UDN, deviceUdn)
                values.put(FIELD_CACHE_FIRST_RESOURCE, item.didlObject.firstResource?.value)

                db.insertOrThrow(TABLE_CACHE, null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * deviceUdn comes from the argument, not from the row.
     */
    fun getBookmarks(deviceUdn: String) : List<Bookmark> {
        val db = readableDatabase
        val cursor = db.rawQuery("""
            SELECT * FROM $TABLE_BOOKMARKS WHERE $FIELD_BOOKMARK_DEVICE_UDN = ?;
            """, arrayOf(deviceUdn))
        val array = ArrayList<Bookmark>()
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    array.add(Bookmark(
                        deviceUdn = deviceUdn,
                        containerId = cursor.getString(cursor.getColumnIndex(FIELD_BOOKMARK_CONTAINER_ID)),
                        title = cursor.getString(cursor.getColumnIndex(FIELD_BOOKMARK_TITLE)),
                        id = cursor.getInt(cursor.getColumnIndex(FIELD_BOOKMARK_ID))
                    ))
                } while (cursor.moveToNext())
            }
        }
        return array
    }

    /**
     * This matches on the bookmark's container and device and ignores its id, so every row for
     * that pair is removed.
     */
    fun deleteBookmark(bookmark: Bookmark) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_BOOKMARKS, "$FIELD_BOOKMARK_CONTAINER_ID = ? AND $FIELD_BOOKMARK_DEVICE_UDN = ?", arrayOf(bookmark.containerId, bookmark.deviceUdn))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the new row ID. A second call with the same device and container adds another row.
     */
    fun addBookmark(deviceUdn: String, containerId: String, title: String) : Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues()
            values.put(FIELD_BOOKMARK_DEVICE_UDN, deviceUdn)
            values.put(FIELD_BOOKMARK_CONTAINER_ID, containerId)
            values.put(FIELD_BOOKMARK_TITLE, title)
            val id = db.insertOrThrow(TABLE_BOOKMARKS, null, values)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only the title changes, on every row with the bookmark's container and device.
     */
    fun updateBookmark(bookmark: Bookmark) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues()
            values.put(FIELD_BOOKMARK_TITLE, bookmark.title)
            db.update(TABLE_BOOKMARKS, values, "$FIELD_BOOKMARK_CONTAINER_ID = ? AND $FIELD_BOOKMARK_DEVICE_UDN = ?", arrayOf(bookmark.containerId, bookmark.deviceUdn))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }


}
