package com.lantatra.sing_box.service

import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

/**
 * The libbox platform interface: the tun and the core's notifications go to the service.
 */
class PlatformInterfaceImpl(private val service: SingBoxVpnService) : PlatformInterface {
    override fun openTun(options: TunOptions): Int = service.openTun(options)

    override fun sendNotification(notification: Notification) = service.showCoreNotification(notification)

    override fun cancelNotification(identifier: String, typeID: Int) =
        service.cancelCoreNotification(identifier, typeID)
}
