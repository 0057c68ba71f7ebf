package ru.talvalia.app.data

import kotlinx.serialization.Serializable

/**
 * Профиль сервера: адрес, учётные данные и параметры подключения.
 */
@Serializable
data class Server(
    val id: String,
    val name: String,
    val type: ServerType,
    val host: String,
    val port: Int,
    /* Общее. */
    val callsign: String = "",
    val dmrId: Int = 0,
    val password: String = "",
    val talkgroup: Int = 9,
    val scanTalkgroup: Int = 0,
    val slot: Int = 2,
    val colorCode: Int = 1,
    val privateTarget: Int = 0,
    val options: String = "",
    val essid: Int = -1,
    val bmAutoUnlink: Boolean = false,
    /* Hotspot bits. */
    val hbHotspot: Boolean = true,
    val hbFreqHz: Int = 438_800_000,
    /* Reflector module picker. Буквы модулей, доступные для выбора;
     * по умолчанию A-D. */
    val modules: List<String> = listOf("A", "B", "C", "D"),
    /** Выбранный модуль. */
    val module: String = "A",
    /**
     * Названия модулей: буква → название, напр. `{"A": "BABA"}`
     * даёт лейбл "A · BABA". Пустая map по умолчанию.
     */
    val moduleNames: Map<String, String> = emptyMap(),
    /** Профиль выдан порталом (provision). */
    val portal: Boolean = false,
    /** DMR ID вместо [dmrId]; 0 = не задан. */
    val dmrIdOverride: Int = 0,
) {
    /** Номер модуля по букве: "A" → 1, "Z" → 26, результат зажат
     *  в 1..26; пустая строка → 1. */
    fun moduleIndex(m: String = module): Int {
        if (m.isEmpty()) return 1
        // Only the first character counts and case is ignored, so "bX" gives 2. Characters outside
        // A-Z are clamped: "5" gives -11, then 1.
        return ((m[0].uppercaseChar().code) - 'A'.code + 1)
            .coerceIn(1, 26)
    }

    /**
     * Лейбл для отображения. Возвращает `"A · BABA"`, когда для буквы
     * задано непустое название, иначе саму букву.
     */
    fun moduleLabel(m: String): String {
        // The lookup is case-sensitive, unlike moduleIndex, so "a" does not find a name stored
        // under "A". A whitespace-only name also falls back to the bare letter.
        val named = moduleNames[m]?.takeIf { it.isNotBlank() } ?: return m
        return "$m · $named"
    }
}
