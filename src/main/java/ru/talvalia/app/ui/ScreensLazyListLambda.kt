package ru.talvalia.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.chrisbanes.haze.HazeState

/**
 * Bundles the list's content inputs so one object can serve as a LazyListScope builder. Invoke
 * forwards them with the scope last.
 */
internal class ScreensLazyListLambda(
    val items: List<Any?>,
    val hazeState: HazeState,
    val player: MediaPlayer,
    val context: Context,
    val state1: State<Any?>,
    val gain: PlayerGain,
    val state2: State<Any?>,
    val state3: MutableState<String>,
    val colors: DmrColors,
) : Function1<LazyListScope, Any?> {
    override fun invoke(p1: LazyListScope): Any? {
        return lazyListContent(items, hazeState, player, context, state1, gain, state2, state3, colors, p1)
    }
}
