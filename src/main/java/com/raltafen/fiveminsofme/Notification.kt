/*
 * Builds and posts a media-style playback notification for a Track, with rewind, play/pause and
 * forward buttons whose taps are broadcast to NotificationActionService, each carrying one of the
 * BT_* action strings. Every call to createNotification creates a new MediaSessionCompat, releases
 * the previous one held in lastSession, and ties the notification's MediaStyle to the new
 * session's token. On API 26 and above, the notification is built on CHANNEL_ID, kept in the
 * notification field, marked ongoing and posted with id 1. Below API 26, it is built without a
 * channel and posted with id 0. A later call with the same id replaces the notification already on
 * screen.
 */
package com.raltafen.fiveminsofme

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class Notification {
    companion object{

        /**
         * Channel id passed to the builder on API 26 and above, so the notification is posted to
         * this channel.
         */
        const val CHANNEL_ID = "com.demo.android"
        const val CHANNEL_NAME = "Demo"
        /**
         * These action strings tell the three buttons apart: each one is set as the Intent action,
         * and NotificationActionService forwards it as "actionName".
         */
        const val BT_REWIND = "bt_rew"
        const val BT_PLAY = "bt_play"
        const val BT_PAUSE = "bt_pause"
        const val BT_FORWARD = "bt_frd"
        /**
         * Assigned only in the API 26+ branch, so reading it before the first such call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var notification: android.app.Notification
        /**
         * The session of the last notification posted; the next call releases it.
         */
        private var lastSession: MediaSessionCompat? = null

        /**
         * playPauseIcon is a drawable resource id for the middle action, so the caller can pass a play
         * or pause icon to match the current state.
         */
        fun createNotification(context: Context,track:Track,playPauseIcon:Int){
            // Chooses between the channel-based path for API 26 and above and the older path below
            // it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = NotificationManagerCompat.from(context)
                // Media Style Notif
                val mediaButtonReceiver = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_IMMUTABLE
                )

                // A new session is created on every call, replacing and releasing the last one,
                // and the notification's MediaStyle is tied to this session's token.
                val mediaSession = MediaSessionCompat(context, "tag", null, mediaButtonReceiver)
                // Releases the previous session before the new one replaces it, so only one
                // session created here stays open. On the first call lastSession is null and
                // nothing is released.
                lastSession?.release()
                lastSession = mediaSession
                // Activates the session so that media controllers can see it.
                mediaSession?.isActive = true

                // An explicit Intent to NotificationActionService; its action is the only value
                // that differs between the three buttons.
                val bt_rew_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_REWIND)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                val bt_rew_pending: PendingIntent
                // From API 31 the PendingIntent is given FLAG_UPDATE_CURRENT together with
                // FLAG_IMMUTABLE; below that it gets only FLAG_IMMUTABLE. All three buttons use
                // request code 0, but their Intents have different actions, so each button gets
                // its own PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bt_rew_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_rew_intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                } else {
                    bt_rew_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_rew_intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )

                }

                val bt_play_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_PLAY)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                val bt_play_pending: PendingIntent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bt_play_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_play_intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                } else {
                    bt_play_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_play_intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )

                }

                val bt_frd_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_FORWARD)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                val bt_frd_pending: PendingIntent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bt_frd_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_frd_intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                } else {
                    bt_frd_pending =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            bt_frd_intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )

                }





                // The actions are added in the order rewind, play/pause, forward. That makes them
                // indices 0, 1 and 2, which are the numbers setShowActionsInCompactView uses to
                // show all three in the compact view.
                notification = NotificationCompat.Builder(
                    context,
                    CHANNEL_ID
                )
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(
                        track.title
                    )
                    .setContentText(
                        track.artist
                    )
                    .setLargeIcon(track.image)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(
                        R.drawable.ic_baseline_fast_rewind_24,
                        "Rewind",
                        bt_rew_pending
                    )
                    .addAction(
                        playPauseIcon,
                        "Play",
                        bt_play_pending
                    )
                    .addAction(
                        R.drawable.ic_baseline_fast_forward_24,
                        "Forward",
                        bt_frd_pending
                    )

                    .setStyle(
                        androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(mediaSession.sessionToken)
                    ).build()


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Publishes a duration of 0 as the session metadata.
                    mediaSession?.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putLong(
                                MediaMetadataCompat.METADATA_KEY_DURATION,
                                0
                            )
                            .build()
                    )
                    // Reports the state as playing at position 0 with speed 0f, and advertises
                    // ACTION_SEEK_TO as the only supported action.
                    mediaSession?.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0f)
                            .setActions(PlaybackStateCompat.ACTION_SEEK_TO)
                            .build()
                    )
                }
                // Set on the built Notification object, so the ongoing flag is added after
                // build(); an ongoing notification cannot be swiped away by the user.
                notification.flags =
                    notification.flags or android.app.Notification.FLAG_ONGOING_EVENT
                // Uses id 1, so each call on API 26+ replaces the notification from the previous
                // call.
                notificationManager.notify(1, notification)

            } else{

                // This session gets no media-button PendingIntent and is not set active, but it
                // still replaces and releases the last session in the same way.
                val mediaSessionCompat = MediaSessionCompat(context, "tag")
                lastSession?.release()
                lastSession = mediaSessionCompat
                val bt_rew_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_REWIND)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                // Below API 26 the PendingIntents are given only FLAG_UPDATE_CURRENT. As above,
                // the different actions keep the three PendingIntents separate even though they
                // share request code 0.
                val bt_rew_pending = PendingIntent.getBroadcast(
                    context, 0, bt_rew_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                val bt_play_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_PLAY)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                val bt_play_pending = PendingIntent.getBroadcast(
                    context, 0, bt_play_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                val bt_frw_intent =
                    Intent(context, NotificationActionService::class.java).setAction(BT_FORWARD)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                val bt_frw_pending = PendingIntent.getBroadcast(
                    context, 0, bt_frw_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Built without a channel id, with the same three actions in the same order as the
                // API 26+ path, so indices 0, 1 and 2 again match the compact view.
                val builder = NotificationCompat.Builder(
                    context
                )
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(
                        track.title
                    )
                    .setContentText(
                        track.artist
                    )
                    .setLargeIcon(track.image)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(
                        R.drawable.ic_baseline_fast_rewind_24,
                        "Rewind",
                        bt_rew_pending
                    )
                    .addAction(
                        playPauseIcon,
                        "Play",
                        bt_play_pending
                    )
                    .addAction(
                        R.drawable.ic_baseline_fast_forward_24,
                        "Forward",
                        bt_frw_pending
                    )

                    .setStyle(
                        androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(mediaSessionCompat.sessionToken)
                    )
                // Posts through the platform NotificationManager with id 0. This notification is
                // not stored in the notification field and is not flagged as ongoing.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(0, builder.build())
            }
        }


    }
}
