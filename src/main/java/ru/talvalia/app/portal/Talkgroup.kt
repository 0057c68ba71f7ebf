/*
 * Serializable talkgroup record; every property has a default, which is used when decoded input
 * omits that field.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class Talkgroup(
    val id: Int = 0,
    val number: Int = 0,
    val name: String = "",
    val slot: Int = 2,
    val description: String? = null,
    val logo_updated_at: String? = null,
)
