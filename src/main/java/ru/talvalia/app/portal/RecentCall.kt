/*
 * Immutable value with field-based equality; only the callsign may be null.
 */
package ru.talvalia.app.portal

data class RecentCall(
    val src: Long,
    val dst: Long,
    val callsign: String?,
    val durationSec: Int,
    val endedAt: Long,
)
