/*
 * Drives the plug-in from a JSON script under Robolectric and prints what comes back. main passes
 * the script path through a system property to a JUnit run of Host. Host's run parses the script
 * and subscribes to the listed streams. It then performs each step in order: method calls, state
 * waits, tile taps, broadcasts, sleeps and notification dumps. A per-stream counter lets flush
 * print only new events, after every step and after close, so output follows arrival order.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.lantatra.sing_box.PluginHost
import com.lantatra.sing_box.ShadowVpnBuilder
import com.lantatra.sing_box.TileAdded
import com.lantatra.sing_box.service.SingBoxTileService
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.VpnState

/**
 * Runs the calls file (first argument) against the plug-in under Robolectric, with PluginHost as
 * its Flutter engine and Android, printing every reply and event. It asserts nothing.
 */
object ExampleHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnit builds Host itself, so the path can reach run only through a system property.
        System.setProperty("example.calls", args[0])
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { println(it.trace) }
        // Exits with 1 when any test failed, after each failure's trace has been printed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], shadows = [ShadowVpnBuilder::class, TileAdded::class])
    class Host {
        @Test
        fun run() {
            // plain turns the JSON into maps and lists; the top level must be an object.
            val script = plain(JSONObject(File(System.getProperty("example.calls")).readText())) as Map<*, *>
            val host = PluginHost()
            val printed = HashMap<String, Int>()
            // A stream is named alone or as {name, arguments}.
            val streams = (script["listen"] as List<*>? ?: emptyList<Any>()).associate {
                // For a map entry the name is its name field and the arguments its arguments
                // field; for a bare string the name is the string and the arguments are null.
                val name = (it as? Map<*, *>)?.get("name") ?: it
                "$name" to host.listen("$name", (it as? Map<*, *>)?.get("arguments"))
            }
            // Prints the events that arrived since the last look.
            val flush = {
                for ((name, events) in streams) {
                    // Skips the events already printed: with 2 printed and 5 held, only the last 3
                    // print and the count becomes 5.
                    events.drop(printed[name] ?: 0).forEach { println("event $name: $it") }
                    printed[name] = events.size
                }
            }
            // calls is required; a step with none of the known keys does nothing but flush.
            for (step in script["calls"] as List<*>) {
                step as Map<*, *>
                when {
                    step["method"] != null -> {
                        val method = step["method"] as String
                        // plain builds objects with toMutableMap, so a configFile path can be
                        // swapped for the file's text under config before the call.
                        @Suppress("UNCHECKED_CAST")
                        val args = step["arguments"] as MutableMap<String, Any?>?
                        args?.remove("configFile")?.let { args["config"] = File(it as String).readText() }
                        val reply = host.call(method, args)
                        flush()
                        // A null code marks a success.
                        println(if (reply.code == null) "reply $method: ${reply.value}" else "error $method: ${reply.code} ${reply.message}")
                    }
                    // The condition flushes events each time it is checked, then compares the
                    // current VPN state's wire name with the wait value.
                    step["wait"] != null -> host.idleUntil(15000) { flush(); VpnState.current.state.wireName == step["wait"] }
                    step["tap"] != null -> {
                        // A fresh tile service per tap, with onStartListening run before onClick.
                        Robolectric.buildService(SingBoxTileService::class.java).create().get()
                            .run { onStartListening(); onClick() }
                        host.idleUntil(500)
                    }
                    // The boot receiver works off the main thread.
                    step["broadcast"] != null -> host.app.sendBroadcast(Intent(step["broadcast"] as String)).also { host.idleUntil(3000) }
                    step["sleep"] != null -> host.idleUntil((step["sleep"] as Number).toLong())
                    // What the notification shade shows.
                    step["shade"] != null -> shadowOf(host.app.getSystemService(NotificationManager::class.java))
                        .allNotifications.forEach { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
                }
                flush()
            }
            // Events raised while closing are printed by the last flush.
            host.close()
            flush()
            println("done")
        }

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }.toMutableMap()
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
