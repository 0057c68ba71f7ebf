package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

/** =====================================================================
 *  ЧЛЕНЫ / ЛИЧНЫЕ ДАННЫЕ
 *  ===================================================================== */
@Serializable
data class Member(
    val id: Int = 0,
    val callsign: String? = null,
    val name: String? = null,
    val location: String? = null,
    val avatar_color: String? = null,        // цвет аватара
    val role: String = "user",
    val dmr_ids: List<Long> = emptyList(),
    val online: Boolean = false,
    val avatar_updated_at: String? = null,   // версия аватара
    val last_seen_ms: Long? = null           // epoch-ms последнего появления участника (null = нет данных)
)
