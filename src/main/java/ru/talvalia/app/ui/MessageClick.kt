/*
 * A click callback that passes its stored message id to onMessage when invoked.
 */
package ru.talvalia.app.ui

internal class MessageClick(private val onMessage: (Int) -> Unit, private val id: Int) : () -> Unit {
    override fun invoke() {
        onMessage(id)
    }
}
