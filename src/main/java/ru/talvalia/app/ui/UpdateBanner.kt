package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: update banner (issue 8). */
@Composable
fun UpdateBanner(container: AppContainer) {
    Unit
}
