/*
 * Deserializes a list of city names, where an absent cities field gives an empty list.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class CitiesResp(val cities: List<String> = emptyList())
