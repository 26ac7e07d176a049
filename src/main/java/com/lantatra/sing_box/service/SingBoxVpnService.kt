/*
 * Runs a VPN tunnel through a libbox CommandServer and answers the server's callbacks.
 * requestStart enters the foreground, moves the shared VpnState to Starting and launches doStart
 * on IO; doStart creates the server once and loads the stored configuration into it. requestStop
 * moves the state through Stopping to Stopped after closeService returns, and it may then run a
 * start that was queued. openTun builds the tun interface from TunOptions and keeps its
 * descriptor. Every state change is made under VpnState.lock and posted only when the copied state
 * differs. pendingStart, startInProgress and pendingStop coordinate overlapping requests on the
 * main thread.
 */
package com.lantatra.sing_box.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import unnamed.AppInfo
import unnamed.loadLastConfig
import unnamed.CoreSetup
import unnamed.DefaultNetwork
import unnamed.EventRunnable
import unnamed.LibboxIterators
import unnamed.NotificationChannels
import unnamed.PluginEvents
import unnamed.PlatformError
import unnamed.ServiceNotification
import unnamed.ServiceReceiver
import unnamed.ServiceSettings
import unnamed.ServiceStatus
import unnamed.StatusRunnable
import unnamed.VpnState
import unnamed.errorMessage

/**
 * VPN service that runs the sing-box core through a libbox [CommandServer].
 *
 * Startup failure leaves the status [ServiceStatus.Stopped] with the error message set.
 */
class SingBoxVpnService : VpnService(), CommandServerHandler {

    /**
     * Only reload takes this lock. It is held from reading the configuration through
     * startOrReloadService, so two reloads never run against the server at once.
     */
    val lifecycle = Mutex()

    /**
     * doStart creates it and later starts reuse it. requestStart, requestStop and onDestroy treat
     * a non-null value as a core that may still be running. It is volatile because IO coroutines
     * write it and the main thread reads it.
     */
    @Volatile
    var commandServer: CommandServer? = null
    private lateinit var platform: PlatformInterfaceImpl
    lateinit var notification: ServiceNotification
    lateinit var settings: ServiceSettings

    /**
     * openTun replaces it and closes the previous descriptor. closeTun and onDestroy clear the
     * field before closing, so the same descriptor is not closed twice from here.
     */
    @Volatile
    private var tunFd: ParcelFileDescriptor? = null

    /**
     * openTun resets it on every call and sets it only when an HTTP proxy was attached to the
     * builder.
     */
    @Volatile
    internal var systemProxyAvailable: Boolean = false

    /**
     * Set when a start arrives during Stopping. Either the end of a stop or the end of a doStart
     * run consumes it and calls requestStart again.
     */
    var pendingStart: Boolean = false

    /**
     * True from the launch of doStart until its finally block runs on Main. It stops a second
     * doStart and keeps the startForeground failure path from marking a live start as Stopped.
     */
    var startInProgress: Boolean = false

    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private var receiverRegistered = false
    /**
     * Conflated, so if several idle changes arrive before the collector reads them, only the
     * latest is kept. Closing it in onDestroy ends the collector loop started in onCreate.
     */
    val idleUpdates = Channel<Boolean>(Channel.CONFLATED)
    private val receiver = ServiceReceiver(this)

