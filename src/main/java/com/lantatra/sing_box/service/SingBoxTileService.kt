/*
 * Quick Settings tile that mirrors the VPN service state and toggles it on click. While the system
 * has the tile listening, a VpnState listener redraws it on every state change. A locked keyguard
 * is unlocked before the click takes effect. The click then starts the service from the saved
 * config, stops it, or opens the app when starting is not possible. refreshTile derives state,
 * label and icon from VpnState and the stored settings each time it runs.
 */
package com.lantatra.sing_box.service

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import unnamed.AppInfo
import unnamed.ServiceSettings
import unnamed.ServiceState
import unnamed.VpnState
import unnamed.ServiceStatus

class SingBoxTileService : TileService() {

    private val listener: (ServiceState) -> Unit = {
        refreshTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        VpnState.listeners.add(listener)
        // Draws at once, since the state may have changed while the tile was not listening.
        refreshTile()
    }

    override fun onStopListening() {
        VpnState.listeners.remove(listener)
        super.onStopListening()
    }

    override fun onClick() {
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        // Through unlockAndRun, the toggle runs only after the user unlocks.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
            unlockAndRun { toggleService() }
        } else {
            toggleService()
        }
    }

    private fun toggleService() {
        val state = VpnState.current.state
        // Stopping takes no action: the click only redraws the tile and returns.
        val shouldStart = when (state) {
            ServiceStatus.Stopped -> true
            ServiceStatus.Started, ServiceStatus.Starting -> false
            ServiceStatus.Stopping -> {
                refreshTile()
                return
            }
        }

        if (shouldStart) {
            // VpnService.prepare returns null when VPN permission is already granted; an exception
            // counts as not granted.
            if (runCatching { VpnService.prepare(this) == null }.getOrDefault(false)) {
                val filesDir = applicationContext.filesDir
                val serviceDir = File(filesDir, "sing-box")
                val lastConfig = File(serviceDir, "last_config.json")
                // The tile starts the service only when last_config.json exists under
                // filesDir/sing-box; if start throws, the app is opened instead.
                if (lastConfig.isFile) {
                    try {
                        SingBoxVpnService.start(this)
                    } catch (error: Exception) {
                        Log.w("sing_box", "tile start", error)
                        startMainActivity()
                    }
                    refreshTile()
                    return
                }
            }
            // Without VPN permission or a saved config the app has to be opened.
            startMainActivity()
            return
        }

        val singBoxVpnService = SingBoxVpnService.instance
        if (singBoxVpnService != null) {
            // Started and Starting both request a stop; when no instance exists, only the tile is
            // redrawn.
            singBoxVpnService.requestStop(reset = true)
        }
        refreshTile()
    }

    private fun startMainActivity() {
        // From API 34, startActivityAndCollapse is given a PendingIntent; older versions use the
        // deprecated Intent overload. If the package has no launch intent, nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            var pendingIntent: PendingIntent? = null
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if (intent != null) {
                pendingIntent = PendingIntent.getActivity(
                    this,
                    0x03,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            if (pendingIntent != null) {
                startActivityAndCollapse(pendingIntent)
            }
        } else {
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if (launchIntent != null) {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(launchIntent)
            }
        }
    }

    private fun refreshTile() {
        val tile = qsTile ?: return
        val settings = ServiceSettings(this)
        val state = VpnState.current.state
        tile.state = when (state) {
            ServiceStatus.Started -> Tile.STATE_ACTIVE
            // Starting and Stopping show as unavailable, so the tile reads as busy during
            // transitions.
            ServiceStatus.Starting, ServiceStatus.Stopping -> Tile.STATE_UNAVAILABLE
            ServiceStatus.Stopped -> Tile.STATE_INACTIVE
        }
        // A stored tileLabel overrides the app label.
        tile.label = settings.prefs.getString("tileLabel", null) ?: AppInfo.label(this)
        // Failures while loading settings or the icon are swallowed, leaving the previous icon,
        // while state and label are still pushed by updateTile.
        runCatching {
            val iconName = settings.load().icon
            val resourceId = if (!iconName.isNullOrBlank()) {
                // getIdentifier returns 0 for a missing name, so an icon name is tried as a
                // drawable, then as a mipmap, then the app icon is used, then the system lock
                // icon.
                arrayOf("drawable", "mipmap").firstNotNullOfOrNull { type ->
                    resources.getIdentifier(iconName, type, packageName).takeIf { it != 0 }
                } ?: applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock
            } else {
                applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock
            }
            tile.icon = Icon.createWithResource(this, resourceId)
        }
        tile.updateTile()
    }

    companion object {
        /**
         * Set once the plugin has added the listener that asks the tile to listen on status changes.
         */
        val statusListenerRegistered = AtomicBoolean(false)

        /**
         * Asks the system to bind the tile so it redraws; fails quietly where tiles are not bound.
         */
        fun requestListening(context: Context) {
            // Exceptions from requestListeningState are discarded, so callers get no signal of
            // failure.
            runCatching {
                requestListeningState(context, ComponentName(context, SingBoxTileService::class.java))
            }
        }
    }
}
