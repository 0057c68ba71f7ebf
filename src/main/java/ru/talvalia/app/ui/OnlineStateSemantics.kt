/*
 * Sets the accessibility state description of a member's row from the member's online flag.
 */
package ru.talvalia.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

import ru.talvalia.app.portal.Member

internal class OnlineStateSemantics(private val member: Member) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The flag is read each time this runs, so the spoken state follows the member passed in.
        semantics.stateDescription = if (member.online) "в сети" else "не в сети"
    }
}
