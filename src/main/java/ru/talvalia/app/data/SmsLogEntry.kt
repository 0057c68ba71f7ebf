package ru.talvalia.app.data

import kotlinx.serialization.Serializable

/**
 * Single SMS / voice-message entry in the persistent log. Regular SMS has
 * `kind == "text"`; other kinds may carry a `transcript`, a `durationSec` and a
 * `serverMsgId`.
 */
@Serializable
data class SmsLogEntry(
    val timeMillis: Long,
    val serverName: String,
    val dst: Int,
    val text: String,
    val outgoing: Boolean = true,
    /** ID сервера — нужен, чтобы различать диалоги с одним и тем же номером
     *  на разных серверах. Null, если сервер не указан. */
    val serverId: String? = null,
    /** true для записей группового SMS. */
    val group: Boolean = false,
    /** Для входящих SMS — src_id, с которого пришло сообщение. 0, если неизвестен.
     *  Нужен, чтобы в групповом чате различать «от кого». */
    val senderId: Int = 0,
    /** false, пока пользователь не прочитал сообщение. */
    val read: Boolean = true,
    /** Состояние отправки записи; по умолчанию "sent". */
    val status: String = "sent",
    /** Тип сообщения; "text" для обычного SMS. */
    val kind: String = "text",
    /** ID сообщения на сервере. 0, если неизвестен. */
    val serverMsgId: Long = 0L,
    /** STT-транскрипция голосовой заметки. Null, если её нет. */
    val transcript: String? = null,
    /** Длительность голосовой заметки в секундах. 0 для текстовых SMS. */
    val durationSec: Int = 0,
) {
    /** Уникальный ключ диалога — сервер+группа+номер. */
    fun threadKey(): String = "${serverId.orEmpty()}|${if (group) "g" else "p"}|$dst"
}
