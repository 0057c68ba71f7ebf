/*
 * Holds serializable hotspot and user lists, each defaulting empty so decoding accepts input
 * missing either field.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable data class MapData(
    val hotspots: List<MapHotspot> = emptyList(),
    val users: List<MapUser> = emptyList(),
)
