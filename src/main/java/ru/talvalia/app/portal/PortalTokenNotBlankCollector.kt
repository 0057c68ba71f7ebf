/*
 * Turns each emitted token string into a Boolean that says whether it is non-blank.
 */
package ru.talvalia.app.portal

import kotlinx.coroutines.flow.FlowCollector

/** Авторизация на портале — токен непустой. */
public class PortalTokenNotBlankCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Whitespace-only input counts as blank, so "  " emits false.
        downstream.emit(value.isNotBlank())
    }
}
