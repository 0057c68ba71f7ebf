/*
 * Draws the row at an index through `row`. It is marked selected only when the index equals the
 * cursor captured at construction.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class P50ListRowLambda(
    private val items: List<Int>,
    private val row: @Composable (Int, Boolean) -> Unit,
    private val cursor: Int,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        items[index]
        row(index, index == cursor)
    }
}
