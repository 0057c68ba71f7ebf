/*
 * Holds provisioning settings decoded with kotlinx.serialization, where any missing key takes its
 * default.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class ProvisionResp(
    val host: String = "portal.example",
    val port: Int = 62031,
    val dmr_id: Long = 0,
    val essid: Int = 99,
    val peer_id: Long = 0,
    val secret: String = "",
    val callsign: String? = null,
    val color_code: Int = 1,
    val slot: Int = 2,
)
