package ru.talvalia.app.ui

/**
 * Maps every item, including null, to the same null key.
 */
object JournalNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
