/*
 * Drives the VPN plugin through PluginHost calls and checks what reaches Android: the builder
 * values ShadowVpnBuilder recorded, the foreground and tray notifications, and the state and
 * message in VpnState. Before each test, init grants VPN permission and initializes with a
 * notification title and session name. In startsWithTunAndStops each kind of stop is followed by
 * another start, so the test also proves the service starts again after it.
 */
package com.lantatra.sing_box

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.lantatra.sing_box.service.SingBoxVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import unnamed.VpnState

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServiceTest {
    private val host = PluginHost()
    /**
     * Reads host.service on every access, so it follows whatever service the host holds at that
     * moment; the !! fails the test when none is held.
     */
    private val service get() = host.service!!.get()

    // A tun inbound; extra goes into it.
    private fun config(extra: String = "") = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe::1/126"],
        "mtu":1400,"auto_route":true,"dns_server":"1.1.1.1"$extra,"platform":{"http_proxy":{"enabled":true,
        "server":"127.0.0.1","server_port":8080}}}],"outbounds":[{"type":"direct","tag":"direct"}]}"""

    /**
     * The same tun config limited to one package that is not installed, which start and reload
     * must reject with a message naming include_package apps.
     */
    private val missingApp = config(""","include_package":"com.example.missing"""")

    @Before
    fun init() {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so start needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        val android = mapOf("notificationTitle" to "VPN on", "sessionName" to "Tunnel")
        assertEquals(null, host.call("initialize", mapOf("android" to android)).code)
    }

    @After
    fun close() = host.close()

    private fun start(config: String = config()) {
        assertEquals(null, host.call("start", mapOf("config" to config)).code)
    }

    /**
     * Waits for the stopped state and checks its message: null for a plain stop, the reason text
     * for one forced from outside.
     */
    private fun stopsWith(message: String?) {
        assertTrue(host.waitFor("stopped"))
        assertEquals(message, VpnState.current.message)
    }

    @Test
    fun startsWithTunAndStops() {
        start()
        assertTrue(host.waitFor("started"))
        val tun = ShadowVpnBuilder.last!!
        assertEquals(listOf("172.19.0.1/30", "fdfe::1/126"), tun.addresses)
        assertEquals(1400, tun.mtu)
        // auto_route gives a default route for each address family.
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        assertEquals("127.0.0.1:8080", "${tun.httpProxy!!.host}:${tun.httpProxy!!.port}")
        assertEquals("Tunnel", tun.session)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("VPN on", shown.extras.getString(Notification.EXTRA_TITLE))

        // Sends the service's stop action to this package only; stopping this way leaves no
        // message.
        host.app.sendBroadcast(Intent(SingBoxVpnService.stopAction(host.app)).setPackage(host.app.packageName))
        stopsWith(null)
        start()
        assertTrue(host.waitFor("started"))
        service.onRevoke()
        stopsWith("android: VPN permission revoked")
        start()
        assertTrue(host.waitFor("started"))
        service.serviceStop()
        stopsWith(null)
        // Destroyed from outside while started: the state ends stopped and a start runs again.
        start()
        assertTrue(host.waitFor("started"))
        host.service!!.destroy()
        host.service = null
        stopsWith(null)
        start()
        assertTrue(host.waitFor("started"))
    }

    @Test
    fun startAndReloadFailures() {
        start(missingApp)
        val failed = service
        assertTrue(host.waitFor("stopped"))
        assertTrue(VpnState.current.message!!.contains("include_package apps"))

        start()
        assertTrue(host.waitFor("started"))
        // The failed service's status session ends, not posting over this one's notification.
        assertTrue(host.idleUntil(10000) { failed.notification.closed })
        // Reloading a bad config while started fails the call but leaves the tunnel started, with
        // the failure copied into VpnState's message.
        val reply = host.call("reload", mapOf("config" to missingApp))
        assertEquals("START_FAILED", reply.code)
        assertTrue(reply.message!!.contains("include_package apps"))
        assertEquals("started", VpnState.current.state.wireName)
        assertEquals(reply.message, VpnState.current.message)
    }

    @Test
    fun coreNotificationReachesStreamAndTray() {
        val events = host.listen("notifications")
        start()
        assertTrue(host.waitFor("started"))
        assertEquals(null, host.call("reload").code)
        assertTrue(host.idleUntil(5000) { events.isNotEmpty() })
        assertEquals("Configuration reloaded", (events[0] as Map<*, *>)["title"])
        val tray = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // The same notification is posted to the tray under tag reload, id 1.
        assertEquals("Configuration reloaded", tray.getNotification("reload", 1).extras.getString(Notification.EXTRA_TITLE))
    }
}
