/*
 * Holds one call log record as a serializable data class.
 */
package ru.talvalia.app.data

import kotlinx.serialization.Serializable

/**
 * Only timeMillis, serverName and who are required when decoding; absent fields take their
 * defaults.
 */
@Serializable
data class CallLogEntry(
    val timeMillis: Long,
    val serverName: String,
    val who: String,
    val module: String? = null,
    val outgoing: Boolean = false,
    val serverId: String? = null,
    val dst: Int = 0,
    val group: Boolean = true,
    val durationSec: Int = 0,
    val ber: Int = -1,
    val loss: Int = 0,
)
