package ru.talvalia.app.ui

import android.view.HapticFeedbackConstants
import android.view.View

/** Нажатие PTT: тактильный отклик, onStart, ожидание отпускания, затем onStop. */
internal suspend fun androidx.compose.foundation.gestures.PressGestureScope.pttPress(
    host: View,
    onStart: () -> Unit,
    onStop: () -> Unit,
    at: androidx.compose.ui.geometry.Offset,
) {
    host.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    onStart()
    // The result is ignored, so onStop runs after both a release and a cancelled press.
    tryAwaitRelease()
    onStop()
}
