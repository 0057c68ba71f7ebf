package ru.talvalia.app

import ru.talvalia.app.ui.Ic

/** Вкладка: заголовок и иконка. */
private data class Tab(val title: String, val icon: Ic)
