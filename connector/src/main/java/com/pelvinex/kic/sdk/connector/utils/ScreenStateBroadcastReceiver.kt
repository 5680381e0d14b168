package com.pelvinex.kic.sdk.connector.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells [onScreenStateChanged] whether the screen went on (true) or off (false).
 */
class ScreenStateBroadcastReceiver(private val onScreenStateChanged: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> onScreenStateChanged(true)
            Intent.ACTION_SCREEN_OFF -> onScreenStateChanged(false)
        }
    }
}
