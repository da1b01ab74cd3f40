package com.talrotra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the "open app" view of every widget: opens the app.
 */
class WidgetButtonAbrirApp : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val i = Intent(context, MainActivity::class.java)
        // Started from a receiver context, which has no task of its own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
}
