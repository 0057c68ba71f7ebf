/*
 * A click callback that passes its stored id to onPrivate when invoked.
 */
package ru.talvalia.app.ui

internal class PrivateClick(private val onPrivate: (Int) -> Unit, private val id: Int) : () -> Unit {
    override fun invoke() {
        onPrivate(id)
    }
}
