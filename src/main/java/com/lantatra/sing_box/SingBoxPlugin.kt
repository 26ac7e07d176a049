/*
 * Bridges a Flutter app to the sing-box VPN service on Android. Calls on the "sing_box" method
 * channel are dispatched to handlers that either answer at once or run in the plugin's coroutine
 * scope and answer when done. Streams are served on "sing_box/<name>" event channels, and most of
 * their handlers share that scope. Until initialize succeeds, only getPlatformVersion and
 * initialize are accepted. Start, stop and reload coordinate through the shared VpnState status,
 * its lock and its listeners, and through SingBoxVpnService.instance. Permission requests park
 * their Result until an activity callback, or a full activity detach, completes it.
 */
package com.lantatra.sing_box

import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.Libbox
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ClashModeStreamHandler
import unnamed.ConnectionsStreamHandler
import unnamed.GroupsStreamHandler
import unnamed.LogsStreamHandler
import unnamed.NetworkQualityStreamHandler
import unnamed.NotificationOptions
import unnamed.NotificationsStreamHandler
import unnamed.OutboundsStreamHandler
import unnamed.PlatformError
import unnamed.ServiceState
import unnamed.ServiceStatus
import unnamed.ServiceSettings
import unnamed.StatsStreamHandler
import unnamed.StatusStreamHandler
import unnamed.StunStreamHandler
import unnamed.applyNotificationOptions
import unnamed.AppInfo
import unnamed.errorMessage
import unnamed.loadLastConfig
import unnamed.CoreSetup
import unnamed.saveLastConfig
import unnamed.VpnState
import unnamed.storageRead
import unnamed.storageWrite
import unnamed.stringOption
import unnamed.withCommandClient

