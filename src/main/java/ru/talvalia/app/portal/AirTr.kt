/*
 * Serializable transcript result with a cached flag; absent fields decode as empty text and false.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class AirTr(
    val transcript: String = "",
    val cached: Boolean = false
)
