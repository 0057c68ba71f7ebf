/*
 * Writes TRIAL_TOKEN and TRIAL_EXP together, keeping the token and its expSec value in the same
 * edit.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTrial(token: String, expSec: Long) {
    this[AppStore.Keys.TRIAL_TOKEN] = token
    this[AppStore.Keys.TRIAL_EXP] = expSec
}
