package ru.talvalia.app.ui

/**
 * Вид аватарки: пользователь или группа.
 */
enum class AvatarKind { USER, GROUP }
