/*
 * Stores the Boolean under AppStore.Keys.SHARE_LOCATION in the mutable preferences passed to it.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setShareLocation(value: Boolean) { this[AppStore.Keys.SHARE_LOCATION] = value }
