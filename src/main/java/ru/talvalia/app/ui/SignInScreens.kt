package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: sign-in screens (issue 3). */
@Composable
fun SignInScreens(container: AppContainer) {
    T("SignInScreens")
}
