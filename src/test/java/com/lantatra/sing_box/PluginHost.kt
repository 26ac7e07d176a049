package com.lantatra.sing_box

import android.app.Activity
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Looper
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import unnamed.CoreSetup
import unnamed.PluginEvents
import unnamed.ServiceState
import unnamed.VpnState

/**
 * The Flutter engine's and Android's part for the tests and the example: attaches SingBoxPlugin
 * through the engine stand-in, runs the services it starts, answers activity results (RESULT_OK,
 * the VPN consent included) and grants permission requests. Process-wide state left by an earlier
 * run in the same sandbox is reset first.
 */
class PluginHost(withActivity: Boolean = true) {
    class Reply(val value: Any?, val code: String? = null, val message: String? = null)

    val app = RuntimeEnvironment.getApplication()!!
    val messenger = BinaryMessenger()
    private val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
    val plugin = SingBoxPlugin()
    val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null
    private val binding = activity?.let { ActivityPluginBinding(it) }
    var service: ServiceController<SingBoxVpnService>? = null
    private var startId = 0
    private var answered: ShadowActivity.PermissionsRequest? = null

    init {
        VpnState.current = ServiceState()
        VpnState.listeners.clear()
        SingBoxVpnService.instance = null
        SingBoxVpnService.pendingStop = false
        SingBoxTileService.statusListenerRegistered.set(false)
        PluginEvents.sink = null
        CoreSetup.ready = false
        plugin.onAttachedToEngine(engine)
        binding?.let { plugin.onAttachedToActivity(it) }
    }

    fun call(method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        messenger.invokeMethod("sing_box", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(code: String, message: String?, details: Any?) { reply = Reply(null, code, message) }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        idleUntil(15000) { reply != null }
        return reply ?: error("no reply to $method")
    }

    /**
     * Listens to "sing_box/<name>"; the events arrive in the returned list.
     */
    fun listen(name: String, arguments: Any? = null): MutableList<Any?> {
        val events = ArrayList<Any?>()
        messenger.listen("sing_box/$name", arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(code: String, message: String?, details: Any?) { events.add("error $code $message") }
            override fun endOfStream() { events.add("end") }
        })
        return events
    }

    fun waitFor(status: String) = idleUntil(15000) { VpnState.current.state.wireName == status }

    /**
     * Runs the main looper, its clock following real time, and Android's part until done or the
     * time is up; returns done().
     */
    fun idleUntil(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            android()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    // Started services run as Android would: one instance until it stops itself.
    @Suppress("DEPRECATION") // withIntent: the next command goes to the same instance
    private fun android() {
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(SingBoxVpnService::class.java, intent).create()
            service = controller.startCommand(0, ++startId)
        }
        val activity = activity ?: return
        val started = shadowOf(activity).nextStartedActivityForResult
        if (started != null && started.requestCode >= 0 && started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
            // The user consents to the VPN: from then on prepare() answers null.
            if (VpnService.prepare(app)?.filterEquals(started.intent) == true) ShadowVpnService.setPrepareResult(null)
            binding!!.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, null)
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answered) {
            answered = request
            val permissions = request.requestedPermissions
            shadowOf(app).grantPermissions(*permissions)
            binding!!.dispatchRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size))
        }
    }

    /**
     * Stops a running service, then detaches the plug-in.
     */
    fun close() {
        if (VpnState.current.state != unnamed.ServiceStatus.Stopped) {
            call("stop")
            waitFor("stopped")
        }
        idleUntil(100)
        service?.destroy()
        if (binding != null) plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
    }
}
