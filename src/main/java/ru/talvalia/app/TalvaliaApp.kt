package ru.talvalia.app

import android.app.Application
import android.content.Context

/**
 * Класс Application: точка создания [AppContainer] и запуска
 * сохранения подключения ([AppContainer.startConnectionKeeper]).
 */
class TalvaliaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Runs once per process, in Application.onCreate, before any activity starts.
        container.startConnectionKeeper(this)
    }
}
