/*
 * Holds serializable device settings: frequencies, color code, optional position and coverage.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to these defaults.
 */
@Serializable
data class HsDevice(
    val rx_freq: Long = 0,
    val tx_freq: Long = 0,
    val color_code: Int = 1,
    val lat: Double? = null,
    val lon: Double? = null,
    val coverage_km: Double = 0.0,
    val location: String? = null,
)
