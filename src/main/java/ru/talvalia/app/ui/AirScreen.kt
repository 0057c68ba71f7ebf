package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Эфир tab (issue 4, with live on-air and air recordings of issue 7). */
@Composable
fun AirScreen(container: AppContainer) {
    T("AirScreen")
}
