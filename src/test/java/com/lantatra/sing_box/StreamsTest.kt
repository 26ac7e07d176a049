/*
 * Exercises the plugin's event streams: host.listen subscribes to a stream and returns a list that
 * fills with its events, host.call invokes methods, and cancel ends a stream by its sing_box/
 * channel. commandStreams checks each command stream over a tun with a selector of direct and
 * socks outbounds, stun and networkQuality use a local UDP responder and HTTP server, and defaults
 * runs Task directly to see which server and URL fake tests receive.
 */
package com.lantatra.sing_box

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.libbox.*
import java.net.*
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import unnamed.*

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@Suppress("UNCHECKED_CAST")
class StreamsTest {
    private val host = PluginHost()
    private val lo = InetAddress.getByName("127.0.0.1")

    @After
    fun close() = host.close()

    // Idles the host up to 20 seconds until done holds, failing the test otherwise.
    private fun until(done: () -> Boolean) = assertTrue(host.idleUntil(20000, done))
    // Fails on any reply message, with the reply code as the assertion text.
    private fun ok(method: String, args: Any? = null) = host.call(method, args).let { assertNull(it.message, it.code) }
    private fun List<Any?>.has(type: String) = any { (it as Map<*, *>)["type"] == type }
    // Streams such as outbounds and groups send the whole list each time, so the last event is the
    // current one.
    private fun List<Any?>.maps() = last() as List<Map<String, Any?>>
    private fun cancel(name: String) = host.messenger.cancel("sing_box/$name", null)

    @Test
    fun commandStreams() {
        ShadowVpnService.setPrepareResult(null)
        ok("initialize", mapOf<String, Any>())
        val socket = ServerSocket(0, 50, lo)
        val config = """{"inbounds":[{"type":"tun","tag":"tun","address":"172.19.0.1/30"}],"outbounds":[{"type":"direct","tag":"direct"},
            {"type":"socks","tag":"proxy","server":"127.0.0.1","server_port":${socket.localPort}},{"type":"selector","tag":"select","outbounds":["direct","proxy"]}]}"""
        val status = host.listen("status")
        // Order matters below: take(6) waits on every stream but notifications, and after the
        // restart drop(1).take(5) skips the cancelled stats stream as well.
        val s = listOf("stats", "logs", "groups", "outbounds", "clash_mode", "connections", "notifications").associateWith { host.listen(it) }
        ok("start", mapOf("config" to config))
        host.waitFor("started")
        until { s.values.take(6).all { it.isNotEmpty() } }
        assertTrue((s["stats"]!!.last() as Map<*, *>)["memory"] as Long > 0)
        assertEquals(listOf("direct", "proxy", "select"), s["outbounds"]!!.maps().map { it["tag"] })
        assertEquals(emptyList<Any>(), s["connections"]!!.last())
        assertEquals("INTERNAL", host.call("closeConnection", mapOf("id" to "x")).code)
        val logs = s["logs"]!!
        assertTrue((logs.last() as List<*>).isNotEmpty())
        ok("clearLogs")
        until { logs.last() == emptyList<Any>() }
        val groups = s["groups"]!!
        fun group() = groups.maps()[0]
        ok("selectOutbound", mapOf("groupTag" to "select", "outboundTag" to "proxy"))
        until { group()["selected"] == "proxy" }
        ok("urlTest", mapOf("tag" to "select"))
        // Items follow the group's outbound order, so index 1 is proxy, whose measured delay must
        // become positive.
        until { ((group()["items"] as List<Map<*, *>>)[1]["urlTestDelay"] as Int) > 0 }
        ok("setGroupExpand", mapOf("groupTag" to "select", "expand" to true))
        until { group()["isExpand"] == true }
        val mode = s["clash_mode"]!!
        assertEquals(mapOf("modes" to listOf("Rule", "Global", "Direct"), "current" to "Rule"), mode.last())
        ok("setClashMode", mapOf("mode" to "Global"))
        until { (mode.last() as Map<*, *>)["current"] == "Global" }
        ok("reload")
        until { s["notifications"]!!.any { (it as Map<*, *>)["identifier"] == "reload" } }
        cancel("stats")
        // After cancelling, 100 ms lets events already sent arrive; the count must then hold for
        // 2.5 seconds.
        host.idleUntil(100)
        val n = s["stats"]!!.size
        host.idleUntil(2500)
        assertEquals(n, s["stats"]!!.size)
        ok("stop")
        host.waitFor("stopped")
        // Clears the command streams for the restart; status is kept, so it holds the whole
        // history checked below.
        s.values.forEach { it.clear() }
        ok("start", mapOf("config" to config))
        host.waitFor("started")
        until { s.values.drop(1).take(5).all { it.isNotEmpty() } }
        // The Global mode set earlier does not survive a restart.
        assertEquals("Rule", (mode.last() as Map<*, *>)["current"])
        val states = status.map { it as Map<*, *> }
        // The first stopped is the state when listening began; then one full start, stop and
        // second start.
        assertEquals(listOf("stopped", "starting", "started", "stopping", "stopped", "starting", "started"), states.map { it["status"] })
        assertTrue(states[2]["startedAt"] as Long > 0)
        cancel("status")
        ok("stop")
        host.waitFor("stopped")
        // Still 7: once status is cancelled, the final stop adds no events.
        assertEquals(7, status.size)
        socket.close()
    }

