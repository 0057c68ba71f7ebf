/*
 * Turns an item-based key function into an index-based lookup over a fixed list.
 */
package ru.talvalia.app.ui

class JournalKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
