/*
 * Runs PodcastDetails against a local Storage folder, Firestore and Robolectric's media player.
 * The track list comes from the 5min preferences as a JSON array of ~/~ separated entries. The
 * first test plays, seeks forward four times, pauses through the posted notification's action,
 * then leaves and checks SoundStatus, podcastTracker and that the player is released. The second
 * shows that a missing speaker record, and later a deleted audio file, still leave a usable
 * screen.
 */
package com.raltafen.fiveminsofme

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PodcastDetailsTest {
    @After
    fun restore() {
        // Both tests set the shared flag to false before launching, and this puts it back to true
        // afterwards.
        SplashActivity.openedFromNotification = true
        System.clearProperty("firebase.storage.dir")
    }

    @Test
    fun playPauseAndSeekReachThePlayerAndLeavingStoresListenStatus() {
        val app = RuntimeEnvironment.getApplication()
        val uid = signedInUser()
        val bucket = storageFolder()
        val audio = File(bucket, "calm.mp3").apply { writeBytes(ByteArray(8)) }
        // Copies a real drawable from the app's resources, resolved from the working directory, so
        // the avatar is a valid PNG.
        File("src/main/res/drawable/img1.png").copyTo(File(bucket, "ann.png"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(300000, 0))
        var player: MediaPlayer? = null
        // Captures the MediaPlayer the activity creates, since the test has no other handle on it.
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        FirebaseFirestore.getInstance().collection("speaker").add(mapOf(
            "speakerName" to "Ann", "speakerAvatar" to "ann.png", "speakerLink" to "https://example.com/ann"))
        // No list extra is passed in this test, so the track comes from this preference and
        // position 0 picks its only entry.
        app.getSharedPreferences("5min", 0).edit().putString("list", Gson().toJson(listOf(
            "false~/~1700000000~/~Calm Mind~/~Ann~/~Breathe~/~calm.mp3~/~a1~/~No"))).commit()
        SplashActivity.openedFromNotification = false
        val intent = Intent(app, PodcastDetails::class.java).putExtra("position", 0)
            .putExtra("categoryName", "wellness").putExtra("data", true)
        val controller = Robolectric.buildActivity(PodcastDetails::class.java, intent).setup()
        val activity = controller.get()
        idle()
        assertEquals("Calm Mind", activity.findViewById<TextView>(R.id.nowPlayingPodcastName).text.toString())
        assertEquals("05:00", activity.findViewById<TextView>(R.id.totalDuration).text.toString())
        val button = activity.findViewById<ImageView>(R.id.now_playing_play_pause_button)
        button.performClick()
        assertEquals(true, player!!.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(button.drawable).createdFromResId)
        // Four forwardseek clicks take the player from 0 to 60000 ms, that is 15000 ms a click.
        repeat(4) { activity.findViewById<ImageView>(R.id.forwardseek).performClick(); idle() }
        assertEquals(60000, player!!.currentPosition)
        // Notification id 1 carries the player controls. Sending actions[1] must pause the player
        // and swap the screen's icon back to play.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        posted.actions[1].actionIntent.send()
        idle()
        assertEquals(false, player!!.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(button.drawable).createdFromResId)
        // A back press followed by pause must leave one status and one tracker record.
        // listenedTime 60 is the 60000 ms reached by seeking.
        activity.onBackPressed()
        controller.pause()
        idle()
        val status = FirebaseFirestore.getInstance().collection("SoundStatus").whereEqualTo("uid", uid).get().result.documents.single()
        assertEquals("1700000000" to "1", status.getString("audio_id") to status.getString("audio_status"))
        val tracked = FirebaseFirestore.getInstance().collection("podcastTracker").get().result.documents.single()
        assertEquals("1700000000" to "60", tracked.getString("podcastId") to tracked.getString("listenedTime"))
        controller.stop().destroy()
        // Advances one second so pending posts run before checking that the player reached END and
        // nothing stays scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun unknownSpeakerOrMissingAudioLeavesTheScreenUsable() {
        val app = RuntimeEnvironment.getApplication()
        signedInUser()
        val bucket = storageFolder()
        val audio = File(bucket, "calm.mp3").apply { writeBytes(ByteArray(8)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(300000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        app.getSharedPreferences("5min", 0).edit().putString("list", Gson().toJson(listOf(
            "false~/~1700000000~/~Calm Mind~/~Ann~/~Breathe~/~calm.mp3~/~a1~/~No"))).commit()
        SplashActivity.openedFromNotification = false
        val intent = Intent(app, PodcastDetails::class.java).putExtra("position", 0).putExtra("categoryName", "wellness")
        val activity = Robolectric.buildActivity(PodcastDetails::class.java, intent).setup().get()
        idle()
        activity.findViewById<ImageView>(R.id.now_playing_play_pause_button).performClick()
        assertEquals(true, player!!.isPlaying)
        // With the file deleted, the second launch must end with a toast asking to try again and
        // no dialog left showing.
        audio.delete()
        Robolectric.buildActivity(PodcastDetails::class.java, intent).setup()
        idle()
        assertEquals(false to "Please try again after sometimes",
            ShadowDialog.getLatestDialog().isShowing to ShadowToast.getTextOfLatestToast())
    }
}
