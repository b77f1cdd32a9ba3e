/*
 * Holds one bookmarked container on a device; title and downloaded flag may change later.
 */
package ru.belmetro.beehivedlna.controller

class Bookmark(deviceUdn: String, containerId: String, title: String, id: Int, isDownloaded: Boolean = false) {
    val deviceUdn = deviceUdn
    val containerId = containerId
    val id: Int = id
    var title: String = title
    var isDownloaded: Boolean = isDownloaded
}
