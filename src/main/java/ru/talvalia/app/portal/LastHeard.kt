/*
 * Holds one call record: endpoints, type, start time, duration and optional caller details.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent keys; the property names are used as the serialized keys.
 */
@Serializable
data class LastHeard(
    val id: Long = 0L,
    val src_id: Long = 0L,
    val dst_id: Long = 0L,
    val call_type: String = "group",
    val started_at: String = "",
    val duration_ms: Long = 0L,
    val callsign: String? = null,
    val src_avatar_color: String? = null,
    val src_user_id: Int? = null,
    val src_avatar_updated_at: String? = null,
)
