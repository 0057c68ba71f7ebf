/*
 * Serializable token response; a missing access_token or token field decodes to an empty string.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class TokenResp(
    val access_token: String = "",
    val token: String = "",
)
