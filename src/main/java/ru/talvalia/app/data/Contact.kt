package ru.talvalia.app.data

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit group, which then defaults to false (not a talk group).
 */
@Serializable
data class Contact(
    val id: String,
    val serverId: String,    // Id of the owning server
    val name: String,
    val number: Int,
    val group: Boolean = false,
)
