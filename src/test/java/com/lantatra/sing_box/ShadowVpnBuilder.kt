/*
 * Each shadowed setter stores its argument in a public field or list and returns the real builder,
 * so the service's chained calls keep working; the configure intent, metered flag and underlying
 * networks are accepted and not stored. Tests read the values through last once the service
 * reports started.
 */
package com.lantatra.sing_box

import android.app.PendingIntent
import android.net.IpPrefix
import android.net.Network
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Android's part of VpnService.Builder under Robolectric: records what the service passed and
 * establishes a real descriptor over a temp file. [last] is the most recently built builder.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Injected by Robolectric with the builder this shadow stands behind; returning it is what
     * lets calls chain.
     */
    @RealObject
    private lateinit var real: VpnService.Builder

    // Fields, so no property setter clashes with the shadowed setSession, setMtu or setHttpProxy.
    @JvmField
    var session: String? = null
    @JvmField
    var mtu = 0
    @JvmField
    var httpProxy: ProxyInfo? = null
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val excludedRoutes = ArrayList<String>()
    val dnsServers = ArrayList<String>()
    val allowedApps = ArrayList<String>()
    val disallowedApps = ArrayList<String>()

    /**
     * Set on construction, so last is the builder created most recently, even one never
     * established.
     */
    init {
        last = this
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { this.mtu = mtu }

    @Implementation
    fun setConfigureIntent(intent: PendingIntent): VpnService.Builder = real

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder = real

    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): VpnService.Builder = real

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = real.also { addresses.add("$address/$prefix") }

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = real.also { routes.add("$address/$prefix") }

    /**
     * IpPrefix prints in the same address/length form, so both overloads fill one list.
     */
    @Implementation
    fun addRoute(prefix: IpPrefix): VpnService.Builder = real.also { routes.add(prefix.toString()) }

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder = real.also { excludedRoutes.add(prefix.toString()) }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers.add(address) }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = real.also { allowedApps.add(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowedApps.add(packageName) }

    @Implementation
    fun setHttpProxy(proxy: ProxyInfo): VpnService.Builder = real.also { httpProxy = proxy }

    /**
     * Each call opens a new empty temp file read-write, removed when the JVM exits, so the service
     * gets a working descriptor without a tun device.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )

    companion object {
        // Volatile so a builder created on another thread is visible to the test thread reading
        // it.
        @Volatile
        @JvmStatic
        var last: ShadowVpnBuilder? = null
    }
}
