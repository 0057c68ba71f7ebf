/*
 * Gives every list index the same null content type.
 */
package ru.talvalia.app.ui

private class P50ListContentTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