    /**
     * Settings, platform and notification are built here because requestStart and openTun use them
     * without null checks.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = ServiceSettings(this)
        platform = PlatformInterfaceImpl(this)
        notification = ServiceNotification(this, scope)
        registerReceivers()
        // The loop only logs each value and ends when idleUpdates is closed.
        scope.launch(Dispatchers.IO) {
            for (idle in idleUpdates) {
                Log.d(TAG, "device idle mode: $idle")
            }
        }
    }

    /**
     * Any intent other than the stop action, including a null one, counts as a start.
     * START_NOT_STICKY stops the system from restarting the service with a null intent after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == stopAction(this)) {
            // reset = true drops a queued start, so an explicit stop wins over it.
            requestStop(reset = true)
        } else {
            requestStart()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // reset is false, so a start queued in pendingStart still runs once this stop completes.
        requestStop("android: VPN permission revoked", false)
    }

    override fun onDestroy() {
        unregisterReceivers()
        idleUpdates.close()
        if (instance === this) {
            instance = null
        }
        // Teardown runs only when a server exists or the state is not Stopped. The fields and the
        // state are cleared on the main thread first, so a later start is not taken for a running
        // one. The blocking closes run on the companion scope, so they keep going after this
        // instance is gone.
        val server = commandServer
        if (server != null || VpnState.current.state != ServiceStatus.Stopped) {
            commandServer = null
            val next = synchronized(VpnState.lock) {
                val current = VpnState.current
                val updated = current.copy(state = ServiceStatus.Stopped)
                if (updated == current) null else updated.also { VpnState.current = it }
            }
            if (next != null) VpnState.handler.post(StatusRunnable(next))
            val fd = tunFd
            tunFd = null
            scope.launch(Dispatchers.IO) {
                try {
                    server?.closeService()
                    server?.close()
                } catch (error: Exception) {
                    Log.e(TAG, "close command server", error)
                }
                try {
                    fd?.close()
                } catch (ignored: Exception) {
                }
            }
        }
        super.onDestroy()
    }

    /**
     * Every caller here runs on the main thread, and pendingStart and startInProgress are read and
     * written here without a lock. The method reloads settings into the notification and enters
     * the foreground. It then acts on the current state: Stopped starts, Stopping queues the
     * start, Started does nothing, and Starting starts again only if no doStart run is active.
     */
    fun requestStart() {
        val config = settings.load()
        notification.config = config
        notification.lastStatus = null
        NotificationChannels.create(notification.service, config)
        try {
            // Reset before startForeground so the notification is treated as open again after an
            // earlier close.
            notification.closed = false
            notification.service.startForeground(
                23308,
                notification.builder().setContentText(notification.config.content).build(),
            )
        } catch (error: Exception) {
            Log.e(TAG, "startForeground", error)
            // Without the foreground notification the service cannot run: report it as stopped.
            if (commandServer == null && !startInProgress) {
                val next = synchronized(VpnState.lock) {
                    val current = VpnState.current
                    val updated = current.copy(
                        state = ServiceStatus.Stopped,
                        message = "android: cannot start foreground service: ${errorMessage(error)}",
                        startedAt = 0L,
                    )
                    // The state changes only when the copy differs. For example, if the state is
                    // already Stopped with this message and startedAt is 0, nothing is written and
                    // no StatusRunnable is posted.
                    if (updated == current) null else updated.also { VpnState.current = it }
                }
                if (next != null) VpnState.handler.post(StatusRunnable(next))
                stopSelf()
            }
            return
        }
        // A true pendingStop is consumed once. With no server and no start in progress, the
        // service removes its notification and ends instead of starting. Otherwise the flag is
        // just cleared and the state checks below decide.
        if (pendingStop) {
            pendingStop = false
            if (commandServer == null && !startInProgress) {
                notification.close()
                stopSelf()
                return
            }
        }
        when (VpnState.current.state) {
            ServiceStatus.Stopped -> {}
            ServiceStatus.Stopping -> {
                pendingStart = true
                return
            }
            ServiceStatus.Started -> return
            // A Starting state with no active run falls through and starts again, so a start that
            // was left Starting is not stuck.
            ServiceStatus.Starting -> {
                if (startInProgress) return
            }
        }
        // Set before posting and launching, so a second requestStart on the same main-thread pass
        // returns at the Starting check.
        startInProgress = true
        val next = synchronized(VpnState.lock) {
            val current = VpnState.current
            val updated = current.copy(state = ServiceStatus.Starting, message = null)
            if (updated == current) null else updated.also { VpnState.current = it }
        }
        if (next != null) VpnState.handler.post(StatusRunnable(next))
        // The finally block runs whether doStart returns early, succeeds or throws. Its flag
        // updates switch to Main so they happen on the same thread as requestStart and
        // requestStop.
        scope.launch(Dispatchers.IO) {
            try {
                doStart()
            } finally {
                withContext(Dispatchers.Main) {
                    startInProgress = false
                    if (pendingStart) {
                        pendingStart = false
                        requestStart()
                    }
                }
            }
        }
    }

