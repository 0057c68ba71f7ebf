/*
 * Decodes a messages reply with kotlinx.serialization; absent fields become an empty list and
 * zero.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResp(val messages: List<SrvMessage> = emptyList(), val read_until: Long = 0)
