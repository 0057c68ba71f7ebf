/*
 * Serializable record of one logged transmission; its defaults let missing fields decode as zero,
 * false or null.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable data class AirRec(
    val id: Long = 0,
    val src_id: Int = 0,
    val tg: Int = 0,
    val callsign: String? = null,
    val ts: Long = 0,
    val duration_ms: Int = 0,
    val has_transcript: Boolean = false,
    val transcript: String? = null,
)
