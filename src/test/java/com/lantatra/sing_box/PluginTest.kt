/*
 * Robolectric tests that drive SingBoxPlugin through its "sing_box" method channel using
 * PluginHost. They check the replies and the state left behind in shared preferences, the package
 * manager and started activities. Each test builds a fresh host and calls initialize before any
 * method that needs it. The host is closed afterwards, which stops a running service and detaches
 * the plug-in. Setting ShadowVpnService's prepare result decides whether VPN permission counts as
 * granted.
 */
package com.lantatra.sing_box

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.provider.Settings
import com.lantatra.sing_box.service.SingBoxTileService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import unnamed.ServiceSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class PluginTest {
    private var host = PluginHost()
    /**
     * Read relative to the working directory, so the tests must run from the directory that holds
     * example/config.json.
     */
    private val config = File("example/config.json").readText()

    @After
    fun close() = host.close()

    /**
     * Initialize with an empty options map, for tests that only need the plug-in ready.
     */
    private fun init() = host.call("initialize", emptyMap<String, Any>())

    /**
     * Returns only the error code, so null means the call succeeded.
     */
    private fun code(method: String, args: Any? = null) = host.call(method, args).code

    private fun cfg(text: String) = mapOf("config" to text)

    @Test
    fun initialize() {
        // Each listed method must fail with NOT_INITIALIZED before initialize, while
        // getPlatformVersion below works without it.
        for (m in listOf("hasVpnPermission", "storageRead", "checkConfig", "start", "getStatus", "setClashMode")) {
            assertEquals(m, "NOT_INITIALIZED", code(m))
        }
        assertEquals("Android 15", host.call("getPlatformVersion").value)
        // Initialize stores the android options, logMaxLines and debug in the shared preferences,
        // which are read back below through ServiceSettings.
        val reply = host.call("initialize", mapOf("logMaxLines" to 50, "debug" to true,
            "android" to mapOf("notificationTitle" to "T", "notificationIcon" to "ic", "showStopAction" to false)))
        assertEquals(mapOf("singBoxVersion" to "stub-1.0", "status" to "stopped",
            "workingDirectory" to File(host.app.filesDir, "sing-box").path), reply.value)
        val settings = ServiceSettings(host.app)
        val options = settings.load()
        // content was not passed, so it keeps the default "Connected", while showStopAction false
        // overrides the default true.
        assertEquals(listOf("T", "ic", false, "Connected", 50, true), listOf(options.title, options.icon,
            options.showStopAction, options.content, settings.prefs.getInt("logMaxLines", 0),
            settings.prefs.getBoolean("debug", false)))
    }

    @Test
    fun permissions() {
        init()
        assertEquals(false, host.call("hasVpnPermission").value)
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(code: String, message: String?, details: Any?) { replies.add(code) }
            override fun notImplemented() {}
        }
        // Two requests overlap. The replies arrive as INTERNAL, then true: one request fails while
        // the other completes once PluginHost answers the consent activity.
        repeat(2) { host.messenger.invokeMethod("sing_box", MethodCall("requestVpnPermission", null), result) }
        host.idleUntil(15000) { replies.size == 2 }
        assertEquals(listOf("INTERNAL", true), replies)
        assertEquals(true, host.call("hasVpnPermission").value)
        assertEquals(false, host.call("hasNotificationPermission").value)
        // PluginHost grants any permission request, so the request replies true and the check
        // after it changes to true.
        assertEquals(true, host.call("requestNotificationPermission").value)
        assertEquals(true, host.call("hasNotificationPermission").value)
        host.close()
        // A host with no activity: with prepare returning an intent, consent cannot be asked for,
        // so the request fails with NO_ACTIVITY.
        host = PluginHost(withActivity = false)
        init()
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("NO_ACTIVITY", code("requestVpnPermission"))
    }

    @Test
    fun storage() {
        init()
        assertNull(code("storageWrite", mapOf("key" to "k", "value" to "v")))
        // Closing and rebuilding the host shows that the written value outlives the plug-in
        // instance.
        host.close()
        host = PluginHost()
        init()
        assertEquals("v", host.call("storageRead", mapOf("key" to "k")).value)
        // A missing key gives INVALID_ARGUMENT for both read and write.
        assertEquals("INVALID_ARGUMENT", code("storageRead", emptyMap<String, Any>()))
        assertEquals("INVALID_ARGUMENT", code("storageWrite", mapOf("value" to "v")))
    }

    @Test
    fun checkAndFormat() {
        init()
        assertNull(code("checkConfig", cfg(config)))
        // The output is pretty-printed with a two-space indent.
        assertEquals("{\n  \"a\": 1\n}", host.call("formatConfig", cfg("{\"a\":1}")).value)
        val bad = host.call("checkConfig", cfg("{\"outbounds\":[{}]}"))
        // The error message names the path of the bad outbound in the config.
        assertEquals(listOf("INVALID_CONFIG", "outbounds[0]: missing type"), listOf(bad.code, bad.message))
        assertEquals("INVALID_CONFIG", code("formatConfig", cfg("[")))
    }

    @Test
    fun startStop() {
        init()
        // With no VPN consent yet, start fails with PERMISSION_DENIED, and the calls below need a
        // running service.
        assertEquals("PERMISSION_DENIED", code("start", cfg(config)))
        assertEquals("NOT_RUNNING", code("reload"))
        assertEquals("NOT_RUNNING", code("setClashMode", mapOf("mode" to "direct")))
        // A null prepare result counts as consent, so start can now succeed.
        ShadowVpnService.setPrepareResult(null)
        assertNull(code("start", cfg(config)))
        // start replies before the service is up; waitFor runs the looper and PluginHost's service
        // handling until the status reaches started.
        assertTrue(host.waitFor("started"))
        assertEquals(listOf(config, "started"), listOf(host.call("getLastConfig").value, host.call("getStatus").value))
        assertNotNull(host.call("getStartedAt").value)
        assertNull(code("stop"))
        assertTrue(host.waitFor("stopped"))
        // After the stop, getStartedAt is null again, in line with statusMap reporting startedAt
        // only while Started.
        assertEquals(listOf("stopped", null), listOf(host.call("getStatus").value, host.call("getStartedAt").value))
    }

    @Test
    fun serviceOptions() {
        init()
        val tile = ComponentName(host.app, SingBoxTileService::class.java)
        // Runs off, then on, so each setting is seen changing. The getBoolean default is the
        // opposite of the expected value, so a missing key fails the check.
        for ((on, state) in listOf(false to COMPONENT_ENABLED_STATE_DISABLED, true to COMPONENT_ENABLED_STATE_ENABLED)) {
            assertNull(code("setServiceOptions", mapOf("quickSettingsTile" to on, "startOnBoot" to on)))
            assertEquals(state, host.app.packageManager.getComponentEnabledSetting(tile))
            assertEquals(on, ServiceSettings(host.app).prefs.getBoolean("startOnBoot", !on))
        }
    }

    @Test
    @Config(shadows = [TileAdded::class])
    fun tileAndVpnSettings() {
        init()
        // With the TileAdded shadow the request replies "added", and the label is kept in
        // preferences under tileLabel.
        assertEquals("added", host.call("requestAddQuickSettingsTile", mapOf("label" to "L")).value)
        assertEquals("L", ServiceSettings(host.app).prefs.getString("tileLabel", null))
        assertNull(code("openVpnSettings"))
        // openVpnSettings launches the system VPN settings screen from the host's activity.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    }
}