    /**
     * Runs on IO. After each slow step it checks isStarting again and returns quietly if a stop
     * has moved the state away from Starting, leaving the stop path to finish. Any exception sets
     * Stopped with the error text and ends the service.
     */
    suspend fun doStart() {
        try {
            CoreSetup.ensure(this)
            val config = loadLastConfig(this)
                ?: throw IllegalStateException("android: no configuration, start the VPN from the app first")
            // prepare returns an intent while user consent is missing, so a non-null result means
            // the permission was never granted or was revoked.
            if (VpnService.prepare(this) != null) {
                throw IllegalStateException("android: missing VPN permission")
            }
            if (!isStarting) return
            DefaultNetwork.start(this)
            // An existing server is reused, so a start after a stop only loads the service into
            // the same server again.
            var server = commandServer
            if (server == null) {
                server = Libbox.newCommandServer(this, platform)
                // Stored before it starts, so a stop or onDestroy meanwhile finds it.
                commandServer = server
                server.start()
            }

            if (!isStarting) return
            server.startOrReloadService(config, OverrideOptions())

            if (!isStarting) return
            // This is only a warning, and the start goes on either way.
            if (server.needWIFIState()) {
                Log.w(TAG, "configuration uses WIFI rules: reading the SSID needs location permission")
            }
            // The switch to Main orders this update with requestStop, which changes the state on
            // the main thread.
            withContext(Dispatchers.Main) {
                if (isStarting) { // не перезаписываем Stopped, если стоп пришёл во время старта
                    val next = synchronized(VpnState.lock) {
                        val current = VpnState.current
                        val updated = current.copy(
                            state = ServiceStatus.Started,
                            message = null,
                            startedAt = System.currentTimeMillis(),
                            sessionId = current.sessionId + 1,
                        )
                        if (updated == current) null else updated.also { VpnState.current = it }
                    }
                    if (next != null) VpnState.handler.post(StatusRunnable(next))
                    settings.prefs.edit().putBoolean("wasRunning", true).apply()
                }
            }
        } catch (exception: Exception) {
            // Early returns from the isStarting checks do not reach this block, so a stop during
            // startup is never overwritten with an error.
            Log.e(TAG, "start service", exception)
            val message = errorMessage(exception)
            withContext(Dispatchers.Main) {
                val next = synchronized(VpnState.lock) {
                    val current = VpnState.current
                    val updated = current.copy(state = ServiceStatus.Stopped, message = message)
                    if (updated == current) null else updated.also { VpnState.current = it }
                }
                if (next != null) VpnState.handler.post(StatusRunnable(next))
                stopSelf()
            }
        }
    }

    /**
     * Reads the current state without the lock, so the result is a snapshot that a concurrent stop
     * may change right after.
     */
    private val isStarting: Boolean
        get() = VpnState.current.state == ServiceStatus.Starting

    /**
     * Stopped only ends the service when no server exists. Stopping is already under way and does
     * nothing. Starting or Started moves to Stopping, closes the core service on IO, then sets
     * Stopped on Main with the same message. reset = false lets a start queued during Stopping run
     * afterwards.
     */
    internal fun requestStop(
        message: String? = null,
        reset: Boolean,
    ) {
        if (reset) pendingStart = false
        if (reset) settings.prefs.edit().putBoolean("wasRunning", false).apply()
        when (VpnState.current.state) {
            ServiceStatus.Stopped -> {
                if (commandServer == null) stopSelf()
            }
            ServiceStatus.Stopping -> {}
            else -> {
                val next = synchronized(VpnState.lock) {
                    val current = VpnState.current
                    val updated = current.copy(state = ServiceStatus.Stopping, message = message)
                    if (updated == current) null else updated.also { VpnState.current = it }
                }
                if (next != null) VpnState.handler.post(StatusRunnable(next))
                notification.close()
                // The server is captured but only closeService is called, so commandServer stays
                // set and the next doStart reuses it.
                val server = commandServer
                scope.launch(Dispatchers.IO) {
                    try {
                        server?.closeService()
                    } catch (error: Exception) {
                        Log.e(TAG, "close service", error)
                    }
                    withContext(Dispatchers.Main) {
                        val stopped = synchronized(VpnState.lock) {
                            val current = VpnState.current
                            val updated = current.copy(state = ServiceStatus.Stopped, message = message)
                            if (updated == current) null else updated.also { VpnState.current = it }
                        }
                        if (stopped != null) VpnState.handler.post(StatusRunnable(stopped))
                        if (!reset && pendingStart) {
                            pendingStart = false
                            requestStart()
                        } else {
                            stopSelf()
                        }
                    }
                }
            }
        }
    }

