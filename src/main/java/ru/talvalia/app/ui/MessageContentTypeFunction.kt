package ru.talvalia.app.ui

import ru.talvalia.app.data.SmsLogEntry

/** тип контента записи по её индексу в списке. */
internal class MessageContentTypeFunction(
    private val contentType: (SmsLogEntry) -> Any?,
    private val items: List<SmsLogEntry>
) : (Int) -> Any? {
    /**
     * The type comes from the entry at index, which must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
