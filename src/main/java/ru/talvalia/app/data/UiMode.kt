package ru.talvalia.app.data

/** Режим интерфейса: значения ключа UI_MODE. */
object UiMode {
    const val NORMAL = "phone"
    const val POC = "poc"
    const val CAR = "car"
}
