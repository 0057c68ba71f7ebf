package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

// NB: kotlinx.serialization требует default-значения для каждого поля, иначе при
// отсутствии ключа в JSON падает MissingFieldException.
@Serializable
data class SrvMessage(
    val id: Long = 0,
    val src_id: Int = 0,
    val dst_id: Int = 0,
    val is_group: Boolean = false,
    val text: String = "",
    val ts: Long = 0,
    val peer: Int = 0,
    val peer_name: String? = null,
    val incoming: Boolean = false,
    val unread: Boolean = false,
    /** Тип сообщения; по умолчанию "text". */
    val kind: String = "text",
    /** ASR-транскрипт для audio-сообщений. */
    val transcript: String? = null,
    /** Длительность audio-сообщения в секундах. */
    val duration_s: Int? = null,
    /** true если у сообщения есть аудио. */
    val has_audio: Boolean = false,
)
