package ru.talvalia.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

/** a11y: «N непрочитанных», если есть непрочитанные. */
internal class UnreadDescription(
    private val unread: Int
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(p: SemanticsPropertyReceiver) {
        // With zero or negative counts the state description stays unset.
        if (unread > 0) p.stateDescription = "$unread непрочитанных"
    }
}
