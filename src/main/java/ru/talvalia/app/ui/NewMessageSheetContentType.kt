/*
 * Turns a per-member content-type function into an index lookup over a captured member list.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.portal.Member

internal class NewMessageSheetContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning a type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
