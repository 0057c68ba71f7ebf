package ru.talvalia.app.ui

import androidx.compose.runtime.Composable
import ru.talvalia.app.AppContainer

/** SKELETON: Каналы tab (issue 6). */
@Composable
fun ChannelsScreen(container: AppContainer) {
    T("ChannelsScreen")
}
