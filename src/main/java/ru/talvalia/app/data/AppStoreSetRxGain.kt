/*
 * Stores the Float under RX_GAIN after clamping it to the range 0.5 to 4.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * For example, 6f is saved as 4f and 0.1f as 0.5f.
 */
internal fun MutablePreferences.setRxGain(value: Float) { this[AppStore.Keys.RX_GAIN] = value.coerceIn(0.5f, 4f) }
