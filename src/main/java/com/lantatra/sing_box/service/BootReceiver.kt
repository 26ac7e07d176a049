package com.lantatra.sing_box.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import unnamed.Task

/**
 * Runs the boot start check (Task kind 2) off the main thread, finishing the broadcast when done.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread(Task(context, intent.action, this, pending), "sing-box-boot").start()
    }
}
