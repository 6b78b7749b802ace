package com.raltafen.fiveminsofme

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Started with the player; when the app is swiped away from recents it clears the player
 * notification and stops.
 */
class ClearFromRecentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        stopSelf()
    }
}
