/*
 * Turns a per-member content-type function into a by-index lookup over a fixed member list.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.portal.Member

internal class ContactsContentTypeFunction(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
