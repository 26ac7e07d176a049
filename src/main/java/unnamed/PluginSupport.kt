package unnamed

import android.content.Context
import com.lantatra.sing_box.core.CommandSession
import com.lantatra.sing_box.core.Handler
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.plugin.common.MethodCall
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.channels.Channel

/**
 * Creates the notification channel and refreshes a running service's notification.
 */
fun applyNotificationOptions(context: Context, options: NotificationOptions) {
    NotificationChannels.create(context, options)
    SingBoxVpnService.instance?.let {
        it.notification.config = options
        it.notification.update()
    }
}

private fun storage(context: Context) =
    context.applicationContext.getSharedPreferences("sing_box_storage", Context.MODE_PRIVATE)

private fun MethodCall.key(): String =
    argument<String>("key") ?: throw PlatformError("INVALID_ARGUMENT", "Missing argument \"key\"")

fun storageRead(context: Context, call: MethodCall): String? =
    storage(context).getString(call.key(), null)

/**
 * A null value removes the key.
 */
fun storageWrite(context: Context, call: MethodCall) {
    val key = call.key()
    storage(context).edit().putString(key, call.argument<String>("value")).commit()
}

/**
 * Runs the block against a command client connected to the running service, then disconnects.
 */
fun withCommandClient(context: Context, block: CommandClient.() -> Unit) {
    if (SingBoxVpnService.instance?.commandServer == null || !VpnState.isRunning()) {
        throw PlatformError.notRunning()
    }
    // The session is never started, so its handler forwards no callback.
    val idle = object : CommandSession(0, false) {}
    val client = Libbox.newCommandClient(Handler(idle, 0L, Channel(Channel.CONFLATED)), CommandClientOptions())
    try {
        client.connect()
    } catch (e: Exception) {
        throw PlatformError.notRunning()
    }
    try {
        client.block()
    } finally {
        runCatching { client.disconnect() }
    }
}
