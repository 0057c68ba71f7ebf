/*
 * Holds one hotspot record decoded with kotlinx.serialization; every field has a default so absent
 * keys still decode, and the getters read through to the nested device and telemetry values.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class Hotspot(
    val id: Int = 0,
    val dmr_id: Long = 0,
    val essid: Int = 0,
    val name: String = "",
    val status: String = "offline",
    val banned: Boolean = false,
    val device: HsDevice = HsDevice(),
    val telemetry: HsTelemetry = HsTelemetry(),
    val location_resolved: HsLoc? = null,
) {
    val platform: String get() = telemetry.platform.orEmpty()
    val coverage_km: Double get() = device.coverage_km
    /**
     * The resolved location wins; when location_resolved is null, each coordinate falls back to
     * the device's own value.
     */
    val lat: Double? get() = location_resolved?.lat ?: device.lat
    val lon: Double? get() = location_resolved?.lon ?: device.lon
    val rx_freq: Long get() = device.rx_freq
}
