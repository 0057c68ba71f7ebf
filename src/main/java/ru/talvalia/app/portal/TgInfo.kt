/*
 * Serializable record of an id, username and name; omitted fields decode to zero or null.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class TgInfo(
    val id: Long = 0,
    val username: String? = null,
    val name: String? = null,
)
