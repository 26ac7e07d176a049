package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Looper
import com.lantatra.sing_box.ShadowVpnBuilder
import com.lantatra.sing_box.SingBoxPlugin
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import unnamed.VpnState

/**
 * Runs the calls file (first argument) against the plug-in under Robolectric as its Flutter
 * engine and Android, printing every reply and event.
 */
object ExampleHost {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("example.calls", args[0])
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], shadows = [ShadowVpnBuilder::class])
    class Host {
        private val app = RuntimeEnvironment.getApplication()
        private lateinit var activity: Activity
        private lateinit var binding: ActivityPluginBinding
        private var service: ServiceController<SingBoxVpnService>? = null
        private var startId = 0
        private var answered: ShadowActivity.PermissionsRequest? = null

        @Test
        fun run() {
            val script = plain(JSONObject(File(System.getProperty("example.calls")).readText())) as Map<*, *>
            val messenger = BinaryMessenger()
            val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
            val plugin = SingBoxPlugin().apply { onAttachedToEngine(engine) }
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            binding = ActivityPluginBinding(activity)
            plugin.onAttachedToActivity(binding)
            for (name in script["listen"] as List<*>? ?: emptyList<Any>()) {
                messenger.listen("sing_box/$name", null, object : EventChannel.EventSink {
                    override fun success(event: Any?) = println("event $name: $event")
                    override fun error(code: String?, message: String?, details: Any?) =
                        println("event $name: error $code $message")
                    override fun endOfStream() = println("event $name: end")
                })
            }
            for (step in script["calls"] as List<*>) {
                step as Map<*, *>
                when {
                    step["method"] != null -> call(messenger, step["method"] as String, step["arguments"])
                    step["wait"] != null -> idleUntil(15000) { VpnState.current.state.wireName == step["wait"] }
                    step["tap"] != null -> {
                        Robolectric.buildService(SingBoxTileService::class.java).create().get()
                            .run { onStartListening(); onClick() }
                        idleUntil(500)
                    }
                    step["broadcast"] != null -> {
                        app.sendBroadcast(Intent(step["broadcast"] as String))
                        idleUntil(3000) // the receiver works off the main thread
                    }
                    step["sleep"] != null -> idleUntil((step["sleep"] as Number).toLong())
                }
            }
            plugin.onDetachedFromActivity()
            plugin.onDetachedFromEngine(engine)
            println("done")
        }

        private fun call(messenger: BinaryMessenger, method: String, arguments: Any?) {
            @Suppress("UNCHECKED_CAST")
            val args = arguments as MutableMap<String, Any?>?
            args?.remove("configFile")?.let { args["config"] = File(it as String).readText() }
            val replied = CountDownLatch(1)
            val reply = { text: String -> println(text).also { replied.countDown() } }
            messenger.invokeMethod("sing_box", MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) = reply("reply $method: $result")
                override fun error(code: String?, message: String?, details: Any?) =
                    reply("error $method: $code $message")
                override fun notImplemented() = reply("error $method: notImplemented")
            })
            idleUntil(15000) { replied.count == 0L }
        }

        // Runs the main looper, its clock following real time, and Android's part until done.
        private fun idleUntil(millis: Long, done: () -> Boolean = { false }) {
            val end = System.currentTimeMillis() + millis
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                android()
                if (done() || System.currentTimeMillis() > end) return
                Thread.sleep(10)
            }
        }

        // Runs started services as Android would (one instance until it stops itself) and grants
        // activity results and permission requests.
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
            // Permission requests come back below, and requestCode -1 asks for no result.
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started != null && started.requestCode >= 0 && started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // The user consents to the VPN: from then on prepare() answers null.
                if (VpnService.prepare(app)?.filterEquals(started.intent) == true) ShadowVpnService.setPrepareResult(null)
                binding.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, null)
            }
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                val permissions = request.requestedPermissions
                shadowOf(app).grantPermissions(*permissions)
                // A zero-filled array: every grant result is PERMISSION_GRANTED.
                binding.dispatchRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size))
            }
        }

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }.toMutableMap()
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
