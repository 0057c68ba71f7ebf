/*
 * Holds row state and tap and long-press callbacks as a semantics-block function object; invoking
 * it passes them with the receiver to clickableRowSemantics.
 */
package ru.talvalia.app.ui

/** Функция семантики с захваченными значениями; тело — в Widgets.kt. */
internal class ClickableRowSemantics(
    val selected: Boolean,
    val visible: Boolean,
    val text: String,
    val onTap: () -> Unit,
    val onLong: () -> Unit,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(s: androidx.compose.ui.semantics.SemanticsPropertyReceiver) =
        clickableRowSemantics(selected, visible, text, onTap, onLong, s)
}
