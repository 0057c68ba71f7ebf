/*
 * Stores SLOT_COUNT clamped to 1 or 2, so 0 becomes 1 and 5 becomes 2.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSlotCount(value: Int) { this[AppStore.Keys.SLOT_COUNT] = value.coerceIn(1, 2) }
