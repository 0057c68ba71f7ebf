/*
 * Suspend edit lambda that stores the captured code under UPD_SKIPPED, overwriting any earlier
 * value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SkipUpdateEdit(private val code: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[AppStore.Keys.UPD_SKIPPED] = code
    }
}
