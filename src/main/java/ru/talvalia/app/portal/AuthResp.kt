/*
 * Deserialized authentication reply, where missing JSON fields default to empty or null.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class AuthResp(
    val access_token: String = "",
    val token: String = "",
    val user: PortalUser? = null,
) {
    /**
     * Uses token whenever access_token is blank.
     */
    val jwt: String get() = access_token.ifBlank { token }
}
