/*
 * Sets or clears SELECTED_SERVER_B, where a null id removes the key instead of writing a value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSelectedServerB(id: String?) {
    if (id == null) this.remove(AppStore.Keys.SELECTED_SERVER_B) else this[AppStore.Keys.SELECTED_SERVER_B] = id
}
