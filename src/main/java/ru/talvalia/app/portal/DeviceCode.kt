package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/**
 * Стартовые данные авторизации устройства по коду.
 */
@Serializable
data class DeviceCode(
    val device_code: String = "",
    val user_code: String = "",
    val verify_url: String = "",
    val interval: Int = 3,
    val expires_in: Int = 600,
)
