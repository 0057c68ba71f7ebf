/*
 * Serializable status payload that defaults to status "pending" with null tg and user.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class TgStatus(
    val status: String = "pending",
    val tg: TgInfo? = null,
    val access_token: String = "",
    val token: String = "",
    val user: PortalUser? = null,
) {
    /**
     * Uses access_token unless it is blank or whitespace, then falls back to token.
     */
    val jwt: String get() = access_token.ifBlank { token }
}
