package com.raltafen.fiveminsofme

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service MediaNotificationManager builds its media notification for.
 */
class MediaSessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
