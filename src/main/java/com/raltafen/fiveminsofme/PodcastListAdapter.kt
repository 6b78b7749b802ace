/*
 * Binds a list of podcast entries into cards showing the speaker avatar, speaker name, title, a
 * formatted date and either a play or a lock icon. Each bind queries the Firestore "speaker"
 * collection by speaker name, resolves the stored avatar path to a download URL, and loads it with
 * Glide. When access is "No", only the first two rows are playable, and tapping any other row
 * sends the user to login or to a subscription listing. Tapping a playable row flattens the whole
 * list into "~/~"-joined strings, saves them as JSON under "list" in the "5min" preferences, then
 * starts PodcastDetails with the tapped position.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class PodcastListAdapter(
    var ctx: Activity,
    var ctarray: List<podcastListDataClass>,
    var access: String,
    var categoryName: String,
) : RecyclerView.Adapter<PodcastListAdapter.MyHolder>() {
    /**
     * Root of Firebase Storage; the avatar path read from a speaker document is resolved relative
     * to it.
     */
    var storeageReference: StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Formats a date such as "05 March 2021", with month names taken from the device's default
     * locale.
     */
    val df: DateFormat = SimpleDateFormat("dd MMMM yyyy")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = ctx.layoutInflater.inflate(R.layout.podcast_list_item_layout, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return ctarray.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val pldc = ctarray[position]

        // "1" shows img3, "2" shows img2, and any other value shows img1.
        if (pldc.isPlayStop=="1"){
            holder.play.setImageDrawable(ctx.resources.getDrawable(R.drawable.img3))
        }else if(pldc.isPlayStop=="2"){
            holder.play.setImageDrawable(ctx.resources.getDrawable(R.drawable.img2))
        }else{
            holder.play.setImageDrawable(ctx.resources.getDrawable(R.drawable.img1))
        }
        // The lookup is asynchronous and runs on every bind. limit(1) keeps only the first
        // document when several speakers share the name, and an empty result shows a toast instead
        // of an image.
        FirebaseFirestore.getInstance().collection("speaker").whereEqualTo(
            "speakerName",
            ctarray[position].podcastSpeakerName
        ).limit(1).get().addOnSuccessListener { dt ->
                if (!dt.isEmpty) {
                    storeageReference.child(dt.documents[0]["speakerAvatar"].toString()).downloadUrl.addOnCompleteListener {

                        // Reading result from a failed URL task throws, and the catch only logs
                        // it, so that row's image is left as it was.
                        try {
                            Glide.with(ctx).load(it.result!!)
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.login_app_image)
                                .into(holder.image)
                        } catch (e: Exception) {
                            Log.d("errorInImageLoading", e.message.toString())
                        }
                    }
                } else {
                    Toast.makeText(ctx, "Speaker does not exists.", Toast.LENGTH_SHORT).show()
                }

            }.addOnFailureListener {
                Log.d("check", it.message.toString())
            }

        // clipToOutline only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.image.clipToOutline = true
        }
        // With "No", positions 0 and 1 show play and every later position shows the lock. Any
        // other access value shows play on all rows.
        if (access == "No") {
            when (position) {
                0 -> {
                    holder.lock.visibility = View.GONE
                    holder.play.visibility = View.VISIBLE
                }
                1 -> {
                    holder.lock.visibility = View.GONE
                    holder.play.visibility = View.VISIBLE
                }
                else -> {
                    holder.play.visibility = View.GONE
                    holder.lock.visibility = View.VISIBLE
                }

            }

        } else {
            holder.play.visibility = View.VISIBLE
            holder.lock.visibility = View.GONE
        }

        // podcastAvailable is treated as Unix seconds, so 1600000000 becomes 1600000000000 ms
        // before formatting.
        val date =
            Date(ctarray[position].podcastAvailable * 1000)

        holder.date.text = df.format(date)
        // capitalize upper-cases only the first character, so "jane doe" shows as "Jane doe".
        holder.name.text = ctarray[position].podcastSpeakerName.capitalize()
        holder.podName.text = ctarray[position].podcastName

        // "Yes" opens details with full access, "No" opens rows 0 and 1 with mainaccess "No" and
        // routes the rest to startLogin. Any other access value makes the tap do nothing.
        holder.layout.setOnClickListener {
            if (access == "Yes") {
                openSongActivity(position, "Yes", "Yes")
            } else if (access == "No") {
                when (position) {
                    0 -> {
                        openSongActivity(position, "Yes", "No")
                    }
                    1 -> {
                        openSongActivity(position, "Yes", "No")
                    }
                    else -> {
                        startLogin()
                    }
                }
            }
        }
    }


    /**
     * Each entry holds eight fields in a fixed order, with mainaccess last, for example
     * "trial~/~1600000000~/~title~/~speaker~/~desc~/~file~/~id~/~No". Both branches build the same
     * strings, so only mainaccess differs between callers.
     */
    private fun openSongActivity(position: Int, access: String, mainaccess: String) {
        val intent = Intent(ctx, PodcastDetails::class.java)
        val newArrayList = ArrayList<String>()

        if (access == "Yes") {
            for (x in ctarray) {
                val pldc = x
                newArrayList.add("${pldc.podcastTrial}~/~${pldc.podcastAvailable}~/~${pldc.podcastName}~/~${pldc.podcastSpeakerName}~/~${pldc.podcastDesc}~/~${pldc.podcastFile}~/~${pldc.audio_id}~/~$mainaccess")
            }
        } else if (access == "No") {
            for (x in ctarray) {
                val pldc = x
                newArrayList.add("${pldc.podcastTrial}~/~${pldc.podcastAvailable}~/~${pldc.podcastName}~/~${pldc.podcastSpeakerName}~/~${pldc.podcastDesc}~/~${pldc.podcastFile}~/~${pldc.audio_id}~/~$mainaccess")
            }

        }
        Log.e("TAG", "openSongActivity: ${ctarray[position].podcastSubcategory}")
        // Gson turns the string list into a JSON array, which the details screen reads back from
        // preferences rather than from the intent.
        val json = Gson().toJson(newArrayList)
        //Creates the Shared Preference
        val mPrefs: SharedPreferences =
            ctx.getSharedPreferences("5min", Context.MODE_PRIVATE)
        val prefsEditor: SharedPreferences.Editor = mPrefs.edit()

        //Saves the serialized list
        prefsEditor.putString("list", json)
        // commit writes synchronously, so the new list is stored before the details activity
        // starts.
        prefsEditor.commit()
        Log.e("TAG", "openSongActivity: $json")
        // The position indexes into the list that was just saved.
        intent.putExtra("position", position)
        intent.putExtra("categoryName",ctarray[position].podcastSubcategory)
        intent.putExtra("data", true)
        intent.putExtra("pdata", true)

        ctx.startActivity(intent)
    }

    /**
     * A missing or empty userId, or the value "xyz", leads to login. Any other stored id leads to
     * SubscriptionListing.
     */
    private fun startLogin() {
        val preference = ctx.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        val userId = preference?.getString("userId", "").toString()
        if (userId == "xyz" || userId.isEmpty()) {
            ctx.startActivity(Intent(ctx, ActLoginOrSignup::class.java))
        } else {
            ctx.startActivity(Intent(ctx, SubscriptionListing::class.java))
        }
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Using the position as the view type gives every row its own type, so RecyclerView never
     * reuses a holder from one position for another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Looks up the seven views once per holder. Each !! throws at holder creation if the inflated
     * layout lacks that id.
     */
    class MyHolder(v: View) : RecyclerView.ViewHolder(v) {

        var image = v.findViewById<ImageView>(R.id.speakerImage)!!
        var name = v.findViewById<TextView>(R.id.SpeakerName)!!
        var podName = v.findViewById<TextView>(R.id.itemPodcastName)!!
        var date = v.findViewById<TextView>(R.id.podcastDate)!!
        var lock = v.findViewById<ImageView>(R.id.speakerLock)!!
        var layout = v.findViewById<CardView>(R.id.SpeakerLayout)!!
        var play = v.findViewById<ImageView>(R.id.play)!!

    }
}
