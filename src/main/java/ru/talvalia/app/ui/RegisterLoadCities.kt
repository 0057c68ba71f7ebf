package ru.talvalia.app.ui

import androidx.compose.runtime.MutableState
import ru.talvalia.app.AppContainer

// Loads the city list for the given country code.
internal suspend fun registerLoadCities(
    container: AppContainer,
    countryCode: String,
    cities: MutableState<List<String>>,
) {
    // PortalManager.cities answers a failed load with an empty list.
    cities.value = container.portal.cities(countryCode)
}