@Suppress("DEPRECATION")
class SingBoxPlugin : FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * The request codes are how this plugin recognises its own replies in the activity callbacks,
     * which other plugins' requests also pass through.
     */
    private companion object {
        const val TAG = "sing_box"
        const val REQUEST_VPN = 23297
        const val REQUEST_NOTIFICATIONS = 23298
    }

    /**
     * Set to the application context in onAttachedToEngine. Because it is lateinit, any use before
     * attachment throws.
     */
    lateinit var context: Context

    private lateinit var channel: MethodChannel
    /**
     * Kept so that onDetachedFromEngine can remove every stream handler it registered.
     */
    private val eventChannels = ArrayList<EventChannel>()
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, including those of the
     * stream handlers. Main.immediate delivers results on the main thread and skips a dispatch
     * when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Each field holds at most one pending request. It is completed by the matching activity
     * callback or by onDetachedFromActivity.
     */
    private var vpnPermissionResult: MethodChannel.Result? = null
    private var notificationPermissionResult: MethodChannel.Result? = null
    /**
     * Gates onMethodCall. It becomes true only at the end of a successful initialize.
     */
    private var initialized = false

    /**
     * Null whenever no activity is attached, so permission and tile requests must handle its
     * absence.
     */
    private val activity: Activity?
        get() = activityBinding?.activity

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        val messenger = binding.binaryMessenger
        channel = MethodChannel(messenger, "sing_box")
        channel.setMethodCallHandler(this)

        // A LinkedHashMap registers the channels in the listed order. Each key becomes the suffix
        // of a channel name, for example "stats" becomes "sing_box/stats".
        val eventStreams: LinkedHashMap<String, EventChannel.StreamHandler> = linkedMapOf(
            "status" to StatusStreamHandler(),
            "stats" to StatsStreamHandler(scope),
            "logs" to LogsStreamHandler(scope),
            "groups" to GroupsStreamHandler(scope),
            "outbounds" to OutboundsStreamHandler(scope),
            "clash_mode" to ClashModeStreamHandler(scope),
            "connections" to ConnectionsStreamHandler(scope),
            "notifications" to NotificationsStreamHandler(),
            "network_quality" to NetworkQualityStreamHandler(context, scope),
            "stun" to StunStreamHandler(context, scope),
        )
        for ((name, handler) in eventStreams) {
            EventChannel(messenger, "sing_box/$name").also {
                it.setStreamHandler(handler)
                eventChannels.add(it)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannels.forEach { it.setStreamHandler(null) }
        eventChannels.clear()
        // Cancels unfinished respond coroutines and the stream handlers' work. Results still
        // waiting in those coroutines are never answered.
        scope.cancel()
    }

    // -- ActivityAware --

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Also reached on reattach after a configuration change, so the listeners are re-added to
        // the new binding.
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    /**
     * A configuration-change detach only drops listeners and keeps pending results, because a
     * reattach is expected to follow.
     */
    override fun onDetachedFromActivityForConfigChanges() = detachActivity()

    override fun onDetachedFromActivity() {
        detachActivity()
        // After a full detach, no activity callback will answer the pending requests, so they
        // receive the current permission state instead.
        vpnPermissionResult?.success(hasVpnPermission())
        vpnPermissionResult = null
        notificationPermissionResult?.success(hasNotificationPermission())
        notificationPermissionResult = null
    }

    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    // -- Runners --

    // Runs the block on the plugin scope and reports its value or failure to the channel.
    private fun respond(result: MethodChannel.Result, block: suspend () -> Any?) {
        scope.launch {
            try {
                val value = block()
                // A block with no useful value returns Unit. Unit is not a type the channel's
                // standard codec can encode, so it is sent as null.
                result.success(if (value == Unit) null else value)
            } catch (e: PlatformError) {
                // A PlatformError keeps its own code. Any other exception is reported under the
                // "INTERNAL" code.
                result.error(e.code, e.message, null)
            } catch (e: Exception) {
                result.error("INTERNAL", errorMessage(e), null)
            }
        }
    }

    // Runs the block against a command client connected to the running service.
    private fun command(result: MethodChannel.Result, block: CommandClient.() -> Unit) =
        respond(result) { io { withCommandClient(context, block) } }

    /**
     * Moves blocking work off the main thread. The caller then resumes on the main dispatcher,
     * where respond sends the reply.
     */
    suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    // -- MethodChannel dispatch --

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Example: calling "start" before initialize returns NOT_INITIALIZED, while
        // "getPlatformVersion" is still answered.
        if (call.method != "getPlatformVersion" && call.method != "initialize" && !initialized) {
            result.error(
                "NOT_INITIALIZED",
                "sing_box: initialize() has not been called",
                null,
            )
            return
        }
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "initialize" -> respond(result) { initialize(call) }
            "hasVpnPermission" -> result.success(hasVpnPermission())
            "requestVpnPermission" -> requestVpnPermission(result)
            "hasNotificationPermission" -> result.success(hasNotificationPermission())
            "requestNotificationPermission" -> requestNotificationPermission(result)
            "openVpnSettings" -> respond(result) { openVpnSettings() }
            "requestAddQuickSettingsTile" -> requestAddQuickSettingsTile(
                call.argument<String>("label"),
                result,
            )
            "setServiceOptions" -> respond(result) {
                // If the call carries no argument map, the `!!` throws inside respond, and the
                // caller receives an "INTERNAL" error.
                setServiceOptions(call.arguments<Map<*, *>>()!!)
            }
            "storageRead" -> respond(result) { storageRead(context, call) }
            "storageWrite" -> respond(result) { storageWrite(context, call) }
            "getSingBoxVersion" -> respond(result) { io { Libbox.version() } }
            "getLastConfig" -> respond(result) { io { loadLastConfig(context) } }
            "checkConfig" -> respond(result) { checkConfig(call.requireString("config")) }
            "formatConfig" -> respond(result) { formatConfig(call.requireString("config")) }
            "getStatus" -> result.success(VpnState.current.state.wireName)
            "getStartedAt" -> result.success(
                VpnState.current.let { status ->
                    if (status.state == ServiceStatus.Started) status.startedAt else null
                },
            )
            "start" -> respond(result) {
                // When the "disableMemoryLimit" argument is omitted, it defaults to false.
                start(
                    call.requireString("config"),
                    call.argument<Boolean>("disableMemoryLimit") ?: false,
                )
            }
            "stop" -> respond(result) { stop() }
            "reload" -> respond(result) { reload(call.argument<String>("config")) }
            "urlTest" -> command(result) { urlTest(call.requireString("tag")) }
            "selectOutbound" -> command(result) {
                selectOutbound(call.requireString("groupTag"), call.requireString("outboundTag"))
            }
            "closeConnection" -> command(result) { closeConnection(call.requireString("id")) }
            "closeAllConnections" -> command(result) { closeConnections() }
            "setGroupExpand" -> command(result) {
                setGroupExpand(call.requireString("groupTag"), call.argument<Boolean>("expand") ?: false)
            }
            "setClashMode" -> command(result) { setClashMode(call.requireString("mode")) }
            "clearLogs" -> command(result) { clearLogs() }
            else -> result.notImplemented()
        }
    }

    // -- Option helpers --

    fun MethodCall.requireString(key: String): String =
        argument<String>(key) ?: throw PlatformError(
            "INVALID_ARGUMENT",
            "Missing argument \"$key\"",
        )

    /**
     * Persists the given logging and notification options to the "sing_box_service" preferences,
     * prepares the core and registers the tile listener. It returns the libbox version, the
     * current status and the working-directory path.
     */
    suspend fun initialize(call: MethodCall): Map<String, Any> {
        val prefs = context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        // Any Number is accepted, because Dart integers can arrive as Int or Long. A value of 0 or
        // -5 is dropped and leaves the stored limit unchanged.
        call.argument<Number>("logMaxLines")?.toInt()?.takeIf { it > 0 }?.let {
            prefs.edit().putInt("logMaxLines", it).apply()
        }
        call.argument<Boolean>("debug")?.let {
            prefs.edit().putBoolean("debug", it).apply()
        }
        val android = call.argument<Map<*, *>>("android")
        // Without an "android" map, the no-argument NotificationOptions constructor supplies every
        // value.
        val notification = if (android == null) {
            NotificationOptions()
        } else {
            // Each missing string key falls back to the literal shown. Title, icon and sessionName
            // stay null. A boolean option that is missing or not a Boolean becomes true.
            NotificationOptions(
                stringOption("notificationChannelId", android) ?: "sing_box_vpn",
                stringOption("notificationChannelName", android) ?: "VPN",
                stringOption("notificationTitle", android),
                stringOption("notificationContent", android) ?: "Connected",
                stringOption("notificationIcon", android),
                android["showTrafficInNotification"] as? Boolean ?: true,
                android["showStopAction"] as? Boolean ?: true,
                stringOption("stopActionTitle", android) ?: "Stop",
                stringOption("sessionName", android),
            )
        }
        // All notification keys are written in one batch. A null string removes its key, so an
        // option cleared in Dart does not keep an older stored value.
        prefs.edit()
            .putString("notification.channelId", notification.channelId)
            .putString("notification.channelName", notification.channelName)
            .putString("notification.title", notification.title)
            .putString("notification.content", notification.content)
            .putString("notification.icon", notification.icon)
            .putBoolean("notification.showTraffic", notification.showTraffic)
            .putBoolean("notification.showStopAction", notification.showStopAction)
            .putString("notification.stopActionTitle", notification.stopActionTitle)
            .putString("notification.sessionName", notification.sessionName)
            .apply()
        applyNotificationOptions(context, notification)
        // If this throws, respond reports the error and initialized stays false.
        io { CoreSetup.ensure(context) }
        // Register the tile's status listener only once per process.
        if (SingBoxTileService.statusListenerRegistered.compareAndSet(false, true)) {
            // The listener goes into a process-wide list. It must therefore hold only the
            // application context, and the compareAndSet guard keeps repeated initialize calls
            // from adding duplicates.
            val appContext = context.applicationContext
            VpnState.listeners.add { SingBoxTileService.requestListening(appContext) }
        }
        // Set only after every step above succeeds, so a failure in CoreSetup.ensure leaves the plugin
        // uninitialized and initialize can be retried.
        initialized = true
        // The working-directory path is only computed here (filesDir/sing-box). Nothing in this
        // method checks that the directory exists.
        return mapOf(
            "singBoxVersion" to io { Libbox.version() },
            "status" to VpnState.current.state.wireName,
            "workingDirectory" to File(context.applicationContext.filesDir, "sing-box").path,
        )
    }

    /**
     * CoreSetup.ensure runs first because checks may come before initialize's setup has finished; any
     * libbox failure is reported as INVALID_CONFIG.
     */
    suspend fun checkConfig(config: String) {
        io {
            CoreSetup.ensure(context)
            try {
                // Success is the absence of an exception; there is no return value.
                Libbox.checkConfig(config)
            } catch (e: Exception) {
                throw PlatformError("INVALID_CONFIG", errorMessage(e))
            }
        }
    }

    suspend fun formatConfig(config: String): String = io {
        CoreSetup.ensure(context)
        try {
            // Returns the formatted text held in the result's value. A failure here uses the same
            // INVALID_CONFIG code as checkConfig.
            Libbox.formatConfig(config).value
        } catch (e: Exception) {
            throw PlatformError("INVALID_CONFIG", errorMessage(e))
        }
    }

    // -- Service control --

    suspend fun start(config: String, disableMemoryLimit: Boolean) {
        // Validation comes first, so an invalid config fails with INVALID_CONFIG before the
        // permission check and before anything is saved.
        checkConfig(config)
        if (!hasVpnPermission()) {
            throw PlatformError("PERMISSION_DENIED", "VPN permission has not been granted")
        }
        val settings = ServiceSettings(context)
        // The memory-limit flag and the config are saved before any status change or service call.
        io {
            settings.prefs.edit().putBoolean("disableMemoryLimit", disableMemoryLimit).apply()
            saveLastConfig(context, config)
        }
        val service = SingBoxVpnService.instance
        // A running or starting service is reloaded, not restarted. Only Stopping or Stopped leads
        // to a new service start.
        when (VpnState.current.state) {
            ServiceStatus.Started, ServiceStatus.Starting -> {
                // Starting with no instance means the service is still coming up, so the call
                // returns without error. Started with no instance is reported as NOT_RUNNING.
                if (service == null && VpnState.current.state == ServiceStatus.Starting) return
                if (service == null) throw PlatformError.notRunning()
                service.reload()
            }
            ServiceStatus.Stopping, ServiceStatus.Stopped -> {
                // In the Stopping state, no Starting status is published. The service start is
                // attempted directly.
                val wasStopped = VpnState.current.state == ServiceStatus.Stopped
                if (wasStopped) {
                    // Resets the flag that stop() sets when no service instance exists, so that an
                    // earlier stop request does not carry over to this start.
                    SingBoxVpnService.pendingStop = false
                    // Publish the new status on the main handler only when it changed.
                    val starting = synchronized(VpnState.lock) {
                        val current = VpnState.current
                        // The second argument is where the failure message goes in the rollback
                        // below, so null clears any previous error.
                        val next = current.copy(ServiceStatus.Starting, null)
                        // The update happens under the lock, and only a real change is stored.
                        // Listeners are notified later through the handler, outside the lock, so
                        // an unchanged status sends no duplicate event.
                        if (next == current) null else next.also { VpnState.current = it }
                    }
                    if (starting != null) {
                        VpnState.handler.post { VpnState.listeners.forEach { it(starting) } }
                    }
                }
                try {
                    SingBoxVpnService.start(context)
                } catch (e: Exception) {
                    val message = "android: cannot start the VPN service: ${errorMessage(e)}"
                    // The rollback to Stopped happens only if this call published Starting. A
                    // start attempted while Stopping leaves the status alone.
                    if (wasStopped) {
                        val failed = synchronized(VpnState.lock) {
                            val current = VpnState.current
                            val next = current.copy(ServiceStatus.Stopped, message, 0L)
                            if (next == current) null else next.also { VpnState.current = it }
                        }
                        if (failed != null) {
                            VpnState.handler.post { VpnState.listeners.forEach { it(failed) } }
                        }
                    }
                    // The caller receives START_FAILED whether or not a rollback happened.
                    throw PlatformError("START_FAILED", message)
                }
            }
        }
    }

    /**
     * With a live service, stopping is delegated to it. Otherwise, any non-Stopped status is
     * forced to Stopped here.
     */
    fun stop() {
        val service = SingBoxVpnService.instance
        if (service != null) {
            service.requestStop(reset = true)
            return
        }
        if (VpnState.current.state != ServiceStatus.Stopped) {
            // commit writes synchronously, so wasRunning=false is saved before the Stopped status
            // is published.
            SingBoxVpnService.pendingStop = true
            val prefs = context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("wasRunning", false).commit()
            val stopped = synchronized(VpnState.lock) {
                val current = VpnState.current
                val next = current.copy(ServiceStatus.Stopped, null)
                if (next == current) null else next.also { VpnState.current = it }
            } ?: return
            VpnState.handler.post { VpnState.listeners.forEach { it(stopped) } }
        }
    }

    suspend fun reload(config: String?) {
        // The state check comes before validation. A reload while the service is stopped fails
        // with NOT_RUNNING even if the config is invalid.
        if (!VpnState.isRunning()) throw PlatformError.notRunning()
        // With a null config, validation and saving are skipped, and the service is simply told to
        // reload.
        if (config != null) {
            checkConfig(config)
            io { saveLastConfig(context, config) }
        }
        // VpnState can report running while no instance exists yet; that case also gives
        // NOT_RUNNING.
        val service = SingBoxVpnService.instance ?: throw PlatformError.notRunning()
        service.reload()
    }

    /**
     * Only Boolean values for known keys are applied. Missing or mistyped keys leave their stored
     * settings unchanged.
     */
    fun setServiceOptions(options: Map<*, *>) {
        val prefs = context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        (options["startOnBoot"] as? Boolean)?.let {
            prefs.edit().putBoolean("startOnBoot", it).apply()
        }
        (options["quickSettingsTile"] as? Boolean)?.let { enabled ->
            prefs.edit().putBoolean("quickSettingsTile", enabled).apply()
            // Enabling or disabling the tile component changes whether the system can bind it.
            // DONT_KILL_APP keeps the app process alive through the change.
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, SingBoxTileService::class.java),
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
            // Listening is requested only when the tile is enabled, so its state can be refreshed.
            if (enabled) {
                SingBoxTileService.requestListening(context)
            }
        }
    }

    // -- Permissions --

    private fun hasVpnPermission(): Boolean = try {
        // prepare returns null when consent has already been given. Any throwable counts as no
        // permission.
        VpnService.prepare(context) == null
    } catch (_: Throwable) {
        false
    }

    /**
     * Below API 33, posting notifications needs no runtime permission, so the check passes.
     */
    private fun hasNotificationPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    private fun requestVpnPermission(result: MethodChannel.Result) {
        val intent = try {
            VpnService.prepare(context)
        } catch (e: Exception) {
            result.error("INTERNAL", errorMessage(e), null)
            return
        }
        // A null intent from prepare means consent already exists, so no dialog is shown.
        if (intent == null) {
            result.success(true)
            return
        }
        val activity = activity ?: run {
            result.error(
                "NO_ACTIVITY",
                "This operation requires an attached Activity",
                null,
            )
            return
        }
        // A second concurrent request is rejected, while the first keeps waiting for its own
        // answer.
        if (vpnPermissionResult != null) {
            result.error("INTERNAL", "A VPN permission request is already in progress", null)
            return
        }
        // The result is stored before launching, so the callback can find it. It is cleared again
        // if the launch throws.
        vpnPermissionResult = result
        try {
            activity.startActivityForResult(intent, REQUEST_VPN)
        } catch (e: Exception) {
            vpnPermissionResult = null
            result.error("INTERNAL", errorMessage(e), null)
        }
    }

    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (hasNotificationPermission()) {
            result.success(true)
            return
        }
        val activity = activity ?: run {
            result.error(
                "NO_ACTIVITY",
                "This operation requires an attached Activity",
                null,
            )
            return
        }
        if (notificationPermissionResult != null) {
            result.error("INTERNAL", "A notification permission request is already in progress", null)
            return
        }
        notificationPermissionResult = result
        // The answer arrives in onRequestPermissionsResult, which finishes the stored result.
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets other listeners handle request codes that are not this plugin's.
        if (requestCode != REQUEST_VPN) return false
        // The plugin's own code is consumed even when no request is pending, for example after a
        // detach has already answered it.
        val pending = vpnPermissionResult ?: return true
        vpnPermissionResult = null
        // A non-OK result code falls back to a fresh check, so consent granted by other means
        // still reports true.
        pending.success(resultCode == Activity.RESULT_OK || hasVpnPermission())
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_NOTIFICATIONS) return false
        val pending = notificationPermissionResult ?: return true
        notificationPermissionResult = null
        // grantResults is ignored; the permission state is checked again instead.
        pending.success(hasNotificationPermission())
        return true
    }

    /**
     * Any failure to launch the settings screen is reported through respond.
     */
    fun openVpnSettings() {
        val intent = Intent(Settings.ACTION_VPN_SETTINGS)
        val activity = activity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Answers with "added", "alreadyAdded", "declined" or "unsupported". Failures are reported as
     * "unsupported", never as a channel error.
     */
    private fun requestAddQuickSettingsTile(label: String?, result: MethodChannel.Result) {
        val activity = activity
        // requestAddTileService needs API 33 and an activity, so without either the answer is
        // "unsupported".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null) {
            result.success("unsupported")
            return
        }
        val settings = ServiceSettings(context)
        // The tile is enabled and saved before the prompt appears, so it stays enabled even if the
        // user declines. A blank label leaves any earlier saved label in place.
        settings.prefs.edit().putBoolean("quickSettingsTile", true).apply()
        if (!label.isNullOrBlank()) {
            settings.prefs.edit().putString("tileLabel", label).apply()
        }
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, SingBoxTileService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        SingBoxTileService.requestListening(context)
        val statusBarManager = activity.getSystemService(StatusBarManager::class.java)
        if (statusBarManager == null) {
            result.success("unsupported")
            return
        }
        val icon = Icon.createWithResource(
            context,
            AppInfo.iconResource(context, settings.load().icon),
        )
        try {
            // The callback runs on the main executor. Any result code outside the three known ones
            // maps to "unsupported".
            statusBarManager.requestAddTileService(
                ComponentName(context, SingBoxTileService::class.java),
                settings.prefs.getString("tileLabel", null) ?: AppInfo.label(context),
                icon,
                context.mainExecutor,
            ) { resultCode ->
                val name = when (resultCode) {
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "alreadyAdded"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "declined"
                    else -> "unsupported"
                }
                result.success(name)
            }
        } catch (e: Exception) {
            // The exception is only logged, and the caller still receives a normal "unsupported"
            // answer.
            Log.w(TAG, "requestAddTileService", e)
            result.success("unsupported")
        }
    }

}
