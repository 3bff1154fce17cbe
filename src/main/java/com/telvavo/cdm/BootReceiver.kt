package com.telvavo.cdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telvavo.cdm.utils.PreferencesManager

/**
 * Starts the display after the device has booted, when the settings' autostart switch is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && PreferencesManager(context).autostartEnabled) {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
