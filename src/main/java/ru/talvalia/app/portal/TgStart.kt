/*
 * Serializable start payload; each of its four string fields defaults to empty when absent.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class TgStart(
    val token: String = "",
    val bot: String = "",
    val app_link: String = "",
    val deep_link: String = "",
)
