/*
 * Serializable telemetry record carrying only an optional platform string, defaulting to null when
 * absent.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class HsTelemetry(
    val platform: String? = null,
)
