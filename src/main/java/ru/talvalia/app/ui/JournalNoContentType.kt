package ru.talvalia.app.ui

/**
 * Maps every item, including null, to the same null content type.
 */
object JournalNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
