/*
 * Captures the arguments of the air-record list in a LazyListScope lambda. When Compose invokes
 * it, every captured value is passed, together with the receiving scope, to airRecordsListContent.
 */
package ru.talvalia.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.chrisbanes.haze.HazeState

internal class AirRecordsListContent(
    val items: List<Any?>,
    val hazeState: HazeState,
    val player: MediaPlayer,
    val context: Context,
    val token: State<String>,
    val gain: PlayerGain,
    val rxGain: State<Float>,
    val playing: MutableState<String>,
    val colors: DmrColors,
) : Function1<LazyListScope, Any?> {
    override fun invoke(scope: LazyListScope): Any? {
        // Whatever airRecordsListContent returns is passed back unchanged as Any?, as Function1
        // requires.
        return airRecordsListContent(items, hazeState, player, context, token, gain, rxGain, playing, colors, scope)
    }
}