    /**
     * The running check is repeated inside the lock because the state may change while waiting for
     * it. A failed reload keeps the state but stores the error as its message and rethrows it as
     * START_FAILED. A successful reload clears the message.
     */
    internal suspend fun reload() {
        if (!VpnState.isRunning()) throw PlatformError.notRunning()
        lifecycle.withLock {
            val server = commandServer
            if (!VpnState.isRunning() || server == null) throw PlatformError.notRunning()
            val config = loadLastConfig(this)
                ?: throw PlatformError("START_FAILED", "android: no configuration")
            try {
                server.startOrReloadService(config, OverrideOptions())
            } catch (exception: Exception) {
                val message = errorMessage(exception)
                withContext(Dispatchers.Main) {
                    val next = synchronized(VpnState.lock) {
                        val current = VpnState.current
                        val updated = current.copy(message = message)
                        if (updated == current) null else updated.also { VpnState.current = it }
                    }
                    if (next != null) VpnState.handler.post(StatusRunnable(next))
                }
                throw PlatformError("START_FAILED", message)
            }
            withContext(Dispatchers.Main) {
                val next = synchronized(VpnState.lock) {
                    val current = VpnState.current
                    val updated = current.copy(message = null)
                    if (updated == current) null else updated.also { VpnState.current = it }
                }
                if (next != null) VpnState.handler.post(StatusRunnable(next))
            }
        }
    }

    private fun addRoutesTiramisu(
        builder: VpnService.Builder, options: TunOptions,
        hasInet4: Boolean, hasInet6: Boolean,
    ) {
        val inet4 = options.inet4RouteAddress.toPrefixes()
        if (inet4.isNotEmpty()) {
            inet4.forEach { builder.addRoute(it.toIpPrefix()) }
        } else if (hasInet4) {
            builder.addRoute("0.0.0.0", 0)
        }
        val inet6 = options.inet6RouteAddress.toPrefixes()
        if (inet6.isNotEmpty()) {
            inet6.forEach { builder.addRoute(it.toIpPrefix()) }
        } else if (hasInet6) {
            builder.addRoute("::", 0)
        }
        (options.inet4RouteExcludeAddress.toPrefixes() + options.inet6RouteExcludeAddress.toPrefixes())
            .forEach { builder.excludeRoute(it.toIpPrefix()) }
    }

    /**
     * address() is passed to InetAddress.getByName, which parses an IP literal without a DNS
     * lookup.
     */
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    /**
     * Drains the iterator, so it can be read only once; a null iterator gives an empty list.
     * openTun keeps the drained address lists and reuses them for the hasInet flags.
     */
    private fun RoutePrefixIterator?.toPrefixes(): List<RoutePrefix> {
        if (this == null) return emptyList()
        val list = ArrayList<RoutePrefix>()
        while (hasNext()) {
            list.add(next())
        }
        return list
    }

    /**
     * Any exception from getApplicationInfo counts as not visible, including NameNotFoundException
     * for a package that is missing or hidden by package visibility.
     */
    private fun isPackageVisible(packageName: String): Boolean =
        runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess

