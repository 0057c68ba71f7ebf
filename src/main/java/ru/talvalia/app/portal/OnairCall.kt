/*
 * Holds one call's src and dst ids, an optional callsign and a startedAt value.
 */
package ru.talvalia.app.portal

data class OnairCall(val src: Long, val dst: Long, val callsign: String?, val startedAt: Long)
