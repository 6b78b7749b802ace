/*
 * Shows one audio item's details and plays it through a single MediaPlayer, with seek buttons, a
 * seek bar, a volume bar, a collapsible now-playing panel and notification controls. onCreate
 * picks the item in one of two ways: when SplashActivity.openedFromNotification is set, it comes from a Firestore
 * "podcast" query by audio id; otherwise it comes from a Gson-encoded string list in the "5min"
 * preferences at the intent's position. Each entry is a "~/~"-joined record that loadData splits,
 * shows, enriches with the speaker document and passes to playmusic, which resolves the Storage
 * URL, prepares the player and starts the UpdateSongTime loop. TrackLoadTask builds the Track that every
 * notification call reads as tracks[0]. Leaving the screen writes a listen status to SoundStatus
 * through updateStatus and saveListenStatus, and onPause adds a podcastTracker entry.
 */
package com.raltafen.fiveminsofme

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import com.raltafen.fiveminsofme.model.isPlaySoundArr
import com.raltafen.fiveminsofme.model.isPlaySoundStatus

import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implements Playable, so the notification broadcast receiver and the play buttons drive playback
 * through onTrackPlay, onTrackPause, onTrackForward and onTrackRewind.
 */
class PodcastDetails : BaseActivity(), Playable {

    /**
     * Set only by onTrackPlay and onTrackPause. playPause changes the player without touching it,
     * and the receiver and both play buttons branch on this flag, not on mediaPlayer.isPlaying.
     */
    private var isPlaying = false
    private lateinit var handler: Handler
    /**
     * Its body only reschedules itself every 500 ms on handler. onTrackPlay posts it and
     * onTrackPause removes it.
     */
    private lateinit var runnable: Runnable
    private var audioManager: AudioManager? = null
    private var volumeSeekbar: SeekBar? = null
    private lateinit var notificationManager: NotificationManager
    /**
     * Created eagerly and set to null after release in onBackPressed and onDestroy. Every later
     * !! use assumes nothing touches the player once it has been released.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()


    /**
     * Replaced by a new list in loadData's avatar callback and filled in the background by TrackLoadTask.
     * tracks[0] exists only after TrackLoadTask's doInBackground has added it, and playPause, onTrackPlay
     * and onTrackPause post the notification only once it does.
     */
    private var tracks: MutableList<Track> = arrayListOf()
    /**
     * Shows and hides the loading dialog for the first load, when loadCount is 0. Later loads build their
     * own AlertDialog in playmusic.
     */
    lateinit var dialogHelper: openAndCloseDialog
    /**
     * Track length in milliseconds, taken from the prepared player and used as the max of both
     * progress bars.
     */
    private var finalTime: Long = 0
    /**
     * Last polled playback position in milliseconds. UpdateSongTime refreshes it, and the seek bar
     * listener formats its label from it.
     */
    private var startTime: Long = 0
    /**
     * Formats the record's epoch-seconds field as day, full month name and year for the date
     * label.
     */
    val df: DateFormat = SimpleDateFormat("dd MMMM yyyy")
    /**
     * True while the now-playing panel counts as shown. onBackPressed then only collapses the
     * panel instead of leaving the screen.
     */
    var isNowPlaying = false
    lateinit var categoryName: String
    var status: String = ""
    /**
     * Seconds listened, as a string, stored by updateStatus and sent by podCastTracker. It stays
     * empty until updateStatus has run.
     */
    private var listenedTime: String = ""
    /**
     * Whole minutes of the track's duration, as a string, stored by updateStatus for
     * podCastTracker.
     */
    private var totalTime: String = ""
    /**
     * Field 1 of the selected record. It is the audio_id key for SoundStatus queries and the
     * podcastId in podcastTracker, while loadData reads the same field as epoch seconds for the
     * date.
     */
    var mainID = ""
    /**
     * The "~/~"-joined records. sentPostion indexes into this list.
     */
    var list: java.util.ArrayList<String>? = null
    /**
     * Counts completed loads in playmusic. At 0, the load uses dialogHelper and does not start
     * playback; above 0, it uses an inline dialog and starts playback at once. TrackLoadTask only posts a
     * notification when its copy of loadCount is above 1.
     */
    var loadCount = 0
    private var sharedPreferences: SharedPreferences? = null
    private var uid = ""
    /**
     * onPause skips podCastTracker once this is true. It is only set inside the tracker's second
     * query callback, after that query succeeds.
     */
    private var isPushed: Boolean = false
    /**
     * Ensures the three-argument saveListenStatus creates at most one new SoundStatus document during this
     * activity's life.
     */
    private var isFirst: Boolean = true
    var mainPos = 0
    /**
     * Index of the record to open, passed to TrackLoadTask as pos. A missing "position" extra gives 1
     * here, while mainPos gets -1.
     */
    var sentPostion: Int? = null
    /**
     * When true, onCreate marks the now-playing panel as shown.
     */
    var data: Boolean = false
    /**
     * Filled only on the notification path, from the Firestore documents whose audio_id matches
     * audioid.
     */
    val podcastList = ArrayList<podcastListDataClass>()
    /**
     * Storage download URL of the current audio, set just before it is handed to the player.
     */
    var mySongUri: Uri? = null

