package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

// Один пользователь на общей карте сети.
@Serializable
data class MapUser(
    val id: Int = 0,
    val callsign: String? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val gps: Boolean = false,
)
