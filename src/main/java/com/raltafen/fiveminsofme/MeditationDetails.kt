/*
 * Plays one meditation audio and shows its details. It builds a record of fields joined by "~/~".
 * When SplashActivity.openedFromNotification is set, the record comes from a Firestore lookup by the "audioId"
 * extra; otherwise it comes from the "list" extra. loadData splits the record, fills the speaker,
 * title, date and description views, and playmusic streams the file from Firebase Storage into the
 * one shared mediaPlayer. The play/pause buttons, the 15-second seeks, the seek and volume bars
 * and the notification actions received by broadcastReceiver all act on that player, while
 * UpdateSongTime refreshes position labels every 100 ms. Leaving the screen writes listening
 * progress to the SoundStatus and podcastTracker collections. onBackPressed and onDestroy release
 * and null the player.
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
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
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
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import com.raltafen.fiveminsofme.model.MeditationModel
import com.raltafen.fiveminsofme.model.isPlaySoundArr
import com.raltafen.fiveminsofme.model.isPlaySoundStatus

import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

class MeditationDetails : BaseActivity(), Playable {

    /**
     * Set true by onTrackPlay and false by onTrackPause; playPause does not change it. The click
     * handlers read it after calling playPause to choose between onTrackPause and onTrackPlay.
     */
    private var isPlaying: Boolean = false
    /**
     * Shared by every control and callback. playmusic resets and reloads it; onBackPressed and
     * onDestroy release it and set it to null, after which any !! access throws.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    /**
     * Starts empty and gets one Track (title, speaker, avatar bitmap) when TrackLoadTask finishes.
     * Notification calls use tracks[0] and are skipped until TrackLoadTask has completed.
     */
    private var tracks: MutableList<Track> = ArrayList<Track>()
    /**
     * Index into list of the record on screen: 0 on the notification path, otherwise the
     * "position" extra (default 1).
     */
    var sentPostion: Int? = null
    lateinit var categoryName: String
    /**
     * Records whose fields are joined by "~/~". loadData reads the split fields by index: 1 for
     * the date and mainID, 2 for the title, 3 for the speaker name, 4 for the description and 5
     * for the storage path.
     */
    var list : ArrayList<String>? = null
    var data : Boolean = false
    private lateinit var notificationManager: NotificationManager
    /**
     * Formats the speaker date as a two-digit day, the full month name and a four-digit year.
     */
    val df: DateFormat = SimpleDateFormat("dd MMMM yyyy")
    private var volumeSeekbar: SeekBar? = null
    private var audioManager: AudioManager? = null
    /**
     * Current playback position in milliseconds. The labels and seek bars are drawn from this
     * value.
     */
    private var startTime:Long = 0
    /**
     * Track duration in milliseconds, read once the player is prepared.
     */
    private var finalTime:Long = 0
    private lateinit var handler: Handler
    /**
     * Only reposts itself every 500 ms. onTrackPlay starts the loop and onTrackPause removes it.
     */
    private lateinit var runnable: Runnable
    /**
     * Count of successful loads in playmusic. At 0, the shared loadingDialog is shown and playback
     * does not auto-start; above 0, an AlertDialog is shown and playback starts. TrackLoadTask gets the
     * value when the avatar resolves and posts a notification only when it is above 1.
     */
    var loadCount: Int = 0
    var mySongUri: Uri? = null
    /**
     * playPause sets this to "1" on both branches.
     */
    var status: String = ""
    /**
     * Field 1 of the current record. saveListenStatus and podCastTracker write it as audio_id and
     * podcastId.
     */
    var mainID: String = ""
    /**
     * Read from the "UserData" preferences key "userId". Every Firestore query and write filters
     * on it.
     */
    private var uid: String = ""
    /**
     * The "position" extra (default -1), or 0 on the notification path.
     */
    var mainPos: Int = 0
    /**
     * Set true inside podCastTracker's callback, once the tracker write is issued. Later onPause
     * calls then skip it.
     */
    private var isPushed = false
    /**
     * True while the full now-playing panel is open. When it is true, onBackPressed closes the
     * panel instead of leaving the screen.
     */
    var isNowPlaying: Boolean = false
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Lets the three-argument saveListenStatus create a new SoundStatus document at most once per activity
     * instance.
     */
    private var isFirst = true

    /**
     * Loading overlay used only for the first load, when loadCount is 0.
     */
    lateinit var loadingDialog: openAndCloseDialog

    /**
     * Collects meditation documents found on the notification path.
     */
    private val arrMeditation = ArrayList<MeditationModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_podcast_details)
        // The bottom bar stays hidden until TrackLoadTask.onPostExecute shows it, after the avatar bitmap
        // has loaded.
        findViewById<LinearLayout>(R.id.bottom_music_bar).visibility = View.GONE
        MediaSessionService()

        // Opening with data = true sets isNowPlaying, so the first back press closes the
        // now-playing panel instead of leaving.
        data = intent.getBooleanExtra("data",false)

        sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        uid = sharedPreferences?.getString("userId","").toString()

        if(data == true){
            isNowPlaying = true
        }

        loadingDialog = openAndCloseDialog(this)

        Log.e("njderror1212","${SplashActivity.openedFromNotification}")

        // On the notification path, the lookup runs after a 1000 ms delay on the main thread.
        if(SplashActivity.openedFromNotification){
            Handler().postDelayed({

                /*===========================data part============================*/

                val audioId = intent.getStringExtra("audioId").toString()

                // Every document whose audio_id matches is appended in order. categoryName and the
                // header show the last one's category.
                FirebaseFirestore.getInstance().collection("meditation").whereEqualTo("audio_id",audioId)
                        .get().addOnCompleteListener {
                            if(it.isSuccessful){
                                for (document in it.result!!){
                                    arrMeditation.add(document.toObject(MeditationModel::class.java))
                                    categoryName = document.get("meditationCategory").toString()
                                    findViewById<TextView>(R.id.podcastCategory).text = categoryName
                                }

                                val meditation = ArrayList<String>()
                                for (model in arrMeditation){
                                    // Packs the fields into the same "~/~" layout the intent list
                                    // uses: trial flag, availability, name, speaker, description,
                                    // file path, audio_id and a literal "Yes". Split indices 2 to
                                    // 5 then line up with what loadData reads.
                                    meditation.add(""+model.podcastTrial+"~/~"+model.meditationAvailable+"~/~"+model.meditationName+"~/~"+model.meditationSpeakerName+"~/~"+model.meditationDesc+"~/~"+model.meditationFile+"~/~"+model.audio_id+"~/~"+"Yes")
                                }

                                /*=======================position part========================*/
                                sentPostion = 0
                                // The notification path always shows the first matching record.
                                mainPos = 0
                                data = true
                                list = meditation

                                Log.e("njderror1212","$list")

                                try {
                                    // If no document matched, meditation is empty and index 0
                                    // throws. The catch shows the toast, and nothing loads or
                                    // plays.
                                    val fields = list!![sentPostion!!].split("~/~").toTypedArray()

                                    loadData(fields)

                                    Log.e("njderror12","$fields")

                                    // On this path, field 1 holds meditationAvailable, and that
                                    // value becomes mainID.
                                    mainID = fields[1]

                                }catch (e: Exception){
                                    Toast.makeText(this, "Please try again after sometimes", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
            },1000)
        }else {
            try {  //get position from other activity
                // The same extra feeds both indices, with different defaults: 1 for sentPostion
                // and -1 for mainPos.
                sentPostion = intent.getIntExtra("position", 1)
                mainPos = intent.getIntExtra("position", -1)
                categoryName = intent.getStringExtra("categoryName").toString()
                findViewById<TextView>(R.id.podcastCategory).text = categoryName
                data = intent.getBooleanExtra("data", false)

                /*----------here getting data-------------*/

                list = intent.getStringArrayListExtra("list")!!
                // A missing "list" extra or an index past its end throws here. The catch only logs
                // it, so the screen stays empty and loadData never runs.
                val fields = list!![sentPostion!!].split("~/~").toTypedArray()

                Log.e("njderror121212", "$list")

                loadData(fields) //set data function

                mainID = fields[1]

            } catch (e: Exception) {
                Log.e("error", "${e.message}")
            }
        }


        //check android version and now show notification channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On Android O and above, this creates a low-importance channel, registers
            // broadcastReceiver for "TRACKS_TRACKS" broadcasts and starts ClearFromRecentService.
            // Below O, none of this happens.
            val channel = NotificationChannel("com.demo.android", "Demo", NotificationManager.IMPORTANCE_LOW)
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            registerReceiver(broadcastReceiver, IntentFilter("TRACKS_TRACKS"))
            startService(Intent(baseContext, ClearFromRecentService::class.java))
        }

        handler = Handler()
        // The runnable reschedules itself and does nothing else. It only matters in that
        // onTrackPlay and onTrackPause start and stop it.
        runnable = Runnable {
             handler.postDelayed(runnable, 500)
        }

        findViewById<TextView>(R.id.speakerLink)?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // loadData fills speakerLink with the speaker's link, so clicking it opens that text
            // through ACTION_VIEW.
            intent.data = Uri.parse(findViewById<TextView>(R.id.speakerLink).text.toString())
            startActivity(intent)
        }

        // Wires the volume bar. The block further down wires the same bar again;
        // setOnSeekBarChangeListener keeps only the last listener, and both do the same thing.
        initControls()
        findViewById<CardView>(R.id.PodcastShare)?.setOnClickListener {
            // Disabling the card for 1000 ms stops repeated taps from opening several choosers.
            // onBackPressed also re-enables it.
            findViewById<CardView>(R.id.PodcastShare).isEnabled = false
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT," 5 Minutes for Me App\nListen to audio's from speakers on the 5 Minutes for Me App. \nClick the link below to download \nhttps://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
            startActivity(Intent.createChooser(shareIntent, "Send To"))

            Handler().postDelayed({
                findViewById<CardView>(R.id.PodcastShare).isEnabled = true
            }, 1000)
        }

        /*======================nowPlaying cross button=====================*/
        findViewById<LinearLayout>(R.id.hideNowPlaying).setOnClickListener {

            isNowPlaying = false

            // The slide_down animation is attached before hiding, so the panel animates out.
            findViewById<FrameLayout>(R.id.nowPlayingView)?.setAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down))
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = View.GONE
        }

        /*=======================nowPlaying playlayout click======================*/
        findViewById<LinearLayout>(R.id.bottom_music_bar).setOnClickListener {
            isNowPlaying = true
            findViewById<FrameLayout>(R.id.nowPlayingView)?.setAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up))
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = View.VISIBLE
        }

        /*--------------back button for detail activity---------------*/
        findViewById<ImageView>(R.id.podcastDetailsBackButton).setOnClickListener  {
            onBackPressed()
        }

        /*------------backseek audio 15 sec-------------*/
        findViewById<ImageView>(R.id.backseek).setOnClickListener {
            // Example: at 10000 ms, seek becomes -5000 and the player goes to 0. If mediaPlayer is
            // null, seek is null and nothing happens.
            var seek = mediaPlayer?.currentPosition?.minus(15000)
            if(seek != null){
                if(seek >= 0)
                    mediaPlayer?.seekTo(seek)
                else
                    mediaPlayer?.seekTo(0)
            }
        }

        /*------------forward seek audio 15 sec--------------*/
        findViewById<ImageView>(R.id.forwardseek).setOnClickListener {
            val seek = mediaPlayer?.currentPosition?.plus(15000)
            if (seek != null) {
                // Example: at 290000 ms of a 300000 ms track, the target 305000 is past the end,
                // so the player seeks to 300000.
                if (seek <= mediaPlayer!!.duration)
                    mediaPlayer?.seekTo(seek)
                else
                    mediaPlayer?.seekTo(mediaPlayer!!.duration)
            }
        }

         findViewById<CardView>(R.id.bottom_play_pause_button).setOnClickListener {
            // playPause flips the player and the icons first. isPlaying then selects onTrackPause
            // or onTrackPlay, which post the notification and start or stop the runnable.
            playPause()

            if (isPlaying){
                onTrackPause()
            } else {
                onTrackPlay()
            }
        }

        findViewById<ImageView>(R.id.now_playing_play_pause_button).setOnClickListener {
            playPause()

            if (isPlaying){
                onTrackPause()
            } else {
                onTrackPlay()
            }
        }

        findViewById<SeekBar>(R.id.song_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    // The bar's max is set to the duration in milliseconds, so progress is a
                    // millisecond position and can be passed to seekTo directly.
                    mediaPlayer?.seekTo(progress)

                // The labels show startTime, which UpdateSongTime refreshes, not the dragged
                // progress. Example of the mm:ss math: 125000 ms gives 2 minutes and 125 − 120 = 5
                // seconds, so "02:05".
                findViewById<TextView>(R.id.currentPosition)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime)))
                findViewById<TextView>(R.id.currentPosition2)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime)))

                // Throws if the framework ever passes a null bar.
                seekBar!!
                // The thumb's x inside the bar is usable width × progress / max + paddingLeft.
                // Example: width 1000, padding 20 each side, progress 150000 of 300000 gives 960 ×
                // 150000 / 300000 + 20 = 500. The product is a Long, so width × progress cannot
                // overflow on long tracks.
                var trackWidth = (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight)

                val thumbProgress = seekBar.progress

                val maxProgress = seekBar.max

                var widthTimesProgress = trackWidth.toLong() * thumbProgress

                var thumbX = (widthTimesProgress / maxProgress) + seekBar.paddingLeft
                // measure(0, 0) means no size limit, so measuredWidth is the text's natural width.
                // Half of it is subtracted to center the label over the thumb.
                findViewById<TextView>(R.id.currentPosition)?.measure(0,0)
                var labelWidth = findViewById<TextView>(R.id.currentPosition)?.measuredWidth
                var halfLabelWidth = (labelWidth!! / 2)
                findViewById<TextView>(R.id.currentPosition)?.x = ((seekBar.x + thumbX) - halfLabelWidth)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        /*--------------get maximum volume media---------------*/
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume bar maps one-to-one onto the music stream's volume steps, from 0 to the
        // stream maximum.
        val maxVol = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val curVol = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        findViewById<SeekBar>(R.id.volume_seek).max = maxVol
        findViewById<SeekBar>(R.id.volume_seek).progress = curVol

        findViewById<SeekBar>(R.id.volume_seek).setOnSeekBarChangeListener( object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Flags of 0 change the volume without showing the system volume UI.
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
    }

    /**
     * Fills the screen from one split record and starts loading the audio. The speaker lookup,
     * avatar download and TrackLoadTask all run asynchronously, while the date, text fields and playmusic
     * run at once. Playback therefore starts even when the speaker lookup fails or finds nothing.
     */
    private fun loadData(fields: Array<String>){
        /*================user pic and name======================*/
        FirebaseFirestore.getInstance()
            .collection("speaker")
            .whereEqualTo("speakerName", fields[3])//pass speaker name
            .limit(1)
            .get()
            .addOnSuccessListener { documentSnapshots ->
                if (!documentSnapshots.isEmpty) {
                    // When the speaker has a link, it is shown underlined with its caption.
                    // Without one, both views are hidden.
                    if (documentSnapshots.documents[0].get("speakerLink") != null) {
                        val speakerName = documentSnapshots.documents[0].get("speakerName")
                            .toString()


                        findViewById<TextView>(R.id.show_link)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.speakerLink)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.speakerLink)?.text = "${documentSnapshots.documents[0].get("speakerLink")}"
                        // Wrapping the text in <u> through Html.fromHtml underlines it. This
                        // replaces the plain text set just before.
                        findViewById<TextView>(R.id.speakerLink)?.text = Html.fromHtml(
                            "<u>" + "${documentSnapshots.documents[0].get(
                                "speakerLink"
                            )}" + "</u>"
                        )

                        var userDocId = ""

                        val db = FirebaseFirestore.getInstance()
                        val userRef = db.collection("user")
                        val queryUser = userRef.whereEqualTo("uid", uid)

                        // The user document id reaches userDocId only when this query completes,
                        // after loadData has returned.
                        queryUser.get().addOnCompleteListener { Task ->
                            if (Task.isSuccessful) {
                                for (document in Task.result!!) {
                                    userDocId = document.id
                                }

                            }
                        }
                        /*=======================end--------------=======================*/

                    }
                    else {
                        findViewById<TextView>(R.id.speakerLink)?.visibility = View.GONE
                        findViewById<TextView>(R.id.show_link)?.visibility = View.GONE
                    }
                    // Resolves the speakerAvatar path to a download URL whether or not a link
                    // exists. If resolving fails, it.result throws and the catch only logs, so
                    // neither image nor Track is set.
                    FirebaseStorage.getInstance().reference
                        .child(documentSnapshots.documents[0].get("speakerAvatar").toString())
                        .downloadUrl
                        .addOnCompleteListener {
                            try {
                                // Picasso shows the loading drawable until the avatar arrives. The
                                // same URL goes to both the details and the now-playing image.
                                Picasso.with(this)
                                    .load(it.result!!)
                                    .placeholder(R.drawable.loading)
                                    .into(findViewById<ImageView>(R.id.podcastSpeakerImage))

                                Picasso.with(this)
                                    .load(it.result!!)
                                    .placeholder(R.drawable.loading)
                                    .into(findViewById<ImageView>(R.id.nowPlayingSongImage))

                                // TrackLoadTask appends to this activity's own tracks list. It receives
                                // loadCount as it is when the avatar resolves, which decides whether
                                // TrackLoadTask posts a notification.
                                TrackLoadTask(loadCount,this, sentPostion!!,tracks,fields[2], fields[3], "${it.result}",findViewById(R.id.bottom_music_bar)).execute()

                            } catch (e: Exception) {
                                Log.d("errorInImageLoading", e.message.toString())
                            }
                        }

                } else {
                    // With no speaker found, there is no avatar and no Track, but playmusic has
                    // already been called below.
                    Toast.makeText(this, "Speaker does not exists.", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { e ->
                Log.d("check", e.message.toString())
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, clipToOutline crops the images to their background's outline
            // shape.
            findViewById<ImageView>(R.id.nowPlayingSongImage)?.clipToOutline = true
            findViewById<ImageView>(R.id.podcastSpeakerImage)?.clipToOutline = true
        }

        /*================user pic and name end =======================*/
        try {
            // Field 1 is read as Unix seconds and multiplied by 1000 for Date. A non-numeric value
            // throws, which is logged, and the date view stays unchanged.
            findViewById<TextView>(R.id.podcastSpeakerDate).text = df.format(Date(fields[1].toLong() * 1000))
        }catch (e: Exception){
            Log.e("loadData: ", e.message.toString())
        }

        // Field 3 is the speaker name, field 2 the title and field 4 the description.
        findViewById<TextView>(R.id.podcastSpeakerName)?.text = fields[3]

        findViewById<TextView>(R.id.podcastCategoryName)?.text = fields[2]
        findViewById<TextView>(R.id.nowPlayingPodcastName)?.text = fields[2]

        findViewById<TextView>(R.id.podcastDescription)?.text = fields[4]

        // Field 5 is the Storage path. Field 3, the speaker name, is what playmusic shows as the
        // playing title.
        playmusic(fields[5],fields[3])
    }

    /**
     * Branches on the player's real state, not on isPlaying. When pausing, it posts the
     * notification with the play icon; when starting, with the pause icon. It needs a non-null
     * mediaPlayer; with an empty tracks list no notification is posted.
     */
    fun playPause() {
        if(mediaPlayer!!.isPlaying){
            tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_play) }
            findViewById<ImageView>(R.id.bottom_play_pause_image)?.setImageResource(R.drawable.ic_play)
            findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_play)
            mediaPlayer!!.pause()
            status = "1"
        }else{
            if(!mediaPlayer!!.isPlaying){
                tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_pause) }
                findViewById<ImageView>(R.id.bottom_play_pause_image)?.setImageResource(R.drawable.ic_pause)
                findViewById<ImageView>(R.id.now_playing_play_pause_button)?.setImageResource(R.drawable.ic_pause)
                status = "1"
                mediaPlayer!!.start()
            }
        }
    }

    /**
     * Binds volumeSeekbar to the music stream. Any failure, such as a missing view, is logged and
     * skipped.
     */
    private fun initControls() {
        try {
            volumeSeekbar = findViewById<SeekBar>(R.id.volume_seek)
            audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            volumeSeekbar!!.max = audioManager!!
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volumeSeekbar!!.progress = audioManager!!
                .getStreamVolume(AudioManager.STREAM_MUSIC)

            volumeSeekbar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(arg0: SeekBar) {}
                override fun onStartTrackingTouch(arg0: SeekBar) {}
                override fun onProgressChanged(arg0: SeekBar, progress: Int, arg2: Boolean) {
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }
            })
        }catch (e: Exception){
            Log.e("initControls: ", e.message.toString())
        }
    }

    /**
     * Shows a loading overlay, resolves the Storage path to a download URL, then reloads and
     * prepares the shared player in the completion callback. The first load (loadCount 0) uses
     * loadingDialog and waits for the user to press play; later loads use their own AlertDialog
     * and start at once. If the URL request fails, nothing in the callback runs.
     */
    private fun playmusic(filePath: String,title:String) {
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)

        var alertDialog: AlertDialog? = null
        if (loadCount == 0) {
            loadingDialog.showDialog()
        }else {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)

            val view =
                layoutInflater.inflate(R.layout.loading_layout, null)

            val gifImageView = view.findViewById<ImageView>(R.id.custom_loading_imageView)

            val gifImage: ImageView = gifImageView

            builder.setView(view)

            alertDialog = builder.create()
            alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent background leaves only the animated loading image visible.
            alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

            val imageViewTarget = GlideDrawableImageViewTarget(gifImage)

            // Glide animates the loading drawable in the dialog's image view through
            // GlideDrawableImageViewTarget.
            Glide.with(this)
                .load(R.drawable.loading)
                .placeholder(R.drawable.loading)
                .centerCrop()
                .crossFade()
                .into(imageViewTarget)

            alertDialog?.show()
        }

        val storage = FirebaseStorage.getInstance()
        val audioStorageRef: StorageReference = storage.reference.child(filePath)

        audioStorageRef.downloadUrl.addOnCompleteListener {
            if (it.isSuccessful) {
                // reset puts the player back in the idle state, which setDataSource requires when
                // a track is loaded again.
                mediaPlayer!!.reset()
                mySongUri = it.result!!
                mediaPlayer?.setDataSource(this, (mySongUri!!))
                // prepareAsync loads the stream off the main thread; duration and currentPosition
                // are valid once the prepared listener runs.
                mediaPlayer?.setOnPreparedListener {
                    /*=======hide progress bar when uri is set and start the audio=====*/
                    findViewById<ProgressBar>(R.id.podcastDetailsLoading)?.visibility = View.GONE
                    findViewById<TextView>(R.id.podcastPlayingSong)?.text = title
                    findViewById<TextView>(R.id.nowPlayingSongName)?.text = title

                    // Only reloads after the first one start playback automatically.
                    if (loadCount > 0) {
                        mediaPlayer!!.start()
                    }

                    // Both bars use the duration in milliseconds as their max. Every later progress
                    // value is therefore a raw millisecond position.
                    finalTime = mediaPlayer!!.duration.toLong()
                    startTime = mediaPlayer!!.currentPosition.toLong()

                    findViewById<SeekBar>(R.id.song_seekbar)?.max = finalTime.toInt()
                    findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.max = finalTime.toInt()

                    findViewById<TextView>(R.id.totalDuration)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(finalTime),TimeUnit.MILLISECONDS.toSeconds(finalTime)-TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(finalTime)))
                    findViewById<TextView>(R.id.totalDuration2)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(finalTime),TimeUnit.MILLISECONDS.toSeconds(finalTime)-TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(finalTime)))

                    findViewById<TextView>(R.id.currentPosition)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime)))
                    findViewById<TextView>(R.id.currentPosition2)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime)))
                    /*================hide loading=================*/
                    findViewById<SeekBar>(R.id.song_seekbar)?.progress = startTime.toInt()
                    findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.progress = startTime.toInt()
                    if (loadCount == 0)
                        loadingDialog.hideDialog()
                    else
                        alertDialog?.dismiss()

                    // Starts the 100 ms UpdateSongTime loop, which reposts itself from then on.
                    handler.postDelayed(UpdateSongTime, 100)
                    // Counting up after each success switches later loads to the AlertDialog and
                    // auto-start branch.
                    loadCount += 1
                }
                mediaPlayer?.prepareAsync()
            }
        }
    }

    /**
     * Reads the player position every 100 ms and pushes it to both labels and both bars. After
     * onBackPressed nulls the player, the !! throws inside the try and is logged, and the views
     * keep the last startTime.
     */
    private val UpdateSongTime: Runnable = object : Runnable {
        override fun run() {
            try {
                startTime = mediaPlayer!!.currentPosition.toLong()
            } catch (e: Exception) {
                Log.e("run: Exception", e.message.toString())
            }
            findViewById<TextView>(R.id.currentPosition)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(startTime)))
            findViewById<TextView>(R.id.currentPosition2)?.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(startTime),TimeUnit.MILLISECONDS.toSeconds(startTime)-TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(startTime)))
            findViewById<SeekBar>(R.id.song_seekbar)?.progress = startTime.toInt()
            findViewById<ProgressBar>(R.id.nowPlayingHomeSongProgress)?.progress = startTime.toInt()
            // Each pass schedules the next one on the activity's handler, which onDestroy clears.
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Filled by updateStatus and written by podCastTracker. Until updateStatus has run, both are
     * empty strings.
     */
    private var listenedTime: String = ""
    private var totalTime: String = ""

    /**
     * Works out a listening status from the player and passes it to saveListenStatus. currentSec is
     * seconds played, totalDuration is whole minutes, and remainingSec is seconds left. The
     * status is "2" when 10 seconds or fewer remain, "0" under 10 seconds played, "1" over 10
     * seconds and "0" at exactly 10. Example: 300000 ms long at 60000 ms gives 60, 5 and 240, so
     * the status is "1". Tracks under 4 minutes match no block and write nothing.
     */
    private fun updateStatus() {
        val currentDuration: Int = mediaPlayer!!.currentPosition
        val currentSec = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer!!.currentPosition.toLong())
        val totalDuration = TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.duration.toLong())
        val remainingSec = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer!!.duration.toLong()) - currentSec
        listenedTime = "$currentSec"
        totalTime = "$totalDuration"

        if(totalDuration >= 20)
        {
            if(remainingSec <= 10)
            {
                saveListenStatus("2","$totalDuration","$currentSec")
            } else if(currentSec < 10)
            {
                saveListenStatus("0","$totalDuration","$currentSec")
            }
            else if(currentSec > 10)
            {
                saveListenStatus("1", "$totalDuration","$currentSec")
            }
            else{
                saveListenStatus("0", "$totalDuration", "$currentSec")
            }
        }
        else if(totalDuration >= 10)
        {
            if(remainingSec <= 10)
            {
                saveListenStatus("2","$totalDuration","$currentSec")
            }
            else if(currentSec < 10)
            {
                saveListenStatus("0","$totalDuration","$currentSec")
            }else if(currentSec > 10)
            {
                saveListenStatus("1", "$totalDuration","$currentSec")
            }
            else{
                saveListenStatus("0", "$totalDuration", "$currentSec")
            }
        }
        else if(totalDuration >= 5)
        {
            if(remainingSec <= 10)
            {
                saveListenStatus("2","$totalDuration","$currentSec")
            }
            else if(currentSec < 10)
            {
                saveListenStatus("0","$totalDuration","$currentSec")
            }
            else if(currentSec > 10)
            {
                saveListenStatus("1", "$totalDuration","$currentSec")
            }
            else{
                saveListenStatus("0", "$totalDuration", "$currentSec")
            }
        }
        else if(totalDuration >= 4)
        {
            if(remainingSec <= 10)
            {
                saveListenStatus("2","$totalDuration","$currentSec")
            }
            else if(currentSec < 10)
            {
                saveListenStatus("0","$totalDuration","$currentSec")
            }
            else if(currentSec > 10)
            {
                saveListenStatus("1", "$totalDuration","$currentSec")
            }
            else{
                saveListenStatus("0", "$totalDuration", "$currentSec")
            }
        }
    }

    /**
     * Writes a podcastTracker record on pause until isPushed is set, using whatever listenedTime
     * and totalTime hold.
     */
    override fun onPause() {
        super.onPause()
        if(!isPushed){
            podCastTracker()
        }
    }

    /*=================back pressed from detail activity===========================*/
    override fun onBackPressed() {
        updateStatus()
        findViewById<CardView>(R.id.PodcastShare).isEnabled = true
        if(SplashActivity.openedFromNotification){
            SplashActivity.openedFromNotification = false
            this@MeditationDetails.startActivity(HomeScreenActivity.startIntent(this))
            this@MeditationDetails.finish()
        }
        if(isNowPlaying){
            findViewById<FrameLayout>(R.id.nowPlayingView)?.setAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down))
            findViewById<FrameLayout>(R.id.nowPlayingView)?.visibility = View.GONE
            isNowPlaying = false
        }else {
            try {
                // The player is released before the activity goes back, so audio stops on leaving.
                // Nulling it makes later !! accesses throw; UpdateSongTime catches that.
                mediaPlayer!!.release()
                mediaPlayer = null

                super.onBackPressed()
            } catch (e: Exception) {
                Log.e("Exception onBack", e.message.toString())
            }
        }
    }

    /**
     * Upserts the SoundStatus entry for this uid and the given audio id. With no match, it creates
     * a new document with a generated id from isPlaySoundStatus. With matches, it runs the query
     * again, updates audio_status on every result and sends a local "OpenConf" broadcast. Query
     * failures show the exception as a toast and log it.
     */
    private fun saveListenStatus(
        audioId: String,
        audioStatus: String
    ) {
        val storedStatuses = isPlaySoundArr()
        val ref = FirebaseFirestore.getInstance()

        val details = this@MeditationDetails
        val query = ref.collection("SoundStatus")
                .whereEqualTo("uid", uid)
                .whereEqualTo("audio_id", audioId)

        query.get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            storedStatuses.data.add(document.toObject(isPlaySoundStatus::class.java))
                        }

                        if (storedStatuses.data.isEmpty()) {
                            val newStatus = isPlaySoundStatus()
                            newStatus.audio_id = audioId
                            newStatus.audio_status = audioStatus
                            newStatus.uid = details.uid

                            val postValues: MutableMap<String, Any?> = HashMap()
                            val docRef = ref.collection("SoundStatus").document()
                            postValues["audio_id"] = audioId
                            postValues["audio_status"] = audioStatus
                            postValues["uid"] = details.uid

                            // SetOptions.merge only affects fields present in newStatus. On a freshly
                            // generated document id it amounts to a plain create.
                            docRef.set(newStatus, SetOptions.merge())
                                    .addOnSuccessListener { Log.e("njderror", "done") }
                                    .addOnFailureListener { Log.e("njderror", "failed") }
                                    .addOnCanceledListener { Log.e("njderror", "cancel") }
                                    .addOnCompleteListener { Log.e("njderror", "complete") }
                        } else {
                            val storedStatusCount: Int = storedStatuses.data.size
                            for (i in 0 until storedStatusCount) {
                                var storedAudioId = storedStatuses.data[i].audio_id
                                if (storedAudioId == audioId) {
                                    query.get()
                                            .addOnCompleteListener { task2 ->
                                                if (task2.isSuccessful) {
                                                    for (document2 in task2.result!!) {
                                                        try {
                                                            ref.collection("SoundStatus/").document(document2.id)
                                                                    .update(
                                                                            "audio_status",
                                                                            audioStatus
                                                                    )
                                                        } catch (e: Exception) {
                                                            showToast(e.message.toString())
                                                            Log.e("setTotry1: ", e.message.toString())
                                                        }
                                                    }
                                                    val intent = Intent("OpenConf")
                                                    LocalBroadcastManager.getInstance(details)
                                                            .sendBroadcast(intent)
                                                } else {
                                                    showToast(task2.exception.toString())
                                                    Log.e("setTotry2: ", task2.exception?.message.toString())
                                                }
                                            }
                                }
                            }
                        }
                    } else {
                        showToast(task.exception.toString())
                        Log.e("setTotry3: ", task.exception?.message.toString())
                    }
                }
    }

    /**
     * Starts two independent asynchronous chains: a podcastTracker record for the user, and an
     * upsert of the SoundStatus entry keyed by uid and mainID. Neither waits for the other, and
     * this method returns before either finishes.
     */
    private fun saveListenStatus(
        status: String,
        totalDuration: String,
        listenedTime: String
    ) {
        val storedStatuses = isPlaySoundArr()
        val ref = FirebaseFirestore.getInstance()

        val details = this@MeditationDetails

        val query = ref.collection("SoundStatus").whereEqualTo("uid", uid)
            .whereEqualTo("audio_id", mainID)

        val db = FirebaseFirestore.getInstance()
        var userDocId = ""
        val userRef = db.collection("user")
        val queryUser = userRef.whereEqualTo("uid", uid)
        queryUser.get().addOnCompleteListener { task ->
            if(task.isSuccessful){
                for (document in task.result!!) {
                    // userDocId ends up as the id of the last matching user document, or "" if
                    // none matched.
                    userDocId = document.id
                }

                // Runs the same user query again and writes the tracker record in its callback,
                // using the userDocId found by the first query.
                queryUser.get().addOnCompleteListener { Task ->
                    if(Task.isSuccessful){
                        val postValues : MutableMap<String, Any?> = HashMap()
                        val docRef = ref.collection("podcastTracker").document()
                        // Date() stores the time of this write as a Firestore timestamp.
                        postValues["listenedOn"] = Date()
                        postValues["podcastId"] = mainID
                        postValues["userId"] = userDocId
                        postValues["totalDuration"] = totalDuration
                        postValues["listenedTime"] = listenedTime
                        docRef.set(postValues, SetOptions.merge())
                    }
                }
            }
        }

        query.get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    for (document in task.result!!) {
                        storedStatuses.data.add(document.toObject(isPlaySoundStatus::class.java))
                    }

                    if (storedStatuses.data.isEmpty()) {
                        Log.e("isPlaySoundArrList: ", "is empty")
                        val newStatus = isPlaySoundStatus()
                        // isFirst stops this instance from creating a second SoundStatus document
                        // after its first create.
                        if(isFirst){
                            newStatus.audio_id = mainID
                            newStatus.audio_status = status
                            newStatus.uid = details.uid
                            isFirst = false

                            val postValues : MutableMap<String, Any?> = HashMap()
                            val docRef = ref.collection("SoundStatus").document()
                            postValues["audio_id"] = mainID
                            postValues["audio_status"] = status
                            postValues["uid"] = details.uid

                            docRef.set(newStatus, SetOptions.merge())
                        }

                    }
                    else {
                        // For each stored entry whose audio_id equals mainID, the query runs again
                        // and every result's audio_status is set. Listeners get notified through
                        // the local "OpenConf" broadcast.
                        val storedStatusCount: Int = storedStatuses.data.size
                        for (i in 0 until storedStatusCount) {
                            var storedAudioId = storedStatuses.data[i].audio_id
                            if (storedAudioId == mainID) {
                                query.get()
                                    .addOnCompleteListener { Task2 ->
                                        if (Task2.isSuccessful) {
                                            for (document2 in Task2.result!!) {
                                                try {
                                                    ref.collection("SoundStatus/")
                                                        .document(document2.id)
                                                        .update(
                                                            "audio_status",
                                                            status
                                                        )
                                                } catch (e: Exception) {
                                                    showToast(e.message.toString())
                                                    Log.e("setTotry1: ", e.message.toString())
                                                }

                                            }
                                            val intent = Intent("OpenConf")
                                            LocalBroadcastManager.getInstance(details).sendBroadcast(intent);
                                        } else {
                                            showToast(Task2.exception.toString())
                                            Log.e(
                                                "setTotry2: ",
                                                Task2.exception?.message.toString()
                                            )
                                        }
                                    }
                            }
                        }
                    }
                } else {
                    showToast(task.exception.toString())
                    Log.e("setTotry3: ", task.exception?.message.toString())
                }
            }
    }

    /**
     * Finds the current user's document id, then adds a podcastTracker document with the time,
     * mainID, that id and the listenedTime and totalTime from updateStatus. isPushed is set only
     * inside the second callback, just before the write.
     */
    private fun podCastTracker(){
        val db = FirebaseFirestore.getInstance()
        var userDocId = ""
        val userRef = db.collection("user")
        val queryUser = userRef.whereEqualTo ("uid", uid)

        queryUser.get().addOnCompleteListener { Task ->
            if(Task.isSuccessful){
                for(document in Task.result!!){
                    userDocId = document.id
                }

                queryUser.get().addOnCompleteListener { Task ->
                    if(Task.isSuccessful){
                        isPushed = true
                        val postValues : MutableMap<String, Any?> = HashMap()
                        val docRef = db.collection("podcastTracker").document()
                        postValues["listenedOn"] = Date()
                        postValues["podcastId"] = mainID
                        postValues["userId"] = userDocId
                        postValues["totalDuration"] = totalTime
                        postValues["listenedTime"] = listenedTime
                        docRef.set(postValues, SetOptions.merge())
                    }
                }
            }
        }
    }

    /**
     * Handles the notification buttons through the "actionName" extra. "bt_play" toggles by
     * isPlaying, "bt_frd" and "bt_rew" seek by 15 seconds, and other names are ignored. An intent
     * without extras throws on the !!.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when(intent.extras!!.getString("actionName")) {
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
     * Formats milliseconds as mm:ss, with minutes uncapped. Example: 65000 gives "01:05", and
     * 3600000 gives "60:00".
     */
    private fun convertFormat(duration: Long) : Any {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))
    }

    /**
     * Example: at 20000 ms it seeks to 5000 and shows "00:05". At 15000 ms or less it goes to 0
     * and shows "00:00".
     */
    override fun onTrackRewind() {
        val currentPosition = mediaPlayer!!.currentPosition //here call the get current position from media player and set to currentPosition(integer)

        if(currentPosition > 15000){ //15000milisecond or 15second
            val newPosition = currentPosition - 15000
            findViewById<TextView>(R.id.currentPosition).text = convertFormat(newPosition.toLong()).toString() //set text on textView with new Position
            mediaPlayer!!.seekTo(newPosition) //set new position into mediaPlayer
        }else{
            findViewById<TextView>(R.id.currentPosition).text = convertFormat(0).toString() //set text on textView with new Position
            mediaPlayer!!.seekTo(0)
        }

    }

    /**
     * Posts the notification with the pause icon once tracks has an entry, starts playback and
     * restarts the runnable. It needs a non-null player.
     */
    override fun onTrackPlay() {
        tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_pause) }
        findViewById<ImageView>(R.id.now_playing_play_pause_button).setImageResource(R.drawable.ic_pause)
        isPlaying = true
        mediaPlayer!!.start()
        // Resets the seek bar's max to the duration in milliseconds to match its millisecond
        // progress values.
        findViewById<SeekBar>(R.id.song_seekbar).max = mediaPlayer!!.duration
        handler.postDelayed(runnable, 0)
    }

    /**
     * Mirror of onTrackPlay: posts the play icon, pauses and stops the runnable loop.
     */
    override fun onTrackPause() {
        tracks.firstOrNull()?.let { Notification.createNotification(this, it, R.drawable.ic_play) }
        findViewById<ImageView>(R.id.now_playing_play_pause_button).setImageResource(R.drawable.ic_play)
        isPlaying = false
        mediaPlayer!!.pause()
        handler.removeCallbacks(runnable)
    }

    /**
     * Adds 15000 whenever the position is not exactly the duration, and shows that target in the
     * label. Example: at 290000 of 300000 it seeks to 305000 and shows "05:05".
     */
    override fun onTrackForward() {
        val currentPosition = mediaPlayer!!.currentPosition
        val duration = mediaPlayer!!.duration
        if(duration != currentPosition){

            val newPosition = currentPosition + 15000
            findViewById<TextView>(R.id.currentPosition).text = convertFormat(newPosition.toLong()).toString() //set text on textView with new Position
            mediaPlayer!!.seekTo(newPosition) //set new position into mediaPlayer

        }
    }

    /**
     * Cancels this app's notifications and unregisters broadcastReceiver on Android O and above,
     * where onCreate registered it, then stops the update loops and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.cancelAll()
            unregisterReceiver(broadcastReceiver)
        }
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Background task that opens imageUri, decodes the avatar into a Bitmap and appends
     * Track(title, artist, bitmap) to the tracks list it was given, which is the activity's own
     * list. onPostExecute runs on the main thread: it shows the bottom music bar and posts a
     * pause-icon notification only when loadCount is above 1.
     */
    class TrackLoadTask(
        var loadCount: Int,
        var context: Context,
        var pos: Int,
        var tracks: MutableList<Track> = ArrayList<Track>(),
        var title: String,
        var artist: String,
        var imageUri: String,
        var bottom_music_bar: LinearLayout,
    ): AsyncTask<Unit, Unit, Unit>() {

        /**
         * Written on the background thread in doInBackground and held by the Track it creates.
         */
        var bitmap : Bitmap? = null
        override fun doInBackground(vararg p0: Unit?) {
            // URL.openStream does network I/O, which is why this runs in doInBackground and not on
            // the main thread.
            URL(imageUri).openStream().use { bitmap = BitmapFactory.decodeStream(it) }

            Log.e("njderror","${tracks}")

            tracks.add(Track(title,artist,bitmap!!))

            Log.e("njderror","${tracks}")
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            // The bottom bar appears only now, once tracks has its first entry.
            bottom_music_bar.visibility = View.VISIBLE

            if(loadCount > 1)
                Notification.createNotification(context, tracks[0],R.drawable.ic_pause)
        }
    }

}
