package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * A hotspot with its map coordinates (lat/lon); all fields are optional
 * and fall back to their defaults when absent.
 */
@Serializable
data class MapHotspot(
        val dmr_id: Long = 0,
        val name: String? = null,
        val lat: Double = 0.0,
        val lon: Double = 0.0,
        val online: Boolean = false,
        val owner: String? = null,
        val rx_freq: Long? = null,
        val tx_freq: Long? = null,
        val location: String? = null,
)
