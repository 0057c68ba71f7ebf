/*
 * Removes a lifecycle observer from the activity when the Compose effect is disposed. A null
 * activity makes dispose do nothing.
 */
package ru.talvalia.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
    }
}
