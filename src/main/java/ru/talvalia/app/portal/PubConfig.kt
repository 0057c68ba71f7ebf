package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/** Публичный конфиг портала. */
@Serializable
data class PubConfig(
    val reg_phone_verify: Boolean = true,
    val sms_available: Boolean = true,
)
