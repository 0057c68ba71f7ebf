package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/* ------------- модели ------------- */

@Serializable
data class CountriesResp(val countries: List<Country> = emptyList())