    private fun registerReceivers() {
        if (receiverRegistered) return
        val filter = IntentFilter()
        filter.addAction(stopAction(this))
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        // RECEIVER_NOT_EXPORTED means only this app can deliver the stop broadcast; the filter
        // also covers device idle changes.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun unregisterReceivers() {
        if (!receiverRegistered) return
        // Wrapped because unregisterReceiver throws for a receiver that is not registered.
        runCatching { unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    /**
     * Sends the current idle flag only while a server exists. trySend never suspends, and it
     * simply fails once onDestroy has closed the channel.
     */
    fun updateIdleMode() {
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager != null && commandServer != null) {
            idleUpdates.trySend(powerManager.isDeviceIdleMode)
        }
    }

    companion object {
        const val ACTION_START = "com.example.sing_box.action.START"
        private const val TAG = "sing_box"
        private const val VISIBILITY_HINT = "; on Android 11+ declare QUERY_ALL_PACKAGES or a <queries> entry for it in the app manifest"

        /**
         * Set in onCreate and cleared in onDestroy only if it still points to this object, so an
         * older instance being destroyed does not clear a newer one.
         */
        @Volatile
        var instance: SingBoxVpnService? = null

        /**
         * Read and cleared only in requestStart.
         */
        @Volatile
        var pendingStop: Boolean = false

        // SupervisorJob: one failed job must not cancel the scope and break every later start.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /**
         * Prefixed with the package name so the action is unique to this app. The same string
         * serves as the receiver filter and as the check in onStartCommand.
         */
        fun stopAction(context: Context): String = "${context.packageName}.sing_box.action.STOP"

        /**
         * Starts the service in the foreground with ACTION_START, as the plugin, the tile and the
         * boot path do.
         */
        @JvmStatic
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SingBoxVpnService::class.java).setAction(ACTION_START))
        }
    }

    /**
     * isLockdownEnabled exists from API 29, and the version check short-circuits before it is
     * read.
     */
    internal val isLockdown: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled

    /**
     * The field is cleared before closing so onDestroy or openTun will not close the same
     * descriptor again. Close errors are ignored.
     */
    fun closeTun() {
        val fd = tunFd
        tunFd = null
        runCatching { fd?.close() }
    }

    /**
     * Returns the raw fd number while tunFd keeps the ParcelFileDescriptor, which keeps the number
     * valid until closeTun, onDestroy or the next openTun. Permission is checked again here
     * because it can be revoked after doStart's check.
     */
    internal fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) error("android: missing VPN permission")
        val config = settings.load()

        val builder = Builder()
            .setSession(config.sessionName ?: AppInfo.label(this))
            .setMtu(options.mtu)

        // The configure intent opens this app's launcher activity. Request code 1 keeps it apart
        // from the notification intents, which use 0 and 2.
        packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }?.let {
            PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }?.let {
            builder.setConfigureIntent(it)
        }

        // On API 29 and later the tunnel is marked unmetered, and it names DefaultNetwork's
        // network as its underlying network when one is known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
            DefaultNetwork.network?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        }

        val inet4Address = options.inet4Address.toPrefixes()
        val inet6Address = options.inet6Address.toPrefixes()
        (inet4Address + inet6Address).forEach { prefix ->
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            // DNS servers are skipped when dnsMode is "disabled". If the iterator conversion
            // fails, no DNS servers are added.
            if (options.dnsMode?.value != "disabled") {
                runCatching { LibboxIterators.toList(options.dnsServerAddress) }
                    .getOrDefault(emptyList())
                    .forEach { builder.addDnsServer(it) }
            }

            // Below API 33 there is no exclusion support, so routes come from inet4RouteRange and
            // inet6RouteRange instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addRoutesTiramisu(builder, options, inet4Address.isNotEmpty(), inet6Address.isNotEmpty())
            } else {
                (options.inet4RouteRange.toPrefixes() + options.inet6RouteRange.toPrefixes()).forEach { prefix ->
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            }

            val rawPackages = LibboxIterators.toList(options.includePackage)
            val excludePackages = LibboxIterators.toList(options.excludePackage)

            // Counts only packages that were actually added, so missing or hidden ones do not
            // count.
            var includedCount = 0
            for (pkg in rawPackages) {
                if (!isPackageVisible(pkg)) {
                    Log.w(TAG, "include_package: $pkg is not installed or not visible$VISIBILITY_HINT")
                    continue
                }
                try {
                    builder.addAllowedApplication(pkg)
                    includedCount++
                } catch (error: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "include_package: $pkg is not installed or not visible$VISIBILITY_HINT")
                }
            }
            // If include_package is set but no app could be added, the method fails rather than
            // build a tunnel with no allowed apps, which VpnService would apply to every app.
            if (rawPackages.isNotEmpty() && includedCount == 0) {
                error("android: none of the include_package apps is installed or visible to the app (${rawPackages.joinToString()})$VISIBILITY_HINT")
            }
            if (rawPackages.isEmpty()) {  // the builder accepts either allowed or disallowed apps, never both
                // A missing excluded app is only logged and never stops the tunnel from opening.
                for (pkg in excludePackages) {
                    if (!isPackageVisible(pkg)) {
                        Log.w(TAG, "exclude_package: $pkg is not installed or not visible$VISIBILITY_HINT")
                        continue
                    }
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (error: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "exclude_package: $pkg is not installed or not visible$VISIBILITY_HINT")
                    }
                }
            }
        }

        systemProxyAvailable = false
        // setHttpProxy needs API 29, so below it the flag stays false even when the options ask
        // for a proxy.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.httpProxyServer,
                    options.httpProxyServerPort,
                    LibboxIterators.toList(options.httpProxyBypassDomain),
                )
            )
            systemProxyAvailable = true
        }

        // establish returns null when the app is not prepared or consent was revoked.
        val descriptor = builder.establish() ?: error("android: the application is not prepared or is revoked")
        // The new descriptor is stored before the old one is closed, so tunFd never points at a
        // closed descriptor.
        val previous = tunFd
        tunFd = descriptor
        runCatching { previous?.close() }

        return descriptor.fd
    }

    /**
     * Forwards the core's notification to the plugin as an event map, then shows it as a system
     * notification. Each typeID gets its own channel.
     */
    internal fun showCoreNotification(notification: Notification) {
        PluginEvents.handler.post(
            EventRunnable(
                mapOf(
                    "identifier" to notification.identifier,
                    "typeName" to notification.typeName,
                    "typeId" to notification.typeID,
                    "title" to notification.title,
                    "subtitle" to notification.subtitle,
                    "body" to notification.body,
                    "openUrl" to notification.openURL,
                ),
            )
        )
        // Creating a channel that already exists is allowed and only updates its name. A blank
        // typeName falls back to "sing-box".
        val channelId = "sing_box_core_${notification.typeID}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    notification.typeName?.takeUnless { it.isBlank() } ?: "sing-box",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
        val config = settings.load()
        val builder = NotificationCompat.Builder(this, channelId)
            .setShowWhen(false)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .setSmallIcon(AppInfo.iconResource(this, config.icon))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
        val subtitle = notification.subtitle
        if (subtitle != null && !subtitle.isBlank()) {
            builder.setSubText(subtitle)
        }
        val openURL = notification.openURL
        // A non-blank openURL opens as a view intent with request code 2. Otherwise the app's
        // launcher intent is used with request code 0. If neither is available, the notification
        // has no tap action.
        val contentIntent = if (openURL != null && !openURL.isBlank()) {
            PendingIntent.getActivity(
                this,
                2,
                Intent(Intent.ACTION_VIEW, Uri.parse(openURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                ?.let {
                    PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }
        // identifier is the tag and typeID the id, so a later notification with the same pair
        // replaces this one. A failure such as a missing notification permission is only logged.
        runCatching {
            NotificationManagerCompat.from(this).notify(notification.identifier, notification.typeID, builder.build())
        }.exceptionOrNull()?.let {
            Log.w(TAG, "show notification: ${it.message}")
        }
    }

    /**
     * Must get the same identifier and id that showCoreNotification passed to notify.
     */
    internal fun cancelCoreNotification(identifier: String, id: Int) {
        NotificationManagerCompat.from(this).cancel(identifier, id)
    }

    // No SSH agent is available to the core on Android.
    override fun connectSSHAgent(): Int = -1

    /**
     * Both fields report systemProxyAvailable, so the proxy counts as enabled exactly when openTun
     * attached one.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.available = systemProxyAvailable
        status.enabled = systemProxyAvailable
        return status
    }

    /**
     * Blocks the calling thread until reload finishes. A PlatformError from reload reaches the
     * caller.
     */
    override fun serviceReload() {
        runBlocking(Dispatchers.IO) { reload() }
    }

    /**
     * Switches to Main because requestStop reads and writes fields that the main thread owns.
     */
    override fun serviceStop() {
        scope.launch(Dispatchers.Main) {
            requestStop(reset = true)
        }
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // The system proxy is fixed when the tunnel is opened.
    }

    /**
     * The request is only logged.
     */
    override fun triggerNativeCrash() {
        Log.w(TAG, "ignoring triggerNativeCrash request")
    }

    /**
     * A null message is logged as an empty string.
     */
    override fun writeDebugMessage(message: String?) {
        Log.d("sing-box", message.orEmpty())
    }

}
