/*
 * Serializable wrapper for hotspots; a missing field decodes as an empty list.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class HotspotList(val hotspots: List<Hotspot> = emptyList())
