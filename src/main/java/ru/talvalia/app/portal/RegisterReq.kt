package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/** Заявка на регистрацию (POST /auth/v1/register); имена свойств — ключи JSON. */
@Serializable
data class RegisterReq(
    val username: String,
    val password: String,
    val callsign: String,
    val country_code: String,
    val city: String,
    val name: String,
    val email: String,
    val phone: String,
    val tg_token: String,
)
