/*
 * A content-type function that ignores its item and always returns null.
 */
package ru.talvalia.app.ui

internal object ContactsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
