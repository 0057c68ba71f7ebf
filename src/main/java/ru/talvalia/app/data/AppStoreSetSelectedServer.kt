/*
 * Sets or clears SELECTED_SERVER, where a null id removes the key instead of writing a value.
 */
package ru.talvalia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSelectedServer(id: String?) {
    if (id == null) this.remove(AppStore.Keys.SELECTED_SERVER) else this[AppStore.Keys.SELECTED_SERVER] = id
}
