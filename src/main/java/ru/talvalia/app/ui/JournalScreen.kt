package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Журнал tab (issue 6). */
@Composable
fun JournalScreen(container: AppContainer) {
    T("JournalScreen")
}
