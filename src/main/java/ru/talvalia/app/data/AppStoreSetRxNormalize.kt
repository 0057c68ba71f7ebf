/*
 * Stores the Boolean under AppStore.Keys.RX_NORMALIZE in the mutable preferences passed to it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRxNormalize(value: Boolean) { this[AppStore.Keys.RX_NORMALIZE] = value }
