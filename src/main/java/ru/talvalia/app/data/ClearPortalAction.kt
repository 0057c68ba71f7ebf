/*
 * Removes both the portal token and the portal user, so neither is left stored without the other.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private object ClearPortalAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.remove(AppStore.Keys.PORTAL_TOKEN)
        prefs.remove(AppStore.Keys.PORTAL_USER)
    }
}
