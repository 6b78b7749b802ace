package com.raltafen.fiveminsofme

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

class MediaNotificationManager(
    // This is the Service that we're going to be interacting heavily with.
    private val mService: MediaSessionService
) {
    // This is the `NotificationManager` is what we use to tell the device to
    // actually show a notification.
    val notificationManager: NotificationManager = mService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Play and pause actions shown in the notification.
    private val mPlayAction = NotificationCompat.Action(
        R.drawable.ic_play, "play",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService,
            PlaybackStateCompat.ACTION_PLAY
        )
    )

    private val mPauseAction = NotificationCompat.Action(
        R.drawable.ic_pause, "pause",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService,
            PlaybackStateCompat.ACTION_PAUSE
        )
    )

    /**
     * Clears every notification this app has posted, not only the media one, whenever a manager is
     * created.
     */
    init {
        notificationManager.cancelAll()
    }

    // Creates a new notification for this particular state.
    //
    // @param metadata - Track metadata to show in notification
    // @param state - Playback state to show in notification
    // @param token - Session token used to initialize MediaController
    //
    // @return A Notification built for the current queue item with the correct
    //         play/pause state and session info.
    fun getNotification(
        metadata: MediaMetadataCompat,
        state: PlaybackStateCompat,
        token: MediaSessionCompat.Token
    ): Notification {
        // Only STATE_PLAYING counts as playing; buffering or connecting states show the play
        // button.
        val isPlaying = state.state == PlaybackStateCompat.STATE_PLAYING
        val description = metadata.description
        val notificationBuilder: NotificationCompat.Builder = buildNotification(state, token, isPlaying, description)
        return notificationBuilder.build()
    }

    // Builds a notification that shows a full media player beneath
    // album art and play/pause buttons.
    //
    // @param state - The current `PlaybackState` from the `MediaController`.
    // @param token - The session token to feed to the `MediaStyle` of this notification
    // @param isPlaying - If `true` we show the pause button, otherwise the play button
    // @param description - The metadata for the currently queued track description
    //
    // @return - The MediaStyle `Notification`.
    private fun buildNotification(
        state: PlaybackStateCompat,
        token: MediaSessionCompat.Token,
        isPlaying: Boolean,
        description: MediaDescriptionCompat
    ): NotificationCompat.Builder {
        // Channels exist only from Android O; creating the channel first ensures CHANNEL_ID is
        // valid before the builder uses it.
        if (isAndroidOOrHigher()) {
            createChannel()
        }
        val notificationBuilder = NotificationCompat.Builder(mService, CHANNEL_ID)
        notificationBuilder
            .setSmallIcon(R.drawable.ic_play)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            mService,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )
            .setColor(
                ContextCompat.getColor(
                    mService,
                    R.color.colorPrimaryDark
                )
            )
            // Opens the podcast details screen when the notification is tapped.
            .setContentIntent(createContentIntent())
            // What the user is playing.
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            // Swiping the notification away sends a pause media button event.
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    mService,
                    PlaybackStateCompat.ACTION_PAUSE
                )
            )
        // Show the pause action while playing, otherwise the play action.
        val playPauseAction: NotificationCompat.Action =
            if (isPlaying) mPauseAction else mPlayAction
        // Exactly one action is added, which keeps index 0 in the compact view pointing at it.
        notificationBuilder.addAction(playPauseAction)
        return notificationBuilder
    }

    // Make sure to do this before you create the notification.
    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // An existing channel keeps its first settings; changes to name, importance or vibration
        // here only apply after the channel is deleted or the app reinstalled.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // The user-visible name of the channel.
            val name: CharSequence = "MediaSession"

            // The user-visible description of the channel.
            val description = "MediaSession and MediaPlayer"

            // Low importance posts silently, so lights and vibration set below may not take
            // effect.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)

            // Configure the notification channel.
            mChannel.description = description
            mChannel.enableLights(true)

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            // Alternating off/on durations in milliseconds, starting with a 100 ms delay.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(mChannel)
            Log.d(TAG, "createChannel: New channel created")
        } else {
            Log.d(TAG, "createChannel: Existing channel reused")
        }
    }

    private fun isAndroidOOrHigher(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    // Does nothing in this instance besides logging.
    fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
    }

    // @return PendingIntent that opens the podcast details screen.
    private fun createContentIntent(): PendingIntent {
        val openUI = Intent(mService, PodcastDetails::class.java)
        openUI.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_UPDATE_CURRENT is only added on Android S and above; both branches are immutable,
        // as S requires a mutability flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PendingIntent.getActivity(
                mService, REQUEST_CODE,
                openUI, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }else{
            PendingIntent.getActivity(
                mService, REQUEST_CODE,
                openUI, PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * NOTIFICATION_ID is public so the service can post and update this same notification.
     */
    companion object {
        // ID of the media notification.
        const val NOTIFICATION_ID = 412

        // Request Code for starting our activity in `createContentIntent()`
        private const val REQUEST_CODE = 501

        // ID of the particular `NotificationChannel` group being used.
        private const val CHANNEL_ID = "com.example.android.musicplayer.channel"

        // This is a simple TAG that will be used for logging in `MediaNotificationManager`
        private val TAG = MediaNotificationManager::class.java.simpleName
    }
}
