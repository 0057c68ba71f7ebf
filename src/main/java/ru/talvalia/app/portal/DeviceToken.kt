/*
 * Serializable token reply; every field has a default, so JSON missing any key still decodes.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable data class DeviceToken(
    val status: String = "",
    val token: String = "",
    val access_token: String = "",
)
