/*
 * Posts Android notifications for incoming chat messages, one conversation notification per
 * private or group thread plus a shared group summary. notifyIncoming appends each message to an
 * in-memory history keyed by thread id, rebuilds a MessagingStyle from it and posts both the
 * thread and the summary notifications. cancelThread and cancelAll drop that history and the
 * matching notifications. The tap intent carries the thread's destination and group flag as
 * extras, which parseChatExtra reads back when the activity opens.
 */
package ru.talvalia.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import ru.talvalia.app.MainActivity
import ru.talvalia.app.R

object SmsNotifier {
    private const val CHANNEL = "dmr_sms"
    private const val GROUP = "dmr_sms_group"
    private const val SUMMARY_ID = 2000
    /**
     * Per-thread history of (timestamp, sender name, text), keyed by notifId; it is held only in
     * this object's memory.
     */
    private val threads = HashMap<Int, MutableList<Triple<Long, String, String>>>()

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (mgr.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Входящие SMS и сообщения"
                    setShowBadge(true)
                    enableVibration(true)
                }
                mgr.createNotificationChannel(ch)
            }
        }
    }

    /**
     * Below API 33 no runtime permission is needed, so posting is allowed without a check.
     */
    private fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun notifyIncoming(
        ctx: Context,
        group: Boolean,
        dst: Int,
        senderName: String,
        text: String,
        timeMillis: Long,
        unreadTotal: Int,
    ) {
        if (!canPost(ctx)) return
        ensureChannel(ctx)
        val mgr = NotificationManagerCompat.from(ctx)

        // Private and group threads with the same dst get different ids, so they never replace
        // each other.
        val id = notifId(group, dst)
        val list = threads.getOrPut(id) { mutableListOf() }
        list.add(Triple(timeMillis, senderName, text))
        // Keeps only the newest 8 messages, dropping the oldest first, so a 9th message removes
        // the first one added.
        while (list.size > 8) list.removeAt(0)

        val me = Person.Builder().setName("Вы").build()
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle(if (group) "TG $dst" else senderName)
            .setGroupConversation(group)
        for ((ts, nick, body) in list) {
            style.addMessage(body, ts, Person.Builder().setName(nick).build())
        }

        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_DST, dst)
            putExtra(EXTRA_GROUP, group)
        }
        // The thread id is the request code, so each thread gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val contentPi = PendingIntent.getActivity(
            ctx, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setContentIntent(contentPi)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP)
            .setNumber(list.size)
            .build()

        val summary = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("TalvaLia")
            .setContentText("Новые сообщения")
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setNumber(if (unreadTotal > 0) unreadTotal else list.size)
            .build()

        // Failures from posting are swallowed, so a failed notify is silent.
        runCatching {
            mgr.notify(id, n)
            mgr.notify(SUMMARY_ID, summary)
        }
    }

    fun cancelThread(ctx: Context, group: Boolean, dst: Int) {
        val mgr = NotificationManagerCompat.from(ctx)
        val id = notifId(group, dst)
        threads.remove(id)
        runCatching {
            mgr.cancel(id)
            // The summary stays while any other tracked thread remains.
            if (threads.isEmpty()) mgr.cancel(SUMMARY_ID)
        }
    }

    fun cancelAll(ctx: Context) {
        val mgr = NotificationManagerCompat.from(ctx)
        // Keys are copied before clear, and each cancel is wrapped separately so one failure
        // doesn't stop the rest.
        threads.keys.toList().forEach { runCatching { mgr.cancel(it) } }
        threads.clear()
        runCatching { mgr.cancel(SUMMARY_ID) }
    }

    fun parseChatExtra(intent: Intent?): Pair<Boolean, Int>? {
        // Returns (group, dst) as set in notifyIncoming; a missing or negative dst yields null,
        // and a missing group flag reads as false.
        if (intent == null || !intent.hasExtra(EXTRA_DST)) return null
        val d = intent.getIntExtra(EXTRA_DST, -1)
        if (d < 0) return null
        val g = intent.getBooleanExtra(EXTRA_GROUP, false)
        return g to d
    }

    /**
     * Bit 30 marks group and bit 29 marks private, with dst kept to its low 29 bits: group 5 gives
     * 0x40000005 and private 5 gives 0x20000005. Both are far above SUMMARY_ID 2000, so they
     * cannot clash with it.
     */
    private fun notifId(group: Boolean, dst: Int): Int =
        (if (group) 0x40000000 else 0x20000000) or (dst and 0x1FFFFFFF)

    const val EXTRA_DST = "chat_dst"
    const val EXTRA_GROUP = "chat_group"
}
