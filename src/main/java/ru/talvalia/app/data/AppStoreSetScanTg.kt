/*
 * Stores the Int under SCAN_TG exactly as given, with no range check.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setScanTg(tg: Int) { this[AppStore.Keys.SCAN_TG] = tg }
