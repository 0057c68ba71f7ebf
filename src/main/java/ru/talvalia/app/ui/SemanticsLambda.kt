package ru.talvalia.app.ui

/** Функция семантики с захваченными значениями; тело — в Widgets.kt. */
internal class SemanticsLambda(
    val id: Boolean,
    val visible: Boolean,
    val textVal: String,
    val onTap: () -> Unit,
    val onLong: () -> Unit,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    /**
     * Passes the captured values in constructor order, with the receiver last.
     */
    override fun invoke(s: androidx.compose.ui.semantics.SemanticsPropertyReceiver) =
        semanticsLambda(id, visible, textVal, onTap, onLong, s)
}
