package ru.talvalia.app

/** Канал: номер TG и название. */
data class Channel(val tg: Int, val name: String)
