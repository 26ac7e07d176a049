/*
 * Runs Task with each kind number on fakes and checks the calls it makes through the shared log
 * list, then tests a JSON codec, a fragmentation flag, app metadata reading and small seek map,
 * codec and encoder classes. Task.run is called directly on the test thread; where a task posts to
 * the main looper, the test idles it before asserting.
 */
package unnamed

import android.content.ContextWrapper
import android.content.pm.*
import android.graphics.Typeface
import android.media.*
import android.os.*
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk
import java.nio.ByteBuffer
import java.util.concurrent.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val log = mutableListOf<Any?>()

    /**
     * Operands come first and the kind last, matching Task's four-argument constructor.
     */
    private fun task(kind: Int, a: Any?, b: Any?, c: Any?) = Task(a, b, c, kind).run()

    @Test
    fun kind0() {
        val holder = CallbackHolder(object : CallbackHolder.Callback {
            override fun onResult(r: List<*>) { log.add(r) }
            override fun onError(e: Throwable) { log.add(e) }
        })
        val error = RuntimeException()
        task(0, error, holder, listOf(1))
        task(0, null, holder, listOf(2))
        // Kind 0 gives a non-null first operand to onError and otherwise passes the list to
        // onResult.
        assertEquals(listOf(error, listOf(2)), log)
    }

    @Test
    fun kind1() {
        val track = AudioTrack.Builder().setBufferSizeInBytes(4096).setAudioFormat(AudioFormat.Builder()
            .setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).build()
        val executor = Executors.newSingleThreadExecutor()
        // Static state shared with the releaser: after this one release, the executor must be shut
        // down and the field cleared.
        AudioTrackReleaser.pendingReleaseCount = 1
        AudioTrackReleaser.releaseExecutor = executor
        val main = Looper.getMainLooper()
        task(1, track, Handler(main), ReleaseListener { log.add("released") })
        // The listener is posted to the main handler and only runs when the looper is idled.
        shadowOf(main).idle()
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, "released", true, null),
            listOf(track.state, log.single(), executor.isShutdown, AudioTrackReleaser.releaseExecutor))
    }

    @Test
    fun kinds3And4() {
        val source = object : RequestSource {}
        val executor = object : RequestExecutor {
            override fun execute(r: Request, s: ResultSink) { log.add(r.source to s) }
            override fun executeDeferred(r: Request, s: CompletionSink) { log.add(r.source to s) }
        }
        val now = object : ResultSink {}
        val later = object : CompletionSink {}
        Task(executor, null, source, now, 3).run()
        Task(executor, null, source, later, 4).run()
        // Both fakes log the same pair, so this checks that kind 3 and kind 4 each reach the
        // executor with their own sink.
        assertEquals(listOf(source to now, source to later), log)
    }

    @Test
    fun kind5() {
        fun session(id: String, name: String?) = object : Session {
            override fun getId() = id
            override fun getListener() = name?.let { SessionListener { e -> log.add(it to e) } }
        }
        val event = object : SessionEvent {}
        val sessions = arrayListOf(session("b", "B1"), session("b", "B2"), session("c", null))
        for (id in listOf("b", "c", "z")) task(5, sessions, event, id)
        // Only B1: id b matches two sessions but only the first is notified, c's session has no
        // listener and z matches none.
        assertEquals(listOf("B1" to event), log)
    }

    @Test
    fun kinds6To9() {
        task(6, DeviceController(), Runnable { log.add("open") }, Runnable { log.add("closed") })
        task(9, SessionController().apply { open = true }, Runnable { log.add("open") }, Runnable { })
        val completer = object : Completer {
            override fun set(v: Any?) { log.add("set") }
            override fun setException(e: Throwable) { log.add(e.message) }
        }
        val payload = object : Payload {}
        Task(DeviceController().apply { worker = Payload.Worker { log.add(it) } }, payload, completer).run()
        Task(SessionController().apply { worker = Payload.Worker { error("bad") } }, payload, completer).run()
        // Kind 6 on a new DeviceController runs the third operand and kind 9 on an open
        // SessionController the second; the two-argument Task hands the payload to the worker,
        // then calls set, or setException with the worker's error.
        assertEquals(listOf("closed", "open", payload, "set", "bad"), log)
    }

    @Test
    fun kind10() {
        val executor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        task(10, FontRequestConfig(context), object : LoaderCallback {
            override fun onLoaded(t: Typeface) { log.add(t) }
            override fun onFailed(e: Throwable) { log.add(e) }
        }, executor)
        // With the test app's font config the load fails, onFailed gets a RuntimeException and the
        // executor is shut down.
        assertTrue(log.single() is RuntimeException && executor.isShutdown)
    }

    @Test
    fun kind11() {
        val player = PlayerImpl()
        val identity = PlayerIdentity()
        task(11, context, player, identity)
        val session = (player.analytics.listeners.single() as PlaybackMetricsListener).playbackSession
        assertEquals(session.sessionId, identity.sessionHolder.value)
        // A second run with the same player and identity throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { task(11, context, player, identity) }
    }

    @Test
    fun kind12() {
        val (a, b) = listOf(object : PeriodKey {}, object : PeriodKey {})
        val player = PlayerImpl().apply { period = b }
        val handler = PlayerEventHandler(player.analytics)
        task(12, handler, QueueSource { ItemList().apply { add(a); add(b) } }, b)
        task(12, handler, QueueSource { ItemList() }, a)
        val t = player.analytics.queueTracker
        // After the second run with an empty queue and a, the tracker's queue is empty, reading is
        // a, and playing, current and timeline all stay b.
        assertEquals(listOf(0, a, b, b, b),
            listOf(t.queue.size, t.readingPeriod, t.playingPeriod, t.currentPeriod, t.timeline.period))
    }

    @Test
    fun kind14() {
        val snapshot = object : StateSnapshot {}
        val states = object : StateContainer() {
            override fun refresh() { log.add("refresh") }
        }.apply { registry = StateRegistry() }
        val owner = StateOwner().apply { holder.state = NamedState().apply { container = states } }
        task(14, owner, "n", object : StateSource {
            override fun snapshot() = snapshot
            override fun key() = 7
        })
        val stored = listOf((owner.holder.state as NamedState).name, states.registry.store.entries[7], states.dirty)
        // Kind 14 sets the name, stores the snapshot under the source's key 7, marks the container
        // dirty and calls refresh once.
        assertEquals(listOf("n", snapshot, true, "refresh"), stored + log)
    }

    @Test
    fun defaultKind() {
        val sink = object : OutputSink {}
        val entry = mapOf("k" to "v").entries.single()
        task(99, EntryWriter { s, e -> log.add(s to e) }, sink, entry)
        // An unmatched kind such as 99 hands the sink and entry to the writer.
        assertEquals(listOf(sink to entry), log)
    }

    @Test
    fun jsonCodec() {
        val codec = JsonMessageCodec.INSTANCE
        // Lists and arrays both encode as JSON arrays; an object decodes to JSONObject and a
        // string back to a String.
        val map = codec.decode(codec.encode(mapOf("a" to listOf(1, "x"), "b" to arrayOf(true)))) as JSONObject
        assertEquals("""{"a":[1,"x"],"b":[true]}""", map.toString())
        assertEquals("hi", codec.decode(codec.encode("hi")))
        // Trailing content and malformed JSON are both rejected with IllegalArgumentException.
        for (bad in listOf("1 2", "{bad")) {
            assertThrows(IllegalArgumentException::class.java) { codec.decode(ByteBuffer.wrap(bad.toByteArray())) }
        }
    }

    @Test
    fun fragmentationFlag() {
        assertEquals("IncorrectFragmentation{expected=false}", IncorrectFragmentationFlag.FRAGMENTED.toString())
        fun parse(bits: Int) = IncorrectFragmentationFlag(object : ReaderInput {},
            SampleHeader(6, ByteBuffer.wrap(byteArrayOf(bits.toByte())))).fragmented
        assertThrows(ParseException::class.java) { parse(0x50) }
        val noQuirk = IncorrectFragmentationFlag().fragmented
        // The quirk table is static, so it is cleared again right after to keep other tests
        // unaffected.
        DeviceQuirks.quirks[SurfaceOrderQuirk::class.java] = SurfaceOrderQuirk()
        val quirk = IncorrectFragmentationFlag().fragmented
        DeviceQuirks.quirks.clear()
        // Header bits 0x80 read as not fragmented and 0x60 as fragmented, 0x50 throws; without a
        // header, the flag follows whether SurfaceOrderQuirk is present.
        assertEquals(listOf(false, true, false, true), listOf(parse(0x80), parse(0x60), noQuirk, quirk))
        val thread = HandlerThread("t").apply { start() }
        val attached = mutableListOf<Any>()
        val flag = IncorrectFragmentationFlag(context, thread.looper, LooperHandler { l, _ -> attached.add(l) })
        // The handler is called with the given looper and then the main looper, and this
        // constructor sets kind 4.
        assertEquals(listOf(thread.looper, Looper.getMainLooper(), 4), attached + flag.kind)
        thread.quit()
    }

    @Test
    fun readMetadata() {
        val app = ApplicationInfo().apply {
            packageName = "test.meta"
            metaData = Bundle().apply {
                putString(MetadataKeys.PRIMARY_FALLBACK.key, "p")
                putString(MetadataKeys.SECONDARY.key, "s")
            }
        }
        val info = PackageInfo().apply { packageName = "test.meta"; applicationInfo = app }
        shadowOf(context.packageManager).installPackage(info)
        fun named(name: String) = object : ContextWrapper(context) {
            override fun getPackageName() = name
        }
        val config = AppMetadataReader.readMetadata(named("test.meta"))!!
        // primary is read from the PRIMARY_FALLBACK key; a package that is not installed gives
        // null.
        assertEquals("p" to "s", config.primary to config.secondary)
        assertNull(AppMetadataReader.readMetadata(named("test.missing")))
    }

    @Test
    fun seekMapCodecEncoder() {
        val map = UnseekableSeekMap(5_000)
        // Duration unknown as -1, position 0 for any time, status Int.MIN_VALUE + 1.
        assertEquals(listOf(-1L, 0L, Int.MIN_VALUE + 1), listOf(map.getDurationUs(), map.getPositionUs(9), map.status))
        val inner = object : Codec {}
        // delegate gives the innermost codec through nested wrappers.
        assertSame(inner, DelegatingCodec(DelegatingCodec(inner, null), null).delegate)
        assertThrows(UnsupportedOperationException::class.java) { ThrowingEncoder.INSTANCE.encode("x", null) }
    }
}
