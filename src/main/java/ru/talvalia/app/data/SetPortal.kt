/*
 * Saves a portal token and a user JSON string under two keys in one edit.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetPortal(private val token: String, private val userJson: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppStore.Keys.PORTAL_TOKEN] = token
        preferences[AppStore.Keys.PORTAL_USER] = userJson
    }
}
