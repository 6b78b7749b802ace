/*
 * Builds notifications through MediaNotificationManager for one track in two playback states. It
 * checks the title and artist shown and the single action, which must read pause while playing and
 * play while paused. The manager gets a started MediaSessionService and the token of a fresh
 * MediaSessionCompat.
 */
package com.raltafen.fiveminsofme

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaNotificationManagerTest {
    @Test
    fun notificationShowsTrackWithPauseWhilePlayingElsePlay() {
        val service = Robolectric.setupService(MediaSessionService::class.java)
        val manager = MediaNotificationManager(service)
        val token = MediaSessionCompat(service, "test").sessionToken
        val track = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Calm Mind")
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Ann").build()
        // Only the state varies between calls. Position 0 and speed 1f stay fixed, so the action
        // title can depend on the state alone.
        fun shown(state: Int) = manager.getNotification(track, PlaybackStateCompat.Builder().setState(state, 0, 1f).build(), token)
        val playing = shown(PlaybackStateCompat.STATE_PLAYING)
        assertEquals("Calm Mind", playing.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
        assertEquals("Ann", playing.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("pause"), playing.actions.map { it.title.toString() })
        assertEquals(listOf("play"), shown(PlaybackStateCompat.STATE_PAUSED).actions.map { it.title.toString() })
    }
}
