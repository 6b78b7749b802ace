/*
 * Receives taps on the notification buttons and rebroadcasts each one's action as the "actionName"
 * extra of a "TRACKS_TRACKS" broadcast.
 */
package com.raltafen.fiveminsofme

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionService : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val i = Intent("TRACKS_TRACKS")
        i.putExtra("actionName", intent!!.action)
        context!!.sendBroadcast(i)
    }

}
