/*
 * Reads the notification options from the private "sing_box_service" preferences, falling back to
 * NotificationOptions' defaults one field at a time. stringOption reads a map value as a string
 * and treats a blank or non-string value as absent.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Notification options that initialize stores under "notification.*".
 */
data class NotificationOptions(
    val channelId: String = "sing_box_vpn",
    val channelName: String = "VPN",
    val title: String? = null,
    val content: String = "Connected",
    val icon: String? = null,
    val showTraffic: Boolean = true,
    val showStopAction: Boolean = true,
    val stopActionTitle: String = "Stop",
    val sessionName: String? = null,
)

/**
 * The "sing_box_service" preferences shared by the plugin, the service, the tile and the boot path.
 */
class ServiceSettings(context: Context) {
    /**
     * The application context is used, so this object holds no reference to the activity or
     * service that created it.
     */
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)

    fun load(): NotificationOptions {
        val defaults = NotificationOptions()
        // Arguments are positional and must follow the data class's order. A string falls back to
        // its default only when the key is missing, so a stored blank string is kept. title, icon
        // and sessionName have no default and stay null.
        return NotificationOptions(
            prefs.getString("notification.channelId", null) ?: defaults.channelId,
            prefs.getString("notification.channelName", null) ?: defaults.channelName,
            prefs.getString("notification.title", null),
            prefs.getString("notification.content", null) ?: defaults.content,
            prefs.getString("notification.icon", null),
            prefs.getBoolean("notification.showTraffic", defaults.showTraffic),
            prefs.getBoolean("notification.showStopAction", defaults.showStopAction),
            prefs.getString("notification.stopActionTitle", null) ?: defaults.stopActionTitle,
            prefs.getString("notification.sessionName", null),
        )
    }
}

/**
 * A non-blank string under key, else null.
 */
fun stringOption(key: String, map: Map<*, *>): String? =
    (map[key] as? String)?.takeUnless { it.isBlank() }
