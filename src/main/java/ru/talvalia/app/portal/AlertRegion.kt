package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * Активная тревога по региону; city, level и точка (lat/lon) могут отсутствовать.
 */
@Serializable
data class AlertRegion(
    val region: String = "",
    val city: String? = null,
    val level: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
