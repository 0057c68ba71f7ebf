/*
 * Serializable wrapper for a list of AirRec items; a missing "air" field decodes as an empty list.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class AirRecResp(
    val air: List<AirRec> = emptyList()
)
