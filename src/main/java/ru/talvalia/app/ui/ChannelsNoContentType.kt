package ru.talvalia.app.ui

internal object ChannelsNoContentType : Function1<Any?, Any?> {
    /**
     * Every item has the same null content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
