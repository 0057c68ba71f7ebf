package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * A missing alerts key decodes as an empty list, not an error.
 */
@Serializable
data class AlertsActiveResp(val alerts: List<AlertRegion> = emptyList())
