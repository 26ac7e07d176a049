/*
 * Tests the quick settings tile and the boot receiver: the tile shows inactive or active from the
 * current state and a click starts or stops, while a boot or package-replaced broadcast starts the
 * service only under the saved settings. Each test saves a last config first, and results are read
 * from the intent the app tried to start.
 */
package com.lantatra.sing_box

import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import unnamed.ServiceSettings
import unnamed.saveLastConfig

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TileBootTest {
    private val host = PluginHost()
    private val app = host.app
    private val config = """{"inbounds":[{"type":"tun","address":"172.19.0.1/30"}]}"""
    private val tile = Robolectric.buildService(SingBoxTileService::class.java).create().get()

    @Before
    fun init() {
        ShadowVpnService.setPrepareResult(null)
        saveLastConfig(app, config)
    }

    @After
    fun close() = host.close()

    private fun tileState(): Int {
        // onStartListening refreshes the tile from the current state before it is read.
        tile.onStartListening()
        return tile.qsTile.state
    }

    // The boot task runs on its own thread; waits for it to end.
    private fun boot(action: String, startOnBoot: Boolean, wasRunning: Boolean): Intent? {
        // commit writes synchronously, so the receiver sees both flags.
        ServiceSettings(app).prefs.edit().putBoolean("startOnBoot", startOnBoot).putBoolean("wasRunning", wasRunning).commit()
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        // Polls with no time limit until the boot thread is gone.
        while (Thread.getAllStackTraces().keys.any { it.name == "sing-box-boot" }) Thread.sleep(10)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun tileShowsAndToggles() {
        assertEquals(Tile.STATE_INACTIVE, tileState())
        tile.onClick()
        // While stopped, a click only asks for the service with ACTION_START.
        assertEquals(SingBoxVpnService.ACTION_START, shadowOf(app).nextStartedService.action)

        host.call("initialize")
        host.call("start", mapOf("config" to config))
        assertTrue(host.waitFor("started"))
        assertEquals(Tile.STATE_ACTIVE, tileState())
        tile.onClick()
        assertTrue(host.waitFor("stopped"))
    }

    @Test
    fun bootStartsOnlyWhenAsked() {
        val boot = Intent.ACTION_BOOT_COMPLETED
        val replaced = Intent.ACTION_MY_PACKAGE_REPLACED
        // Boot completed needs only startOnBoot; package replaced needs startOnBoot and
        // wasRunning, so (true, false) starts after boot but not after an update.
        assertNull(boot(boot, false, true))
        assertEquals(SingBoxVpnService.ACTION_START, boot(boot, true, false)!!.action)
        assertNull(boot(replaced, true, false))
        assertEquals(SingBoxVpnService.ACTION_START, boot(replaced, true, true)!!.action)
    }
}
