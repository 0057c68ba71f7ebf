/*
 * Stores the Boolean under AppStore.Keys.PTT_TONE in the mutable preferences passed to it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPttTone(value: Boolean) { this[AppStore.Keys.PTT_TONE] = value }
