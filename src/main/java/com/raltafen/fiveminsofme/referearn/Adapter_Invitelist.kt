/*
 * Lists invited users in a RecyclerView, one row per QuetosModel, with quotesCategoryName as the
 * shown name and quotesid as a Firebase Storage path to the avatar. Each bind first puts Glide's
 * loading image in the row. It then downloads the avatar into a temp file and decodes it. The
 * bitmap is set only if the holder still shows the same item, because recycled holders can outlive
 * their download.
 */
package com.raltafen.fiveminsofme.referearn

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.model.QuetosModel
import java.io.File
import java.util.ArrayList

/**
 * The adapter reads invitelist directly, so whoever changes that list afterwards has to notify the
 * adapter.
 */
class Adapter_Invitelist(
    private val context: Activity,
    private val invitelist: ArrayList<QuetosModel>
) :
    RecyclerView.Adapter<Adapter_Invitelist.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.Name)
        var userprof: ImageView = view.findViewById(R.id.userprof)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_invitelist, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val invitee = invitelist[position]
        holder.title.text = invitee.quotesCategoryName
        // Marks the row the holder now shows, so a download for an earlier row is not shown.
        holder.itemView.tag = invitee
        // clipToOutline only exists from API 21, so older devices show the avatar unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.userprof.clipToOutline = true
        }
        if (invitee.quotesid == ""){
            // A loading image still on its way for this holder's last row must not cover this one.
            Glide.clear(holder.userprof)
            holder.userprof.setImageResource(R.drawable.login_app_image)
        }
        else{
            // Glide puts the loading image in the view first, and it stays there until the success
            // listener below replaces it with the decoded bitmap.
            Glide.with(context)
                .load(R.drawable.loading)
                .placeholder(R.drawable.loading)
                .error(R.drawable.login_app_image)
                .into(holder.userprof)
            val storageRef = FirebaseStorage.getInstance().reference.child(invitee.quotesid)
            // Each bind creates a new temp file, deleted once the download is decoded.
            val localfile = File.createTempFile("tempimg", "jpg")
            storageRef.getFile(localfile).addOnSuccessListener {
                val bitmap = BitmapFactory.decodeFile(localfile.absolutePath)
                localfile.delete()
                // The tag is compared with equals against the item bound here. If the holder was
                // rebound to another row meanwhile, its tag differs and the bitmap is dropped.
                if (holder.itemView.tag == invitee) {
                    holder.userprof.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return invitelist.size
    }

}
