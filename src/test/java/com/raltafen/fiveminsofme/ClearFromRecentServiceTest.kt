/*
 * Checks that removing the app's task from recents cleans up playback. A player notification is
 * posted first and the count must be one. The started service then gets onTaskRemoved, after which
 * nothing may be posted and the service must have stopped itself.
 */
package com.raltafen.fiveminsofme

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClearFromRecentServiceTest {
    @Test
    fun removingTheTaskCancelsThePlayerNotificationAndStops() {
        val app = RuntimeEnvironment.getApplication()
        Notification.createNotification(app, Track("Calm Mind", "Ann", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), R.drawable.ic_pause)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, posted.size())
        // startCommand(0, 1) passes no flags and start id 1, so the service is running before the
        // task is removed.
        val service = Robolectric.buildService(ClearFromRecentService::class.java).create().startCommand(0, 1).get()
        service.onTaskRemoved(Intent(app, PodcastDetails::class.java))
        assertEquals(0, posted.size())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
