/*
 * Maps a list index to the key of that item.
 */
package ru.talvalia.app.ui

internal class HotspotKey(private val items: List<*>, private val key: (Any?) -> Any) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
