/*
 * Shows a list of wallpaper models as RecyclerView rows, each with an image, a font label and a
 * wallpaper name. For each bound row, the model's storage path is turned into a download URL
 * through Firebase Storage, and Glide loads that URL into the row image. Because that lookup
 * finishes later, the image is filled in asynchronously after the text is set. Tapping a row
 * passes its position and the fixed string "loadImage" to the caller's listener.
 */
package com.raltafen.fiveminsofme.wallpaper

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.model.wallpaperModel

class AdapterWallpaper(private var ctx: Activity, private var ctarray: ArrayList<wallpaperModel>, private val listener:

(position: Int, slug: String) -> Unit) :

    RecyclerView.Adapter<AdapterWallpaper.HolderForData>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderForData {
        val view = ctx.layoutInflater.inflate(R.layout.item_wallpaper, parent, false)
        return HolderForData(view)

    }

    override fun getItemCount() = ctarray.size

    override fun onBindViewHolder(holder: HolderForData, position: Int) {
        val model = ctarray.get(position)

        var storage = FirebaseStorage.getInstance().reference
        Log.e("njderror", "${model.wallpaperFile}")
        // A null wallpaperFile makes the !! throw during binding, before any text is set for the
        // row.
        storage.child(model.wallpaperFile!!).downloadUrl.addOnCompleteListener {
            try {
                // it.result throws if the download URL task failed; the catch logs it and shows
                // the error image.
                Glide.with(ctx).load(it.result!!)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_person)
                    .into(holder.imgWallpaper)

            } catch (e: Exception) {
                Log.d("Glide error", "${e.message}")
                holder.imgWallpaper.setImageResource(R.drawable.ic_person)
            }

        }
        holder.tvFontName.text = model.fonts

        holder.tvWallpaperName.text = model.wallpaperName
        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, not read again when the row is
            // clicked.
            listener (position,"loadImage")
        }
    }

    class HolderForData(view: View) : RecyclerView.ViewHolder(view) {
        var imgWallpaper: ImageView = view.findViewById(R.id.imgWallpaper)
        var tvFontName: TextView = view.findViewById(R.id.tvFontName)
        var tvWallpaperName: TextView = view.findViewById(R.id.tvWallpaperName)
    }


    /**
     * Every position gets its own view type, so a holder is only ever recycled for the same
     * position it first showed.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Item ids equal the adapter position, so an id is tied to a slot rather than to a wallpaper.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun onUriLoaded(uri: Uri) {
    }
}
