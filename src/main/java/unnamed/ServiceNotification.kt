/*
 * Builds and posts the VPN service's ongoing notification and keeps it in step with the core's
 * status session. Setting closed to false starts the inherited status session in scope. Each
 * onStatus stores the message and, when traffic is shown, rebuilds the notification through
 * builder and reposts it through update, which posts nothing while closed. close sets closed and
 * removes the foreground notification. NotificationChannels creates the channel named by
 * config.channelId, which Android requires before a notification can be shown on API 26 and later.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lantatra.sing_box.core.CommandSession
import com.lantatra.sing_box.service.SingBoxVpnService

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/**
 * The service's foreground notification. While open it follows the core's status and shows the
 * traffic when config.showTraffic.
 */
class ServiceNotification(
    val service: SingBoxVpnService,
    private val scope: CoroutineScope,
) : CommandSession(Libbox.CommandStatus, true) {
    /**
     * Read once, when the object is built; later writes to the preferences are only seen if config
     * is assigned again.
     */
    var config: NotificationOptions = ServiceSettings(service).load()
    var lastStatus: StatusMessage? = null

    /**
     * Setting false starts the status session, setting true stops it.
     */
    var closed: Boolean = true
        set(value) {
            field = value
            // The backing field is set before start or stop runs, and nothing checks whether the
            // value changed, so setting true twice calls stop twice.
            if (value) stop() else start(scope)
        }

    fun builder(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(service, config.channelId)
            .setShowWhen(false)
            .setContentTitle(config.title ?: AppInfo.label(service))
            .setOnlyAlertOnce(true)
            .setSmallIcon(AppInfo.iconResource(service, config.icon))
            .setOngoing(true)
        // Tapping the notification brings the app's launch activity to the front; if the package
        // has no launch intent, no content intent is set.
        service.packageManager.getLaunchIntentForPackage(service.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            ?.let {
                builder.setContentIntent(
                    PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            }
        if (config.showStopAction) {
            // The explicit package keeps the broadcast inside this app, where ServiceReceiver
            // matches the same stopAction string and stops the service.
            val stop = Intent(SingBoxVpnService.stopAction(service)).setPackage(service.packageName)
            builder.addAction(0, config.stopActionTitle, PendingIntent.getBroadcast(service, 0, stop, PendingIntent.FLAG_IMMUTABLE))
        }
        // Copied to a local so the null check and the reads below use one snapshot; an uplink of
        // 1536 bytes, for example, shows as "↑ 1.5 KB/s".
        val status = lastStatus
        builder.setContentText(
            if (config.showTraffic && status != null) {
                "↑ ${bytes(status.uplink)}/s ↓ ${bytes(status.downlink)}/s"
            } else {
                config.content
            }
        )
        return builder
    }

    fun update() {
        // A null tag with the fixed id 23308 makes each call replace the same notification instead
        // of adding another.
        if (!closed) NotificationManagerCompat.from(service).notify(null, 23308, builder().build())
    }

    override fun onStatus(message: StatusMessage) {
        // A destroyed service's session ends here rather than post over a later service's notification.
        if (SingBoxVpnService.instance !== service) {
            closed = true
            return
        }
        lastStatus = message
        if (config.showTraffic) update()
    }

    fun close() {
        closed = true
        // Closing first stops the status session, so a late onStatus stores its message but update
        // posts nothing over the removed notification.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Divides by 1024 at most four times, so TB is the largest unit. For example, 1536 becomes 1.5
     * at unit 1, giving "1.5 KB", while 500 stays at unit 0 and prints the raw count as "500 B".
     */
    private fun bytes(count: Long): String {
        var value = count.toDouble()
        var unit = 0
        while (value >= 1024 && unit < 4) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$count B" else String.format(Locale.US, "%.1f %s", value, "B KB MB GB TB".split(" ")[unit])
    }
}

object NotificationChannels {
    /**
     * Creates (or renames) the service's channel on API 26+.
     */
    fun create(context: Context, config: NotificationOptions) {
        // Channels exist only from API 26 on; calling this again with an existing id can update
        // the channel's name.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
