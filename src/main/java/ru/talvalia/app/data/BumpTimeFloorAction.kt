/*
 * Raises the stored time floor to the given seconds, never lowering it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

private class BumpTimeFloorAction(private val sec: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        val cur = p[AppStore.Keys.TIME_FLOOR] ?: 0L
        // A smaller or equal value leaves the key untouched, so repeated calls keep the maximum.
        if (cur < sec) p[AppStore.Keys.TIME_FLOOR] = sec
    }
}
