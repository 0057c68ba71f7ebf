/*
 * Serializable location with optional latitude, longitude and source, each defaulting to null when
 * absent.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class HsLoc(
    val lat: Double? = null,
    val lon: Double? = null,
    val source: String? = null,
)
