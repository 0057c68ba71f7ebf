/*
 * Keeps the radio process in the foreground while connected. start and stop in the companion are
 * the entry points. Each start command posts an ongoing low-importance notification and promotes
 * the service to foreground, typed as microphone on API 30+, so background capture from headset or
 * external PTT is allowed.
 */
package ru.talvalia.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ru.talvalia.app.R

/** Фоновый сервис: держит процесс с радио живым, пока есть подключение. */
class MessageService : Service() {
    /**
     * Not bindable; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-creating an existing channel changes nothing but its name.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.core_notif_channel), NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(getString(R.string.core_notif_text))
            .setOngoing(true)
            .build()
        // Радио в фоне передаёт с гарнитуры и внешней PTT: сервис микрофона.
        ServiceCompat.startForeground(this, NOTIF_ID, n, if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        // If the system kills the service, it may recreate it with a null intent.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "dmr_core"
        private const val NOTIF_ID = 1000

        fun start(ctx: Context) {
            // On Android O+, this requires startForeground to be called soon after, which
            // onStartCommand does on each start.
            ContextCompat.startForegroundService(ctx, Intent(ctx, MessageService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MessageService::class.java))
        }
    }
}
