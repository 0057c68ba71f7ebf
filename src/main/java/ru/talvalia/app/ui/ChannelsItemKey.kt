/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package ru.talvalia.app.ui

internal class ChannelsItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(this.items[index])
    }
}
