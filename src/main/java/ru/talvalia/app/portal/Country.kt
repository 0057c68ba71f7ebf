package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * Страна.
 *
 * @property code   Код страны.
 * @property name   Имя страны.
 * @property name_en Английское имя, если есть.
 */
@Serializable
data class Country(
    val code:    String = "",
    val name:    String = "",
    val name_en: String? = null,
)
