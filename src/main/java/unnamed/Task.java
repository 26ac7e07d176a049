/*
 * A Runnable that holds an int kind and up to three objects; run casts the objects back and does
 * the job its kind selects. Most constructors fix the kind, but two take it as an argument. Any
 * kind outside 0 to 15 falls to the default branch, which writes a map entry through an
 * EntryWriter. Jobs include starting STUN and network quality tests and sending their failures to
 * a sink, updating state and playback trackers, loading a font, sending session events, running
 * requests, deciding whether to start the VPN service after a broadcast, releasing an audio track
 * and handing a result or error to a callback.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.net.VpnService;
import android.os.Handler;
import android.util.Log;

import com.lantatra.sing_box.plugin.NetworkQualityStreamTestHandler;
import com.lantatra.sing_box.plugin.StunStreamTestHandler;
import com.lantatra.sing_box.service.BootReceiver;
import com.lantatra.sing_box.service.SingBoxVpnService;

import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.STUNTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.Unit;

public final class Task
        implements Runnable {

    /**
     * Kind 8: the controller's worker applies the payload and the completer receives the outcome.
     */
    public Task(SessionController controller, Payload payload, Completer completer) {
        this.kind = 8;
        this.first = controller;
        this.second = payload;
        this.third = completer;
    }

    /**
     * Kind 7 does the same job as kind 8, but for a DeviceController.
     */
    public Task(DeviceController controller, Payload payload, Completer completer) {
        this.kind = 7;
        this.first = controller;
        this.second = payload;
        this.third = completer;
    }

    /**
     * The request argument is not stored; run rebuilds a request from the source with Request.of.
     * Run casts sink to CompletionSink for kind 4 and to ResultSink for kind 3.
     */
    public Task(RequestExecutor executor, Request request, RequestSource source, Object sink, int kind) {
        this.kind = kind;
        this.first = executor;
        this.second = source;
        this.third = sink;
    }

    /**
     * The caller must pass objects of the types the chosen case casts to; otherwise run throws
     * ClassCastException.
     */
    public Task(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 2; bootReceiver is not stored. Run finishes the pending result, which completes the
     * broadcast after the work is done.
     */
    public Task(Context context, String action, BootReceiver bootReceiver, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 2;
        this.first = context;
        this.second = action;
        this.third = pendingResult;
    }

    @Override
    public final void run() {
        // Each case casts first, second and third back to the types that its constructor or caller
        // stored.
        switch (this.kind) {
            default: {
                ((EntryWriter) this.first).write((OutputSink) this.second, (Map.Entry) this.third);
                return;
            }
            case 15: {
                StunTestSink sink = (StunTestSink) this.first;
                STUNTest stunTest = (STUNTest) this.second;
                Map arguments = (Map) this.third;
                Object result;
                try {
                    // The server argument is used only when it is a String. A non-blank string is
                    // used as given; null, a non-string or blank text falls back to the built-in
                    // default STUN address.
                    Object serverValue = arguments.get("server");
                    String server;
                    if (serverValue instanceof String) {
                        server = (String) serverValue;
                    } else {
                        server = null;
                    }
                    String address = null;
                    if (server != null) {
                        if (!TextUtil.isBlank(server)) {
                            address = server;
                        }
                        if (address == null) {
                            address = "stun.voipgate.com:3478";
                        }
                    } else {
                        address = "stun.voipgate.com:3478";
                    }
                    // Any throwable from starting the test is caught into a Result. Only a failure
                    // reaches the sink, as an error payload; success sends nothing from here.
                    stunTest.start(address, new StunStreamTestHandler(sink));
                    result = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    result = Registry.failure(e);
                }
                Throwable error = Result.exceptionOrNull_impl(result);
                if (error != null) {
                    sink.sendError(ErrorPayloads.from(error));
                }
                return;
            }
            case 14: {
                StateOwner owner = (StateOwner) this.first;
                String name = (String) this.second;
                StateSource source = (StateSource) this.third;
                NamedState state = (NamedState) owner.holder.state;
                StateContainer container = state.container;
                // The state takes the new name before the snapshot is stored.
                state.name = name;
                StateSnapshot snapshot = source.snapshot();
                // A null snapshot stores nothing and leaves the dirty flag alone, but refresh runs
                // either way.
                if (snapshot != null) {
                    StateRegistry registry = container.registry;
                    int key = source.key();
                    registry.store.entries.put(key, snapshot);
                    container.dirty = true;
                }
                container.refresh();
                return;
            }
            case 13: {
                QualityTestSink sink = (QualityTestSink) this.first;
                NetworkQualityTest networkQualityTest = (NetworkQualityTest) this.second;
                Map arguments = (Map) this.third;
                Object result;
                try {
                    // The config URL gets the same handling as the STUN server: a String that is
                    // not blank, or else the built-in default URL.
                    Object configUrlValue = arguments.get("configUrl");
                    String configUrl;
                    if (configUrlValue instanceof String) {
                        configUrl = (String) configUrlValue;
                    } else {
                        configUrl = null;
                    }
                    if (configUrl != null) {
                        if (TextUtil.isBlank(configUrl)) {
                            configUrl = null;
                        }
                        if (configUrl == null) {
                            configUrl = "https://mensura.cdn-apple.com/api/v1/gm/config";
                        }
                    } else {
                        configUrl = "https://mensura.cdn-apple.com/api/v1/gm/config";
                    }
                    Object serialValue = arguments.get("serial");
                    Boolean serialFlag;
                    if (serialValue instanceof Boolean) {
                        serialFlag = (Boolean) serialValue;
                    } else {
                        serialFlag = null;
                    }
                    // Serial and http3 are true only when the argument is an actual Boolean true;
                    // a missing value or the string "true" counts as false.
                    boolean serial = serialFlag != null ? serialFlag.booleanValue() : false;
                    int duration = QualityTestSink.readDuration(arguments);
                    Object http3Value = arguments.get("http3");
                    Boolean http3Flag = null;
                    if (http3Value instanceof Boolean) {
                        http3Flag = (Boolean) http3Value;
                    }
                    networkQualityTest.start(configUrl, serial, duration,
                            http3Flag != null ? http3Flag.booleanValue() : false,
                            new NetworkQualityStreamTestHandler(sink));
                    result = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    result = Registry.failure(e);
                }
                Throwable error = Result.exceptionOrNull_impl(result);
                if (error != null) {
                    sink.sendError(ErrorPayloads.from(error));
                }
                return;
            }
            case 12: {
                PlayerEventHandler handler = (PlayerEventHandler) this.first;
                QueueSource source = (QueueSource) this.second;
                PeriodKey period = (PeriodKey) this.third;
                PlaybackAnalytics analytics = handler.analytics;
                ItemList items = source.getItems();
                QueueTracker tracker = analytics.queueTracker;
                PlayerApi playerApi = analytics.player;
                // The tracker's queue is replaced with a copy of the items. The reading and
                // playing periods change only when the list is non-empty, so an empty list leaves
                // the old periods in place.
                tracker.queue = ImmutableItems.copyOf(items);
                if (!items.isEmpty()) {
                    tracker.readingPeriod = (PeriodKey) items.get(0);
                    tracker.playingPeriod = period;
                }
                // The current period is worked out only if it is not already set; the tracker is
                // then updated from the player's snapshot.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = QueueTracker.resolveCurrent(playerApi, tracker.queue,
                            tracker.readingPeriod, tracker.timeline);
                }
                tracker.update(((PlayerImpl) playerApi).snapshot());
                return;
            }
            case 11: {
                Context context = (Context) this.first;
                PlayerImpl player = (PlayerImpl) this.second;
                PlayerIdentity identity = (PlayerIdentity) this.third;
                PlaybackMetricsListener listener = null;
                // getSystemService returns null where the media metrics service does not exist, so
                // the listener stays null and a warning is logged.
                MediaMetricsManager manager = (MediaMetricsManager) context.getSystemService(Context.MEDIA_METRICS_SERVICE);
                if (manager != null) {
                    listener = new PlaybackMetricsListener(context, manager.createPlaybackSession());
                }
                if (listener == null) {
                    PlayerLog.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    PlaybackAnalytics analytics = player.analytics;
                    analytics.listeners.add(listener);
                    LogSessionId sessionId = listener.playbackSession.getSessionId();
                    // The session id is installed under the identity's lock. checkState requires
                    // that no id has been set yet, so a second install on the same identity fails.
                    synchronized (identity) {
                        SessionIdHolder holder = identity.sessionHolder;
                        LogSessionId current = holder.value;
                        Checks.checkState(SessionIdCompat.isNone(current));
                        holder.value = sessionId;
                    }
                }
                return;
            }
            case 10: {
                FontRequestConfig config = (FontRequestConfig) this.first;
                LoaderCallback callback = (LoaderCallback) this.second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                try {
                    FontConfig fontConfig = FontProviders.create(config.context);
                    // A missing font provider becomes an exception and is handled by the same
                    // catch below.
                    if (fontConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontLoader loader = fontConfig.loader;
                    // The executor is handed to the loader under its lock before load starts. The
                    // catch notifies the callback and shuts the executor down; on success the
                    // executor is kept by the LoadCallback.
                    synchronized (loader.lock) {
                        loader.executor = executor;
                    }
                    fontConfig.loader.load(new LoadCallback(callback, executor));
                } catch (Throwable e) {
                    callback.onFailed(e);
                    executor.shutdown();
                }
                return;
            }
            case 9: {
                SessionController controller = (SessionController) this.first;
                Runnable whenOpen = (Runnable) this.second;
                Runnable otherwise = (Runnable) this.third;
                // Exactly one of the two runnables runs, chosen by whether the controller is open
                // at the moment run executes.
                if (controller.open) {
                    whenOpen.run();
                } else {
                    otherwise.run();
                }
                return;
            }
            case 8: {
                SessionController controller = (SessionController) this.first;
                Payload payload = (Payload) this.second;
                Completer completer = (Completer) this.third;
                try {
                    // Only RuntimeException is caught and passed to the completer; an Error
                    // propagates and leaves the completer unset.
                    controller.worker.apply(payload);
                    completer.set(null);
                } catch (RuntimeException e) {
                    completer.setException(e);
                }
                return;
            }
            case 7: {
                DeviceController controller = (DeviceController) this.first;
                Payload payload = (Payload) this.second;
                Completer completer = (Completer) this.third;
                try {
                    controller.worker.apply(payload);
                    completer.set(null);
                } catch (RuntimeException e) {
                    completer.setException(e);
                }
                return;
            }
            case 6: {
                DeviceController controller = (DeviceController) this.first;
                Runnable whenOpen = (Runnable) this.second;
                Runnable otherwise = (Runnable) this.third;
                // Kind 6 makes the same open-or-not choice as kind 9, for a DeviceController.
                if (controller.open) {
                    whenOpen.run();
                } else {
                    otherwise.run();
                }
                return;
            }
            case 5: {
                ArrayList sessions = (ArrayList) this.first;
                SessionEvent event = (SessionEvent) this.second;
                String id = (String) this.third;
                try {
                    Object match = null;
                    int size = sessions.size();
                    int index = 0;
                    // Linear search for the first session whose id equals the given id; later
                    // duplicates are never reached.
                    while (index < size) {
                        Object candidate = sessions.get(index);
                        index++;
                        if (Equality.areEqual(((Session) candidate).getId(), id)) {
                            match = candidate;
                            break;
                        }
                    }
                    Session session = (Session) match;
                    // If no session matches or the session has no listener, the event is dropped.
                    if (session != null) {
                        SessionListener listener = session.getListener();
                        if (listener != null) {
                            listener.deliver(event);
                            return;
                        }
                    }
                    return;
                } catch (IllegalArgumentException e) {
                    // ignored
                }
                return;
            }
            case 4: {
                RequestExecutor executor = (RequestExecutor) this.first;
                RequestSource source = (RequestSource) this.second;
                CompletionSink sink = (CompletionSink) this.third;
                // Kind 4 runs the request through executeDeferred with a completion sink. Kind 3
                // below uses execute with a result sink.
                executor.executeDeferred(Request.of(source), sink);
                return;
            }
            case 3: {
                RequestExecutor executor = (RequestExecutor) this.first;
                RequestSource source = (RequestSource) this.second;
                ResultSink sink = (ResultSink) this.third;
                executor.execute(Request.of(source), sink);
                return;
            }
            case 2: {
                Context context = (Context) this.first;
                String action = (String) this.second;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.third;
                try {
                    // The startup flags come from the service's private preferences.
                    SharedPreferences preferences = context.getApplicationContext()
                            .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
                    boolean shouldStart = false;
                    // After BOOT_COMPLETED only startOnBoot matters. For any other action both
                    // startOnBoot and wasRunning must be true: startOnBoot true with wasRunning
                    // false means no start.
                    if (Equality.areEqual(action, Intent.ACTION_BOOT_COMPLETED)) {
                        shouldStart = preferences.getBoolean("startOnBoot", false);
                    } else if (preferences.getBoolean("startOnBoot", false)
                            && preferences.getBoolean("wasRunning", false)) {
                        shouldStart = true;
                    }
                    if (shouldStart) {
                        // A start is attempted only when the service is stopped, a last config
                        // exists and VpnService.prepare returns null, which means VPN permission
                        // is already granted.
                        if (VpnState.current.state == ServiceStatus.Stopped) {
                            if (ConfigStore.loadLastConfig(context) == null) {
                                Log.i("sing_box", "boot start skipped: no last config");
                            } else if (VpnService.prepare(context) != null) {
                                Log.i("sing_box", "boot start skipped: VPN permission not granted");
                            } else {
                                Object result;
                                try {
                                    SingBoxVpnService.start(context);
                                    result = Result.constructor_impl(Unit.INSTANCE);
                                } catch (Throwable e) {
                                    // A failure to start is logged and not rethrown, so the
                                    // broadcast still completes normally.
                                    result = Result.constructor_impl(new Result.Failure(e));
                                }
                                Throwable error = Result.exceptionOrNull_impl(result);
                                if (error != null) {
                                    Log.w("sing_box", "boot start failed", error);
                                }
                            }
                        }
                    }
                } finally {
                    // finish runs on every path, including exceptions, so the pending broadcast is
                    // always released.
                    pendingResult.finish();
                }
                return;
            }
            case 1: {
                AudioTrack track = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                ReleaseListener listener = (ReleaseListener) this.third;
                try {
                    // Flush and release happen first; the finally block runs even if either of
                    // them throws.
                    track.flush();
                    track.release();
                } finally {
                    // The listener is notified only while the handler's looper thread is still
                    // alive.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new SimpleTask(listener));
                    }
                    synchronized (AudioTrackReleaser.releaseLock) {
                        // The pending count is shared by all releases and is changed under the
                        // lock. The release that brings it to zero shuts down the shared executor
                        // and clears it: with two pending releases, the second one does this.
                        if (--AudioTrackReleaser.pendingReleaseCount == 0) {
                            ExecutorService executor = AudioTrackReleaser.releaseExecutor;
                            executor.shutdown();
                            AudioTrackReleaser.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 0: {
                Throwable error = (Throwable) this.first;
                CallbackHolder holder = (CallbackHolder) this.second;
                List results = (List) this.third;
                // A non-null error takes precedence; the results are delivered only when error is
                // null.
                if (error != null) {
                    holder.callback.onError(error);
                } else {
                    holder.callback.onResult(results);
                }
                return;
            }
        }
    }

    /**
     * Selects which case run executes.
     */
    public final int kind;
    /**
     * The three slots hold different types depending on kind; each case casts them back.
     */
    public final Object first;
    public final Object second;
    public final Object third;
}
