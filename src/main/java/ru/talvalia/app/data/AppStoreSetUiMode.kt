/*
 * Stores the String under UI_MODE as given, with no check on its value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUiMode(value: String) { this[AppStore.Keys.UI_MODE] = value }
