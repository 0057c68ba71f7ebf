/*
 * Orders contacts by name, comparing lowercased copies so letter case is ignored.
 */
package ru.talvalia.app.data

class ContactNameComparator : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
