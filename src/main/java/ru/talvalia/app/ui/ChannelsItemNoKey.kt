package ru.talvalia.app.ui

import kotlin.jvm.internal.Lambda

internal object ChannelsItemNoKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list key this item by position.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
