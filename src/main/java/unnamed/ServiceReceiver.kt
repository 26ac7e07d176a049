package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lantatra.sing_box.service.SingBoxVpnService

/**
 * The stop action stops the service; a device idle change updates its idle mode.
 */
class ServiceReceiver(private val service: SingBoxVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            SingBoxVpnService.stopAction(service) -> service.requestStop(reset = true)
            "android.os.action.DEVICE_IDLE_MODE_CHANGED" -> service.updateIdleMode()
        }
    }
}
