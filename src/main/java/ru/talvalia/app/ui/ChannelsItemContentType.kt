/*
 * Turns an item-based contentType function into an index-based one by looking up items[index].
 */
package ru.talvalia.app.ui

internal class ChannelsItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items[index])
    }
}
