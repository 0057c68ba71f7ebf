package ru.talvalia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Единое хранилище настроек приложения (Preferences DataStore). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "talvalia")
