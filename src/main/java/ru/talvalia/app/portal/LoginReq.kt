/*
 * Pairs a username with a password as a kotlinx-serializable value.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable data class LoginReq(val username: String, val password: String)
