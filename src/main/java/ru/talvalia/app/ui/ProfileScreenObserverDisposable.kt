package ru.talvalia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Снимает наблюдателя жизненного цикла при уходе экрана профиля из композиции.
internal class ProfileScreenObserverDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the same observer instance that was added stops lifecycle events reaching a screen
     * that has left composition.
     */
    override fun dispose() { lifecycle.lifecycle.removeObserver(observer) }
}
