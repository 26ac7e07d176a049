/*
 * Tracks the default network. Each start reads the active network, and the first start on API 24
 * or later registers a callback that keeps the value current afterwards.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

/**
 * The current default network, kept by a callback registered on the first start.
 */
object DefaultNetwork {
    @Volatile
    var network: Network? = null

    private var registered = false

    @Synchronized
    fun start(context: Context) {
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        network = manager.activeNetwork
        // registered stops a second registration, and start is synchronized so two callers cannot
        // both register.
        if (!registered && Build.VERSION.SDK_INT >= 24) {
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(available: Network) {
                    network = available
                }

                override fun onLost(lost: Network) {
                    // Clears only if the lost network is the one held, so a late loss of an older
                    // network keeps a newer one.
                    if (network == lost) network = null
                }
            })
            registered = true
        }
    }
}
