package ru.talvalia.app.ui

/**
 * Коды клавиш и их группы для навигации с кнопок устройства.
 */
internal object K {
    /**
     * The values from UP to MENU match Android KeyEvent key codes.
     */
    const val UP = 19
    const val DOWN = 20
    const val LEFT = 21
    const val RIGHT = 22
    const val BACK = 4
    const val HOME = 3
    const val CALL = 5
    const val CENTER = 23
    const val ENTER = 66
    const val MENU = 82
    const val F3 = 133
    const val F4 = 134
    const val WHEEL_UP = 135
    const val WHEEL_DOWN = 136

    /**
     * Wheel codes step the same way as arrows.
     */
    fun up(k: Int) = k == UP || k == WHEEL_UP
    fun down(k: Int) = k == DOWN || k == WHEEL_DOWN
    // «Назад» срабатывает также по LEFT и HOME
    fun back(k: Int) = k == LEFT || k == BACK || k == HOME
    // Подтверждение: ENTER, CENTER или MENU
    fun ok(k: Int) = k == ENTER || k == CENTER || k == MENU
}
