package ru.talvalia.app.ui

import ru.talvalia.app.data.SmsLogEntry

/** ключ записи по её индексу в списке. */
internal class MessageKeyFunction(
    private val key: (SmsLogEntry) -> Any,
    private val items: List<SmsLogEntry>
) : (Int) -> Any {
    /**
     * The key comes from the entry itself, so it follows the entry when indices shift.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
