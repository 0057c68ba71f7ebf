/*
 * Suspend edit lambda that stores the captured boolean under USER_EXITED in the mutable
 * preferences it receives.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUserExitedEdit(private val v: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[AppStore.Keys.USER_EXITED] = v
    }
}
