/*
 * Serializable value holding one portal user's profile; every field has a default, so decoding
 * accepts absent keys.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class PortalUser(
    val id: Int = 0,
    val username: String = "",
    val callsign: String? = null,
    val name: String? = null,
    val dmr_id: Long? = null,
    val role: String = "operator",
    val avatar_updated_at: String? = null,
    val avatar_color: String? = null,
)
