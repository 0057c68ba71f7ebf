/*
 * Turns an index-only key call into `key(index, items[index])`.
 */
package ru.talvalia.app.ui

private class P50ListKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