    /**
     * The "audioId" intent extra, read only when SplashActivity.openedFromNotification is set.
     */
    var audioid = ""

    /**
     * Polls the player, writes the position as mm:ss into both labels, sets the seek bar and the
     * mini progress bar, then schedules itself again 100 ms later. For example, at 75,500 ms,
     * toMinutes gives 1 and toSeconds gives 75 - 60 = 15, so the labels show "01:15".
     */
    private val UpdateSongTime: Runnable = object : Runnable {
        override fun run() {
            // After onBackPressed nulls the player, the !! throws and the catch keeps the loop
            // running with startTime holding its last value.
            try {
                startTime = mediaPlayer!!.currentPosition.toLong()
            } catch (e: Exception) {
                Log.e("run: Exception", e.message.toString())
            }
            var currentPosition: TextView? = findViewById(R.id.currentPosition)

            if (currentPosition != null) {
                currentPosition.text = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(startTime),
                    TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(startTime)
                    )
                )
            }

            var currentPosition2: TextView? = findViewById(R.id.currentPosition2)

            if (currentPosition2 != null) {
                currentPosition2.text = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(startTime),
                    TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(startTime)
                    )
                )
            }
            // Both bars use milliseconds, matching the max values playmusic sets from the
            // duration.
            findViewById<SeekBar>(R.id.song_seekbar)?.progress = startTime.toInt()
            findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.progress = startTime.toInt()

            handler.postDelayed(this, 100) //handler to change the current position and the seek bar of MediaPlayer every 100 millis.

        }
    }


    /**
     * The order matters. Layout and preferences come first, then the record is chosen and loaded,
     * then the receiver, the click handlers and the volume bar are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_podcast_details)
        // Kept hidden until TrackLoadTask's onPostExecute shows it, once the track's artwork has been
        // decoded.
        findViewById<LinearLayout>(R.id.bottom_music_bar).visibility = GONE
        sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // Falls back to an empty string when no user id is stored, and Firestore queries below
        // then match on "".
        uid = sharedPreferences?.getString("userId", "").toString()
        dialogHelper = openAndCloseDialog(this)

        // Notification path: the record is rebuilt from Firestore instead of being read from
        // preferences.
        if (SplashActivity.openedFromNotification) {
            audioid = intent.getStringExtra("audioId").toString()
            val db = FirebaseFirestore.getInstance()
            // This query is asynchronous, so the rest of onCreate, including the data check, runs
            // before list, sentPostion and data are filled on this path.
            db.collection("podcast").whereEqualTo("audio_id", audioid).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            podcastList.add(document.toObject(podcastListDataClass::class.java))
                            // Set again for each matching document, so the last one wins.
                            categoryName =
                                document.get("podcastSubcategory").toString()
                            findViewById<TextView>(R.id.podcastCategory).text = categoryName

                        }
                        var list = ArrayList<String>()
                        for (pldc in podcastList) {
                            // Builds the record as fields 0 to 7: trial, available, name, speaker,
                            // description, file, audio_id and "Yes". loadData then reads 1 as the
                            // date, 2 as the name, 3 as the speaker, 4 as the description, 5 as
                            // the file path and 6 as the audio id.
                            val string =
                                "" + pldc.podcastTrial + "~/~" + pldc.podcastAvailable +
                                        "~/~" + pldc.podcastName +
                                        "~/~" + pldc.podcastSpeakerName +
                                        "~/~" +
                                        pldc.podcastDesc + "~/~" + pldc.podcastFile + "~/~" + pldc.audio_id + "~/~Yes"
                            list.add(string)
                        }
                        sentPostion = 0
                        mainPos = 0
                        data = true
                        this.list = list

                        try {
                            // With no matching documents, the list is empty, list[0] throws, and
                            // the catch shows the retry toast instead of loading.
                            var fields = list[sentPostion!!].split("~/~").toTypedArray()
                            loadData(fields)
                            Log.e("njderror12", fields.toString())
                            mainID = fields[1]
                        } catch (e: Exception) {
                            Toast.makeText(
                                this@PodcastDetails,
                                "Please try again after sometimes",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
        } else {
            try {
                // sentPostion and mainPos read the same extra with different defaults, 1 and -1.
                sentPostion = intent.getIntExtra("position", 1)
                mainPos = intent.getIntExtra("position", -1)
                categoryName = intent.getStringExtra("categoryName").toString()
                findViewById<TextView>(R.id.podcastCategory).text = categoryName
                data = intent.getBooleanExtra("data", false)
                Log.e("TAG", "openSongActivity1: " + data)
                // The "defaultName" fallback is not a JSON array, so a missing key makes Gson
                // throw and lands in the catch, which leaves the screen unloaded.
                val json =
                    getSharedPreferences("5min", Context.MODE_PRIVATE).getString("list", "defaultName")
                Log.e("TAG", "json: " + json)
                var type = object : TypeToken<java.util.ArrayList<String>>() {}.type
                list = Gson().fromJson<java.util.ArrayList<String>>(json, type)
                Log.e("TAG", "openSongActivity4: " + list)
                Log.e("TAG", "openSongActivity3: " + list)
                // sentPostion must be a valid index into the stored list, or the catch logs the
                // error and nothing loads.
                var fields = list!![sentPostion!!].split("~/~").toTypedArray()
                loadData(fields)
                mainID = fields[1]
            } catch (e: Exception) {
                Log.e("error", e.message.toString())
            }
        }

        // Only meaningful on the preferences path, since the Firestore path sets data later,
        // inside its callback.
        if (data) {
            isNowPlaying = true
        }


        // The channel, the "TRACKS_TRACKS" receiver registration and ClearFromRecentService only
        // happen on API 26 and newer.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("com.demo.android", "Demo", NotificationManager.IMPORTANCE_LOW)
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            registerReceiver(broadcastReceiver, IntentFilter("TRACKS_TRACKS"))
            startService(Intent(baseContext, ClearFromRecentService::class.java))
        }
        handler = Handler()
        // Scheduled by onTrackPlay and removed by onTrackPause. It only reposts itself.
        runnable = Runnable { handler.postDelayed(runnable, 500) }
        // A track that plays to its end counts as paused, so the next tap starts it again.
        mediaPlayer?.setOnCompletionListener { onTrackPause() }
        // Opens the link label's current text as a URI with ACTION_VIEW. The text is set by
        // loadData from the speaker's speakerLink field.
        findViewById<TextView>(R.id.speakerLink)?.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse((findViewById<TextView>(R.id.speakerLink).text).toString())
            startActivity(i)
        }
        initControls()

        findViewById<CardView>(R.id.PodcastShare)?.setOnClickListener {
            // Disabled for one second so a quick second tap cannot open a second chooser.
            // onBackPressed re-enables it as well.
            findViewById<CardView>(R.id.PodcastShare).isEnabled = false
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    " 5 Minutes for Me App\nListen to audio's from speakers on the 5 Minutes for Me App. " + "\nClick the link below to download \nhttps://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme"
                )
            }
            val shareIntent = Intent.createChooser(sendIntent, "Send To")
            startActivity(shareIntent)
            Handler().postDelayed(Runnable {
                findViewById<CardView>(R.id.PodcastShare).isEnabled = true
            }, 1000)
        }
        // Only hides the panel with a slide-down animation. Playback continues.
        findViewById<LinearLayout>(R.id.hideNowPlaying).setOnClickListener {
            isNowPlaying = false
            findViewById<FrameLayout>(R.id.nowPlayingView)?.animation =
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.slide_down
                )
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = GONE
        }
        // Tapping the mini bar brings the panel back and marks it shown for onBackPressed.
        findViewById<LinearLayout>(R.id.bottom_music_bar).setOnClickListener {
            isNowPlaying = true
            findViewById<FrameLayout>(R.id.nowPlayingView)?.animation =
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.slide_up
                )
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = VISIBLE
        }
        findViewById<ImageView>(R.id.podcastDetailsBackButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.backseek).setOnClickListener {
            // Moves back 15 s, clamped at the start. At 9,000 ms, m is -6,000, so the player seeks
            // to 0.
            val m = mediaPlayer?.currentPosition?.minus(15000)
            if (m != null) {
                if (m >= 0) {
                    mediaPlayer?.seekTo(m)
                } else {
                    mediaPlayer?.seekTo(0)
                }
            }
        }
        findViewById<ImageView>(R.id.forwardseek).setOnClickListener {
            // Moves forward 15 s, clamped at the duration. At 295,000 of 300,000 ms, m is 310,000,
            // so the player seeks to 300,000.
            val m = mediaPlayer?.currentPosition?.plus(15000)
            if (m != null) {
                if (m <= mediaPlayer!!.duration) {
                    mediaPlayer?.seekTo(m)
                } else {
                    mediaPlayer?.seekTo(mediaPlayer!!.duration)
                }
            }
        }
        findViewById<CardView>(R.id.bottom_play_pause_button).setOnClickListener {
            // status is assigned here, but the play and pause path below never reads it.
            status = "1"
            playPause()
            if (isPlaying) {
                onTrackPause()
            } else {
                onTrackPlay()
            }
        }
        findViewById<ImageView>(R.id.now_playing_play_pause_button).setOnClickListener {
            status = "1"
            playPause()
            if (isPlaying) {
                onTrackPause()
            } else {
                onTrackPlay()
            }
        }


        findViewById<SeekBar>(R.id.song_seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                // Seeks only for user drags. The label text comes from startTime, the last polled
                // position, not from progress. The label is then centred over the thumb: scrubber
                // is the track width without padding, and thumbPos = paddingLeft + scrubber *
                // progress / max. With width 1000, padding 20 on each side and progress at half of
                // max, thumbPos = 20 + 960 / 2 = 500, so x = seek bar x + 500 - half the label
                // width.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        mediaPlayer?.seekTo(progress)
                    }
                    var positionText = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(startTime),
                        TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(startTime)
                        )
                    )
                    findViewById<TextView>(R.id.currentPosition)?.text = positionText
                    findViewById<TextView>(R.id.currentPosition2)?.text = positionText

                    val scrubber = seekBar!!.width - seekBar.paddingLeft - seekBar.paddingRight
                    val thumbPos =
                        seekBar.paddingLeft + (scrubber * seekBar.progress / seekBar!!.max)
                    // measure(0, 0) is called so getMeasuredWidth is valid before the label has
                    // been laid out.
                    findViewById<TextView>(R.id.currentPosition)?.measure(0, 0)
                    val textW: Int = findViewById<TextView>(R.id.currentPosition)?.getMeasuredWidth()!! / 2
                    findViewById<TextView>(R.id.currentPosition)?.x =
                        (seekBar.x + thumbPos - textW)

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })
        // initControls already ran, so this listener replaces the one it set on the same bar. Both
        // do the same thing.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val maxVol = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val curVol = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        findViewById<SeekBar>(R.id.volume_seek).max = maxVol
        findViewById<SeekBar>(R.id.volume_seek).progress = curVol
        findViewById<SeekBar>(R.id.volume_seek)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Flag 0 changes the music stream volume without showing the system volume UI.
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?)
                {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?)
                {

                }
            })
    }

    /**
     * Toggles from the player's real state and swaps both icons and the notification to match.
     * The notification is posted only once TrackLoadTask has added tracks[0].
     */
    fun playPause()
    {
        if( mediaPlayer!!.isPlaying )
        {
            // Stopping
            tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_play) }
            findViewById<ImageView>(R.id.bottom_play_pause_image)?.setImageResource(R.drawable.ic_play)
            findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_play )
            mediaPlayer!!.pause()
        }
        else if (!mediaPlayer!!.isPlaying ) {
            // Playing
            tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_pause) }
            findViewById<ImageView>(R.id.bottom_play_pause_image)?.setImageResource(R.drawable.ic_pause)
            findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_pause )

            mediaPlayer!!.start()
        }
    }

    /**
     * Binds the volume bar to the music stream's range and current level. Any failure is only
     * logged.
     */
    private fun initControls() {
        try {
            volumeSeekbar = findViewById<SeekBar>(R.id.volume_seek)
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

            volumeSeekbar!!.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volumeSeekbar!!.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            volumeSeekbar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
        } catch (e: Exception) {
            Log.e("initControls: ", e.message.toString())
        }

    }

    /**
     * Splits the work across async and sync steps: the speaker lookup and avatar download run as
     * callbacks, while the date, labels and playmusic call run right away. Expects a record with
     * at least seven fields.
     */
    private fun loadData(fields: Array<String>) {

        // Looks up the speaker by field 3, the speaker name, and keeps only the first match.
        FirebaseFirestore.getInstance().collection("speaker")
            .whereEqualTo("speakerName", fields[3]).limit(1).get()
            .addOnSuccessListener {
                if (!it.isEmpty) {
                    // The link row is shown only when the speaker document has a speakerLink
                    // field. Otherwise both link views are hidden.
                    if (it.documents[0].get("speakerLink") != null) {
                        var userdocid = ""

                        var speakername = it.documents[0].get("speakerName").toString()
                        findViewById<TextView>(R.id.show_link)?.visibility = VISIBLE
                        findViewById<TextView>(R.id.speakerLink)?.visibility = VISIBLE
                        findViewById<TextView>(R.id.speakerLink)?.text = it.documents[0].get("speakerLink").toString()
                        // Replaces the plain text just set with an underlined version built
                        // through Html.fromHtml.
                        findViewById<TextView>(R.id.speakerLink)?.text = Html.fromHtml(
                            "<u>" + it.documents[0].get("speakerLink") +
                                    "</u>"
                        )
                        val userQuery = FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid", uid)
                        userQuery.get().addOnCompleteListener { doc ->
                            if (doc.isSuccessful) {
                                for (d in doc.result!!) {
                                    userdocid = d.id
                                }
                                val db = FirebaseFirestore.getInstance()
                                db.collection("podcast").whereEqualTo("audio_id", fields[6])
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.speakerLink)?.visibility = GONE
                        findViewById<TextView>(R.id.show_link)?.visibility = GONE
                    }

                    // Resolves the speakerAvatar storage path to a download URL, then loads it
                    // into both image views. If the task failed, it.result!! throws, the catch
                    // logs it, TrackLoadTask never runs, and tracks stays empty.
                    FirebaseStorage.getInstance().reference.child(it.documents[0].get("speakerAvatar").toString()).downloadUrl.addOnCompleteListener {

                        try {
                            Picasso.with(this@PodcastDetails).load(it.result!!)
                                .placeholder(R.drawable.loading)
                                .into(findViewById<ImageView>(R.id.podcastSpeakerImage))

                            Picasso.with(this@PodcastDetails).load(it.result!!)
                                .placeholder(R.drawable.loading)
                                .into(findViewById<ImageView>(R.id.nowPlayingSongImage))
                            // A new empty list, so TrackLoadTask's single add makes the new track
                            // tracks[0].
                            tracks = ArrayList()
                            // Passes loadCount as it is when this callback runs. playmusic increments loadCount
                            // in its own callback, so the value depends on which finishes first.
                            // Field 2 becomes the track title and field 3 the artist.
                            TrackLoadTask(
                                loadCount,
                                this,
                                sentPostion!!,
                                tracks,
                                fields[2],
                                fields[3],
                                it.result.toString(),
                                findViewById(R.id.bottom_music_bar)
                            ).execute()
                        } catch (e: Exception) {
                            Log.d("errorInImageLoading", e.message.toString())
                        }

                    }
                } else {
                    Toast.makeText(
                        this,
                        "Speaker does not exists.", Toast.LENGTH_SHORT
                    ).show()
                }


            }
            .addOnFailureListener {
                Log.d("check", it.message.toString())
            }

        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips both images to their view outline, which only exists on API 21 and newer.
            findViewById<ImageView>(R.id.nowPlayingSongImage)?.clipToOutline = true
            findViewById<ImageView>(R.id.podcastSpeakerImage)?.clipToOutline = true
        }
        try {
            // Field 1 is read as Unix seconds and scaled to milliseconds: 1,600,000,000 becomes
            // 1,600,000,000,000. A non-numeric field throws, the catch logs it, and the date label
            // keeps its old text.
            val date = Date(fields[1].toLong() * 1000L)
            findViewById<TextView>(R.id.podcastSpeakerDate).text = df.format(date)
        } catch (e: Exception) {
            Log.e("loadData: ", e.message.toString() )
        }


        findViewById<TextView>(R.id.podcastSpeakerName)?.text = fields[3]
        findViewById<TextView>(R.id.podcastCategoryName)?.text = fields[2]
        findViewById<TextView>(R.id.nowPlayingPodcastName)?.text = fields[2]
        findViewById<TextView>(R.id.podcastDescription)?.text = fields[4]
        // Field 5, the storage file path, goes in as filePath, and field 3, the speaker name,
        // becomes the song title shown in both players.
        playmusic(fields[5], fields[3])
    }


    /**
     * Shows a loading dialog, resolves the storage path to a URL and prepares the player in the
     * background. Once it is prepared, fills the duration and position labels, then hides the
     * dialog and starts polling. When the URL or the audio cannot be loaded, hides the dialog and
     * shows the retry toast. Only loads after the first, when loadCount is above 0, start playback
     * automatically.
     */
    private fun playmusic(filePath: String, speaker: String) {
        var dialog: AlertDialog? = null
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)

        // The first load uses dialogHelper. Later loads build a non-cancelable, untitled
        // AlertDialog with a transparent background, showing an animated loading image through
        // Glide.
        if (loadCount == 0) {
            dialogHelper.showDialog()
        } else {
            val builder = AlertDialog.Builder(this)

            builder.setCancelable(false)
            val inflater = layoutInflater
            val customLayout = inflater.inflate(R.layout.loading_layout, null)
            val imageView = customLayout.findViewById<ImageView>(R.id.custom_loading_imageView)
            builder.setView(customLayout)
            dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(R.color.transparent)
                )
            )
            val imageViewTarget = GlideDrawableImageViewTarget(imageView)

            Glide.with(this).load(R.drawable.loading)
                .placeholder(R.drawable.loading)
                .centerCrop()
                .crossFade()
                .into(imageViewTarget)
            dialog.show()
        }

        FirebaseStorage.getInstance().reference.child(filePath).downloadUrl.addOnCompleteListener {
            if (it.isSuccessful) {
                // reset returns the player to its idle state so setDataSource is allowed even if
                // an earlier track was loaded.
                mediaPlayer?.reset()
                mySongUri = it.result!!
                mediaPlayer?.setDataSource(this, mySongUri!!)
                mediaPlayer?.setOnErrorListener { _, _, _ ->
                    if (loadCount == 0) dialogHelper.hideDialog() else dialog?.dismiss()
                    showToast("Please try again after sometimes")
                    true
                }
                mediaPlayer?.setOnPreparedListener {
                    findViewById<ProgressBar>(R.id.podcastDetailsLoading)?.visibility = GONE
                    findViewById<TextView>(R.id.podcastPlayingSong)?.text = speaker
                    findViewById<TextView>(R.id.nowPlayingSongName)?.text = speaker
                    if (loadCount > 0) {
                        mediaPlayer!!.start()
                    }
                    // duration is in milliseconds. For example, 300,000 ms gives 5 minutes and 0
                    // seconds, shown as "05:00" in both duration labels.
                    finalTime = mediaPlayer?.duration!!.toLong()
                    startTime = mediaPlayer?.currentPosition!!.toLong()
                    findViewById<SeekBar>(R.id.song_seekbar)?.max = finalTime.toInt()
                    findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.max = finalTime.toInt()
                    findViewById<TextView>(R.id.totalDuration)?.text = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime),
                        TimeUnit.MILLISECONDS.toSeconds(finalTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(finalTime)
                        )
                    )
                    findViewById<TextView>(R.id.totalDuration2)?.text = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(finalTime),
                        TimeUnit.MILLISECONDS.toSeconds(finalTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(finalTime)
                        )
                    )

                    findViewById<TextView>(R.id.currentPosition)?.text = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(startTime),
                        TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(startTime)
                        )
                    )
                    findViewById<TextView>(R.id.currentPosition2)?.text = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(startTime),
                        TimeUnit.MILLISECONDS.toSeconds(startTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(startTime)
                        )
                    )
                    findViewById<SeekBar>(R.id.song_seekbar)?.progress = startTime.toInt()
                    findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.progress = startTime.toInt()
                    // Closes whichever dialog was opened above, chosen by the same loadCount test.
                    if (loadCount == 0) {
                        dialogHelper.hideDialog()
                    } else {
                        dialog?.dismiss()

                    }

                    // Begins the 100 ms UpdateSongTime polling, then counts this load in loadCount.
                    handler.postDelayed(UpdateSongTime, 100)
                    loadCount++
                }
                mediaPlayer?.prepareAsync()

            } else {
                if (loadCount == 0) dialogHelper.hideDialog() else dialog?.dismiss()
                showToast("Please try again after sometimes")
            }

        }
    }

    /**
     * updateStatus runs first because it needs the live player. When the screen was opened from a
     * notification, it clears the flag, opens the home screen and finishes, and the code below
     * still runs. An open panel is only collapsed. Otherwise the player is released and the
     * activity goes back.
     */
    override fun onBackPressed() {
        updateStatus()
        findViewById<CardView>(R.id.PodcastShare).isEnabled = true
        if (SplashActivity.openedFromNotification) {
            SplashActivity.openedFromNotification = false
            startActivity(HomeScreenActivity.startIntent(this))
            finish()
        }
        if (isNowPlaying) {
            findViewById<FrameLayout>(R.id.nowPlayingView)?.animation =
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.slide_down
                )
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = GONE
            isNowPlaying = false
        } else {
            try {
                // The catch covers a player that is already null from an earlier back press.
                mediaPlayer!!.release()
                mediaPlayer = null
                super.onBackPressed()

            } catch (e: Exception) {
                Log.e("Exception onBack", e.message.toString() )
            }
        }
    }

    private fun saveListenStatus(audioId: String, audioStatus: String) {

        var isPlaySoundArrList = isPlaySoundArr()
        var db = FirebaseFirestore.getInstance()
        val soundStatus = db.collection("SoundStatus").whereEqualTo("uid", uid)
            .whereEqualTo("audio_id", audioId)
        soundStatus.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                for (document in task.result!!) {
                    val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                    isPlaySoundArrList.data.add(playSoundObj)
                }
                if (isPlaySoundArrList.data.isEmpty()) {
                    var isPlaySoundsta = isPlaySoundStatus()
                    isPlaySoundsta.audio_id = audioId
                    isPlaySoundsta.audio_status = audioStatus
                    isPlaySoundsta.uid = uid
                    val soundStatusDoc = db.collection("SoundStatus")
                        .document()
                    val soundStatusMap = mutableMapOf(
                        "audio_id" to audioId,
                        "audio_status" to audioStatus,
                        "uid" to uid
                    )
                    soundStatusDoc
                        .set(isPlaySoundsta, SetOptions.merge())
                        .addOnSuccessListener {
                            Log.e("njderror", "done")
                        }
                        .addOnFailureListener {
                            Log.e("njderror", "failed")
                        }
                        .addOnCanceledListener {
                            Log.e("njderror", "cancel")
                        }
                        .addOnCompleteListener {
                            Log.e("njderror", "complete")
                        }
                } else {
                    for (i in 0 until isPlaySoundArrList.data.size) {
                        if (isPlaySoundArrList.data[i].audio_id == audioId) {
                            soundStatus.get().addOnCompleteListener { task1 ->
                                if (task1.isSuccessful) {
                                    for (doc in task1.result!!) {
                                        try {
                                            db.collection("SoundStatus/").document(doc.id)
                                                .update("audio_status", audioStatus)
                                        } catch (e: Exception) {
                                            showToast(e.message.toString())
                                            Log.e("setTotry1: ", e.message.toString() )
                                        }
                                    }
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                                        Intent("OpenConf")
                                    )

                                } else {
                                    showToast(task1.exception.toString())
                                    Log.e("setTotry2: ", task1.exception?.message.toString() )
                                }
                            }
                        }

                    }

                }

            } else {
                showToast(task.exception.toString())
                Log.e("setTotry3: ", task.exception?.message.toString() )
            }
        }
    }


    /**
     * Classifies the current position for tracks of at least three whole minutes. It writes "2"
     * when at most 10 s remain, "0" under 10 s listened, "1" over 10 s listened, and "0" at
     * exactly 10 s. For example, a duration of 185,000 ms at 178,000 ms gives alltime 3, nowTime
     * 178 and remainTime 7, so the status is "2". A 170,000 ms track gives alltime 2, and nothing
     * is written.
     */
    private fun updateStatus() {
        var arr = String.format(
            "%02d%02d", TimeUnit.MILLISECONDS.toMinutes(
                mediaPlayer!!.currentPosition.toLong()
            ), TimeUnit.MILLISECONDS.toSeconds( mediaPlayer!!.currentPosition.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.currentPosition.toLong())
            )
        )
        // nowTime is whole seconds played, alltime is whole minutes of length, and remainTime is
        // whole seconds left.
        var nowTime = TimeUnit.MILLISECONDS.toSeconds( mediaPlayer!!.currentPosition.toLong())
        var alltime = TimeUnit.MILLISECONDS.toMinutes( mediaPlayer!!.duration.toLong())
        var remainTime = TimeUnit.MILLISECONDS.toSeconds( mediaPlayer!!.duration.toLong()) - nowTime
        listenedTime = nowTime.toString()
        totalTime = alltime.toString()

        if (alltime>=3) {
            if (remainTime <= 10) {
                saveListenStatus("2", alltime.toString(), nowTime.toString())
            } else if (nowTime < 10) {
                saveListenStatus("0", alltime.toString(), nowTime.toString())
            } else if (nowTime > 10) {
                saveListenStatus("1", alltime.toString(), nowTime.toString())
            } else {
                saveListenStatus("0", alltime.toString(), nowTime.toString())
            }
        }

    }

    /**
     * Sets audio_status to status on every SoundStatus document for uid and mainID. The first
     * query's result only gates the second, identical query whose documents are updated.
     */
    fun updateFireStore(status: String) {
        var db = FirebaseFirestore.getInstance()

        var soundStatus = db.collection("SoundStatus").whereEqualTo("uid", uid)
            .whereEqualTo("audio_id", mainID)
        soundStatus.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                soundStatus.get().addOnCompleteListener { task1 ->
                    if (task1.isSuccessful) {
                        for (doc in task1.result!!) {
                            try {
                                db.collection("SoundStatus").document(doc.id)
                                    .update("audio_status", status)
                            } catch (e: Exception) {
                                showToast(e.message.toString())
                            }
                        }
                    } else {
                        showToast(task1.exception.toString())
                    }
                }
            }
        }
    }

    /**
     * Writes the listen status for mainID. When no SoundStatus document exists for this uid, it
     * creates one, at most once per activity because of isFirst. Otherwise, for every loaded
     * document, it runs the query again, updates audio_status on all matches and sends a local
     * "OpenConf" broadcast. The query already filters on mainID, so with two documents the update
     * and broadcast each happen twice. totalDuration and listenedTime are not written.
     */
    private fun saveListenStatus(status: String, totalDuration: String, listenedTime: String) {
        var isPlaySoundArrList = isPlaySoundArr()
        var db = FirebaseFirestore.getInstance()
        val soundStatus = db.collection("SoundStatus").whereEqualTo("uid", uid)
            .whereEqualTo("audio_id", mainID)
        soundStatus.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                for (document in task.result!!) {
                    val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                    isPlaySoundArrList.data.add(playSoundObj)
                }
                if (isPlaySoundArrList.data.isEmpty()) {
                    Log.e("isPlaySoundArrList: ", "is empty")
                    var isPlaySoundsta = isPlaySoundStatus()
                    if (isFirst) {
                        isPlaySoundsta.audio_id = mainID
                        isPlaySoundsta.audio_status = status
                        isPlaySoundsta.uid = uid
                        isFirst = false
                        val soundStatusDoc = db.collection("SoundStatus")
                            .document()
                        val soundStatusMap = mutableMapOf(
                            "audio_id" to mainID,
                            "audio_status" to status,
                            "uid" to uid
                        )
                        soundStatusDoc
                            .set(isPlaySoundsta, SetOptions.merge())
                    }
                } else {
                    for (i in 0 until isPlaySoundArrList.data.size) {
                        if (isPlaySoundArrList.data[i].audio_id == mainID) {
                            soundStatus.get().addOnCompleteListener { task1 ->
                                if (task1.isSuccessful) {
                                    for (doc in task1.result!!) {
                                        try {
                                            db.collection("SoundStatus/").document(doc.id)
                                                .update("audio_status", status)
                                        } catch (e: Exception) {
                                            showToast(e.message.toString())
                                            Log.e("setTotry1: ", e.message.toString() )
                                        }
                                    }
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                                        Intent("OpenConf")
                                    )

                                } else {
                                    showToast(task1.exception.toString())
                                    Log.e("setTotry2: ", task1.exception?.message.toString() )
                                }
                            }
                        }

                    }

                }

            } else {
                showToast(task.exception.toString())
                Log.e("setTotry3: ", task.exception?.message.toString() )
            }
        }
    }


    /**
     * Finds this user's document id, keeping the last match or "" if there is none, then runs the
     * same query again and, if it succeeds, adds a podcastTracker document. The map is built when
     * the callback runs, so it holds whatever updateStatus last stored, and those strings are
     * empty if the screen was paused without a back press.
     */
    private fun podCastTracker() {
        val db = FirebaseFirestore.getInstance()
        val userQuery = db.collection("user").whereEqualTo("uid", uid)
        var userdocid = ""
        userQuery.get().addOnCompleteListener { doc ->
            if (doc.isSuccessful) {

                for (d in doc.result!!) {
                    userdocid = d.id
                }
                userQuery.get().addOnCompleteListener {
                    if (it.isSuccessful) {
                        isPushed = true
                        db.collection("podcastTracker").document()
                            .set(
                                mutableMapOf(
                                    "listenedOn" to Date(),
                                    "podcastId" to mainID,
                                    "userId" to userdocid,
                                    "totalDuration" to totalTime,
                                    "listenedTime" to listenedTime
                                ),
                                SetOptions.merge()
                            )
                    }
                }

            }


        }
    }


    /**
     * Records the listen once. Repeated pauses are skipped only after a tracker callback has set
     * isPushed.
     */
    override fun onPause() {
        super.onPause()
        if (!isPushed) {
            podCastTracker()
        }
    }

    /**
     * Formats milliseconds as mm:ss. The value is a String returned as Any, so callers call
     * toString on it.
     */
    private fun convertFormat(duration: Long): Any {
        return String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        )
    }

    /**
     * Steps back 15 s from the notification. At 20,000 ms it seeks to 5,000 and shows "00:05". At
     * 15,000 ms or less it goes to 0.
     */
    override fun onTrackRewind() {
        var cpos = mediaPlayer!!.currentPosition
        if (cpos > 15000) {
            cpos -= 15000
            findViewById<TextView>(R.id.currentPosition)?.text = convertFormat(cpos.toLong()).toString()
            mediaPlayer!!.seekTo(cpos)
        } else {
            findViewById<TextView>(R.id.currentPosition)?.text = convertFormat(0).toString()
            mediaPlayer!!.seekTo(0)
        }
    }

    /**
     * Starts the player, sets the seek bar max to the duration and starts the 500 ms runnable.
     * The notification is posted only once tracks[0] exists.
     */
    override fun onTrackPlay() {
        tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_pause) }
        findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_pause)

        isPlaying = true
        mediaPlayer!!.start()
        findViewById<SeekBar>(R.id.song_seekbar).max = mediaPlayer!!.duration
        handler.postDelayed(runnable, 0)
    }

    /**
     * Mirror of onTrackPlay. It pauses the player and removes the runnable from handler.
     */
    override fun onTrackPause() {
        tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_play) }
        findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_play )

        isPlaying = false
        mediaPlayer!!.pause()
        handler.removeCallbacks(runnable)
    }

    /**
     * Adds 15 s unless the position equals the duration exactly. Unlike the forwardseek button, it
     * does not clamp: at 295,000 of 300,000 ms it seeks to 310,000.
     */
    override fun onTrackForward() {
        val cpos = mediaPlayer!!.currentPosition
        if (mediaPlayer!!.duration != cpos) {
            val seek = cpos + 15000
            findViewById<TextView>(R.id.currentPosition)?.text = convertFormat(seek.toLong()).toString()
            mediaPlayer!!.seekTo(seek)
        }
    }

    /**
     * Cancels every notification this app posted and unregisters the receiver on API 26 and
     * newer, where onCreate registered it. Then stops the polling and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.cancelAll()
            unregisterReceiver(broadcastReceiver)
        }
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Handles the notification's button broadcasts. Every intent must carry extras, or the !!
     * throws. "bt_play" toggles based on isPlaying, while "bt_frd" and "bt_rew" step 15 s.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actionName = intent.extras!!.getString("actionName")
            when (actionName) {
                "bt_play" -> {
                    if (isPlaying) {
                        onTrackPause()
                    } else {
                        onTrackPlay()
                    }
                }
                "bt_frd" -> onTrackForward()
                "bt_rew" -> onTrackRewind()
            }
        }
    }
    /**
     * Downloads the artwork at imageUri on a background thread and decodes it into a Bitmap. It
     * then appends Track(title, artist, bitmap) to the shared tracks list that the activity's
     * notification calls read as tracks[0]; when the download or the decoding fails, nothing is
     * added. onPostExecute runs on the main thread, shows the mini player bar and, when loadCount is
     * above 1 and a track was added, posts a notification with the pause icon.
     */
    class TrackLoadTask(
        var loadCount: Int, var context: Context,
        var pos: Int,
        var tracks: MutableList<Track> = ArrayList(),
        var title: String,
        var artist: String,
        var imageUri: String,
        var bottom_music_bar: LinearLayout
    ) :
        AsyncTask<Unit, Unit, Unit>() {
        /**
         * Written in doInBackground and only used to build the Track there.
         */
        var bitmap: Bitmap? = null

        override fun doInBackground(vararg params: Unit?) {
            // A network read, which is why it runs in doInBackground and not in onPostExecute.
            try {
                val imgURL = URL(imageUri)
                val iS = imgURL.openStream()
                bitmap = iS.use { BitmapFactory.decodeStream(it) }
                tracks.add(Track(title, artist, bitmap!!))
            } catch (e: Exception) {
                Log.e("MyTask: ", e.message.toString())
            }
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            bottom_music_bar.visibility = VISIBLE
            // loadCount is the value captured when the task was created, so the first loads post no
            // notification from here.
            if (loadCount > 1 && tracks.isNotEmpty()) {
                Notification.createNotification(context, tracks[0], R.drawable.ic_pause)
            }
        }
    }
}
