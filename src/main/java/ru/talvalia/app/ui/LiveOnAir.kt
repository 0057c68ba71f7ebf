package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: live on-air now and recent calls, a section of the Эфир tab (issue 7; AirScreen calls it). */
@Composable
fun LiveOnAir(container: AppContainer) {
    T("LiveOnAir")
}
