/*
 * Writes SERVER_STATE and SERVER_EXP in one call, so both keys change together within the same
 * preferences edit.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerVerdict(state: String, exp: Long) {
    this[AppStore.Keys.SERVER_STATE] = state
    this[AppStore.Keys.SERVER_EXP] = exp
}
