package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Air recordings, reached from the Эфир tab (issue 7; AirScreen calls it). */
@Composable
fun AirRecordsScreen(container: AppContainer, onBack: () -> Unit) {
    T("AirRecordsScreen")
}
