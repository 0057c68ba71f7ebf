/*
 * Turns a per-member key function into a by-index key lookup over a fixed member list.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.portal.Member

internal class ContactsKeyFunction(
    private val key: (Member) -> Any,
    private val items: List<Member>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
