/*
 * Shows a list of meditation items as cards. Each bind looks up the speaker's avatar in the
 * Firestore "speaker" collection and loads it from Firebase Storage. It then sets the play icon,
 * the lock state, the date and the text from the item. The `access` string decides which rows can
 * be opened: "Yes" opens every row, and "No" opens only the first two. Opening a row packs the
 * items into "~/~"-joined strings and passes them to MeditationDetails.
 */
package com.raltafen.fiveminsofme.meditation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.raltafen.fiveminsofme.MeditationDetails
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import com.raltafen.fiveminsofme.model.MeditationModel
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * `access` is compared against "Yes" and "No"; `categoryName` is kept but not read by the shown
 * methods.
 */
class AdapterMeditation(
    var ctx: Activity,
    var arrMedi: MutableList<MeditationModel>,
    var access: String,
    var categoryName: String
) : RecyclerView.Adapter<AdapterMeditation.MyHolder>() {
    var storeageReference: StorageReference = FirebaseStorage.getInstance().reference
    /**
     * The pattern gives a two-digit day, the full month name and a four-digit year, in the default
     * locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    val df: DateFormat = SimpleDateFormat("dd MMMM yyyy")

    /**
     * Views are looked up once per inflated row and are nullable, so later uses force-unwrap them.
     */
    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView? = view.findViewById(R.id.speakerImage)
        var meditationSpeakerName: TextView? = view.findViewById(R.id.SpeakerName)
        var meditationName: TextView? = view.findViewById(R.id.itemPodcastName)
        var lock: ImageView? = view.findViewById(R.id.speakerLock)
        var layout: CardView? = view.findViewById(R.id.SpeakerLayout)
        var play: ImageView? = view.findViewById(R.id.play)
        var date: TextView? = view.findViewById(R.id.podcastDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(ctx.layoutInflater.inflate(R.layout.podcast_list_item_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return arrMedi.size
    }

    /**
     * The avatar request is asynchronous, so the image is set after this method returns; every
     * other view is set synchronously below.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = arrMedi[position]
        //for image
        val db = FirebaseFirestore.getInstance()
        val colRef = db.collection("speaker")
        // At most one speaker whose name equals this item's speaker name is fetched, and an empty
        // result leaves the image untouched.
        val query: Query = colRef.whereEqualTo("speakerName", item.meditationSpeakerName).limit(1)
        query.get().addOnSuccessListener { result ->
            if (!result.isEmpty) {
                val storageRef = FirebaseStorage.getInstance().reference
                var imgUrl =
                    "${result.documents[0].get("speakerAvatar")}"
                var path = storageRef.child(imgUrl)
                path.downloadUrl.addOnCompleteListener { task ->
                    try {
                        Glide.with(ctx)
                            ?.load(task.result!!)
                            ?.placeholder(R.drawable.loading)!!
                            .error(R.drawable.login_app_image)
                            .into(holder.image!!)
                        Glide.with(ctx).load(task.result!!)
                            .placeholder(R.drawable.loading).error(R.drawable.login_app_image)
                            .into(holder.image!!)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            // Clips the image to its view outline so that a shaped background also
                            // shapes the avatar.
                            holder.image!!.clipToOutline = true
                    } catch (e: Exception) {
                        Log.d("errorInImageLoading", e.message.toString())
                    }
                }
            }
        }
        // isPlayStop "1" and "2" pick separate play icons; any other value, including null, gets
        // the default icon.
        if (item.isPlayStop == "1") {
            holder.play!!.setImageDrawable(ctx.resources.getDrawable(R.drawable.img3))
        } else if (item.isPlayStop == "2") {
            holder.play!!.setImageDrawable(ctx.resources.getDrawable(R.drawable.img2))
        } else {
            holder.play!!.setImageDrawable(ctx.resources.getDrawable(R.drawable.img1))
        }
        // With access "No", rows 0 and 1 show the play icon and every later row shows the lock.
        // Any other access value shows play on every row.
        if (access == "No") {
            if (position == 0 || position == 1) {
                holder.lock!!.visibility = View.GONE
                holder.play!!.visibility = View.VISIBLE
            } else {
                holder.play!!.visibility = View.GONE
                holder.lock!!.visibility = View.VISIBLE
            }
        } else {
            holder.play!!.visibility = View.VISIBLE
            holder.lock!!.visibility = View.GONE
        }
        // meditationAvailable holds seconds since the epoch, so it is scaled to milliseconds; for
        // example, 86400 becomes 86,400,000 ms, one day after the epoch.
        val date = Date((item.meditationAvailable.toLong()) * 1000.toLong())
        holder.date!!.text = df.format(date)
        // The first letter of the name is upper-cased for display.
        holder.meditationName!!.text = item.meditationName.capitalize()
        holder.meditationSpeakerName!!.text = item.meditationSpeakerName
        // The click rules mirror the lock display. With "Yes", every row opens with full access.
        // With "No", rows 0 and 1 open with mainacces "No" and later rows go to login or
        // subscription. Any other access value makes the click do nothing.
        holder.layout!!.setOnClickListener {
            if ((access) == "Yes") {
                openSongActivity(position, "Yes", "Yes")
            } else if ((access) == "No") {
                if (position == 0 || position == 1) {
                    openSongActivity(position, "Yes", "No")
                } else {
                    startLogin()
                }
            }
        }
    }

    /**
     * Users with no stored userId, or the value "xyz", are sent to login or sign-up; anyone else
     * is sent to the subscription list.
     */
    private fun startLogin() {
        val pref = ctx.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        val SubId = pref?.getString("userId", "").toString()
        if (SubId == "xyz" || SubId.length == 0) {
            ctx.startActivity(Intent(ctx, ActLoginOrSignup::class.java))
        } else {
            ctx.startActivity(Intent(ctx, SubscriptionListing::class.java))
        }
    }

    @SuppressLint("WrongConstant")
    private fun openSongActivity(pos: Int, access: String, mainacces: String) {
        val intent = Intent(ctx, MeditationDetails::class.java)
        var arrData = ArrayList<String>()
        if ((access) == "Yes") {
            for (arr in arrMedi) {
                // Each item becomes one string of eight fields joined by "~/~", in the order trial
                // flag, available time, name, speaker, description, file, audio id, mainacces; for
                // example, "true~/~86400~/~...~/~Yes".
                arrData.add(
                    "" + (arr.podcastTrial) + "~/~"
                            + (arr.meditationAvailable) + "~/~"
                            + (arr.meditationName) + "~/~"
                            + (arr.meditationSpeakerName) + "~/~"
                            + (arr.meditationDesc) + "~/~"
                            + (arr.meditationFile) + "~/~"
                            + (arr.audio_id) + "~/~"
                            + mainacces
                )
            }
        } else if ((access) == "No") {
            // With "No", only items whose podcastTrial is true are packed.
            for (arr in arrMedi) {
                if (arr.podcastTrial) {
                    arrData.add(
                        "" + (arr.podcastTrial) + "~/~"
                                + (arr.meditationAvailable) + "~/~"
                                + (arr.meditationName) + "~/~"
                                + (arr.meditationSpeakerName) + "~/~"
                                + (arr.meditationDesc) + "~/~"
                                + (arr.meditationFile) + "~/~"
                                + (arr.audio_id) + "~/~"
                                + mainacces
                    )
                }
            }
        }
        intent.putExtra("position", pos)
        // The category is taken from the tapped item itself, not from the adapter's categoryName.
        intent.putExtra("categoryName", (arrMedi[pos].meditationCategory))
        intent.putExtra("data", true)
        intent.putExtra("pdata", true)
        intent.putStringArrayListExtra("list", arrData)
        ctx.startActivity(intent)
    }

    /**
     * Each row's id and view type both equal its position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

}
