package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * State of the VPN service; wireName is the string the Dart side gets.
 */
enum class ServiceStatus(val wireName: String) {
    Stopped("stopped"),
    Starting("starting"),
    Started("started"),
    Stopping("stopping"),
}

/**
 * One status snapshot. startedAt and sessionId are stamped when a start reaches Started.
 */
data class ServiceState(
    @JvmField val state: ServiceStatus = ServiceStatus.Stopped,
    val message: String? = null,
    val startedAt: Long = 0L,
    val sessionId: Long = 0L,
)

/**
 * Process-wide status: the current snapshot, the lock its writers hold, the main-thread handler
 * listeners are posted on, and the listeners themselves.
 */
object VpnState {
    @JvmField
    @Volatile
    var current = ServiceState()

    val lock = Any()

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    val listeners = CopyOnWriteArrayList<(ServiceState) -> Unit>()

    fun isRunning(): Boolean =
        current.state == ServiceStatus.Starting || current.state == ServiceStatus.Started
}

/**
 * Hands a posted snapshot to every status listener.
 */
class StatusRunnable(private val state: ServiceState) : Runnable {
    override fun run() {
        VpnState.listeners.forEach { it(state) }
    }
}
