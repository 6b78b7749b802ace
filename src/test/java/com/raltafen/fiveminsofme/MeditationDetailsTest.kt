/*
 * Plays a meditation track through MeditationDetails using Firestore, a temporary Storage folder
 * and Robolectric's shadow media player. open writes the audio file and an avatar, optionally adds
 * the speaker record, registers a five-minute duration for the file and launches the screen with
 * one encoded list entry. The tests toggle play and pause, advance the main looper a minute and
 * check the SoundStatus and podcastTracker records left by leaving. A second path checks that
 * leaving through the lifecycle releases the player and leaves no scheduled updates.
 */
package com.raltafen.fiveminsofme

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeditationDetailsTest {
    /**
     * A fresh folder for each test, used as the Storage root through the firebase.storage.dir
     * property set in open.
     */
    @get:Rule val storage = TemporaryFolder()

    /**
     * Removes the property so a later test in the same JVM does not point at this test's folder.
     */
    @After fun clearStorageDir() { System.clearProperty("firebase.storage.dir") }

    /** Opens a five-minute track of Ann's, with her avatar in Storage when [speaker] is set. */
    private fun open(uid: String, speaker: Boolean = true): ActivityController<MeditationDetails> {
        SplashActivity.openedFromNotification = false // as after a launch without extras
        System.setProperty("firebase.storage.dir", storage.root.path)
        // Runs AsyncTask work inline on the calling thread, so downloads and loads complete inside
        // the test.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val audio = File(storage.newFolder("m"), "calm.mp3").apply { writeBytes(ByteArray(8)) }
        File(storage.newFolder("s"), "ann.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Registers 300000 ms for the audio's data source, which is why the total duration reads
        // 05:00. The 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(audio).toString()), ShadowMediaPlayer.MediaInfo(300000, 0))
        val db = FirebaseFirestore.getInstance()
        db.collection("user").document(uid).set(mapOf("uid" to uid))
        if (speaker) db.collection("speaker").add(mapOf("speakerName" to "Ann", "speakerAvatar" to "s/ann.png"))
        // The list entry is split on ~/~. 1700000000 comes back as audio_id and podcastId, Ann
        // matches the speaker record, and m/calm.mp3 is the file written above, relative to the
        // Storage root.
        val intent = Intent(RuntimeEnvironment.getApplication(), MeditationDetails::class.java).putExtra("position", 0)
            .putExtra("categoryName", "5 minutes").putExtra("data", true).putExtra("pdata", true)
            .putStringArrayListExtra("list", arrayListOf("false~/~1700000000~/~calm~/~Ann~/~Breathe in~/~m/calm.mp3~/~a1~/~No"))
        return Robolectric.buildActivity(MeditationDetails::class.java, intent).setup().also { idle() }
    }

    /**
     * Reads the activity's private mediaPlayer field by reflection. The nullable cast returns null
     * if no player has been created.
     */
    private fun player(activity: MeditationDetails) =
        MeditationDetails::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as MediaPlayer?

    @Test
    fun playPauseDrivesPlayerAndLeavingStoresStatus() {
        val uid = signedInUser()
        val db = FirebaseFirestore.getInstance()
        val activity = open(uid).get()
        assertEquals("Breathe in", activity.findViewById<TextView>(R.id.podcastDescription).text.toString())
        assertEquals("05:00", activity.findViewById<TextView>(R.id.totalDuration).text.toString())
        val player = player(activity)!!
        val button = activity.findViewById<ImageView>(R.id.now_playing_play_pause_button)
        button.performClick()
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(button.drawable).createdFromResId)
        // Advancing the main looper 60 seconds moves playback one minute, and that later appears
        // as listenedTime 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        button.performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(button.drawable).createdFromResId)

        activity.onBackPressed(); idle()
        activity.onBackPressed(); idle()
        assertTrue(activity.isFinishing)
        val status = db.collection("SoundStatus").get().result!!.documents.single()
        // One minute into a five-minute track leaves audio_status 1 for this uid and audio id.
        assertEquals(listOf(uid, "1700000000", "1"), listOf(status["uid"], status["audio_id"], status["audio_status"]))
        val tracked = db.collection("podcastTracker").get().result!!.documents.filter { it["listenedTime"] == "60" }
        assertEquals(2, tracked.size) // one record for each back press
        // totalDuration is stored in whole minutes: 300000 ms / 60000 = 5.
        assertEquals(listOf("1700000000", uid, "5"), listOf(tracked[0]["podcastId"], tracked[0]["userId"], tracked[0]["totalDuration"]))
    }

    @Test
    fun playsWithoutSpeakerAndLeavingViaHomeReleasesPlayerAndStopsUpdates() {
        val controller = open(signedInUser(), speaker = false)
        val player = player(controller.get())!!
        controller.get().findViewById<ImageView>(R.id.now_playing_play_pause_button).performClick()
        assertTrue(player.isPlaying)
        // Pause, stop and destroy, without a back press, must put the shadow player in END, its
        // released state. The main looper must then have no pending task, which
        // nextScheduledTaskTime reports as zero.
        controller.pause().stop().destroy(); idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
