/*
 * Stores the Boolean under AppStore.Keys.PTT_VOLUME_KEYS in the mutable preferences passed to it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPttVolumeKeys(value: Boolean) { this[AppStore.Keys.PTT_VOLUME_KEYS] = value }
