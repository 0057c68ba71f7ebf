/*
 * Maps a list index to the content type of that item.
 */
package ru.talvalia.app.ui

internal class HotspotContentType(private val items: List<*>, private val contentType: (Any?) -> Any?) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
