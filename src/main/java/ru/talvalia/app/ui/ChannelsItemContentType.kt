package ru.talvalia.app.ui

import kotlin.jvm.internal.Lambda

internal class ChannelsItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up the item, then its content type. index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items[index])
    }
}
