package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: My hotspots, reached from the profile (issue 7; ProfileScreen calls it). */
@Composable
fun HotspotsScreen(container: AppContainer, onBack: () -> Unit) {
    T("HotspotsScreen")
}