    @Test
    fun stun() {
        val udp = DatagramSocket(0, lo)
        val seen = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val p = DatagramPacket(ByteArray(99), 99).also(udp::receive)
                    // Builds a 32-byte STUN binding success: a 20-byte header echoing the
                    // request's cookie and transaction id, then a 12-byte IPv4 XOR-MAPPED-ADDRESS
                    // whose port and address are XORed with the magic cookie.
                    val r = ByteBuffer.allocate(32).putShort(0x0101).putShort(12).put(p.data, 4, 16).putShort(0x20).putShort(8)
                        .putShort(1).putShort((p.port xor 0x2112).toShort()).putInt(ByteBuffer.wrap(p.address.address).int xor 0x2112A442)
                    seen.add("${p.address.hostAddress}:${p.port}")
                    udp.send(DatagramPacket(r.array(), 32, p.socketAddress))
                }
            }
        }
        val good = host.listen("stun", mapOf("server" to "127.0.0.1:${udp.localPort}"))
        until { good.isNotEmpty() }
        assertEquals(seen.poll(), (good[0] as Map<*, *>)["address"])
        assertTrue(good.has("result"))
        cancel("stun")
        val bad = host.listen("stun", mapOf("server" to "nohost"))
        until { bad.has("error") }
        cancel("stun")
        val silent = DatagramSocket(0, lo)
        // The silent socket never replies and the stream is cancelled at once, so no result, error
        // or other event may arrive in the next 4 seconds.
        val gone = host.listen("stun", mapOf("server" to "127.0.0.1:${silent.localPort}"))
        cancel("stun")
        host.idleUntil(4000)
        assertEquals(emptyList<Any>(), gone)
        udp.close()
        silent.close()
    }

    private fun HttpExchange.reply(body: ByteArray) = runCatching { sendResponseHeaders(200, body.size.toLong()); responseBody.use { it.write(body) } }

    @Test
    fun networkQuality() {
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        http.createContext("/config") { it.reply("""{"urls":{"large_https_download_url":"$base/large","https_upload_url":"$base/up"}}""".toByteArray()) }
        // 1 shl 22 bytes, 4 MiB of zeros, for the download phase.
        http.createContext("/large") { it.reply(ByteArray(1 shl 22)) }
        http.createContext("/up") { it.requestBody.readAllBytes(); it.reply(ByteArray(1)) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        val events = host.listen("network_quality", mapOf("configUrl" to "$base/config", "duration" to 1))
        until { events.has("result") }
        assertTrue(events.has("progress"))
        cancel("network_quality")
        // No context serves /none, so HttpServer answers 404 and the test must report an error.
        val bad = host.listen("network_quality", mapOf("configUrl" to "$base/none"))
        until { bad.has("error") }
        http.stop(0)
    }

    @Test
    fun defaults() {
        val seen = ArrayList<String>()
        val stun = object : STUNTest() {
            override fun start(address: String, handler: STUNTestHandler) { seen.add(address) }
        }
        val quality = object : NetworkQualityTest() {
            override fun start(url: String, serial: Boolean, seconds: Int, http3: Boolean, handler: NetworkQualityTestHandler) { seen.add(url) }
        }
        val local = "127.0.0.1:1"
        // Missing, blank and given values: missing and blank must fall back to the defaults, a
        // given value passes through.
        for (args in listOf(mapOf(), mapOf("server" to "  ", "configUrl" to "  "), mapOf("server" to local, "configUrl" to local))) {
            Task(StunTestSink(null), stun, args, 15).run()
            Task(QualityTestSink(null), quality, args, 13).run()
        }
        val stunDefault = "stun.voipgate.com:3478"
        val urlDefault = "https://mensura.cdn-apple.com/api/v1/gm/config"
        assertEquals(listOf(stunDefault, urlDefault, stunDefault, urlDefault, local, local), seen)
    }
}
