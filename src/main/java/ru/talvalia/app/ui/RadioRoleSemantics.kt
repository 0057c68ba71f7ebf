/*
 * Semantics block that marks an element as a radio button for accessibility, with its selected
 * state taken from the on flag.
 */
package ru.talvalia.app.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected

private class RadioRoleSemantics(
    private val on: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.RadioButton
        // The flag is fixed at construction, so changing the selection needs a new instance.
        semantics.selected = on
    }
}
