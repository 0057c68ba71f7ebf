package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Профиль tab (issue 8). */
@Composable
fun ProfileScreen(container: AppContainer) {
    T("ProfileScreen")
}
