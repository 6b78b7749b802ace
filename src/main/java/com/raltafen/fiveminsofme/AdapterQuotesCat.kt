package com.raltafen.fiveminsofme

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.storage.FirebaseStorage
import com.raltafen.fiveminsofme.model.QuoteCatModel

/**
 * The listener receives the clicked position and an action string; this adapter only ever sends
 * "openCat".
 */
class AdapterQuotesCat(// constructor
    var ctx: Activity,
    var ctarray: List<QuoteCatModel>,
    private val listener: (Int, String) -> Unit // listener for click events
) : RecyclerView.Adapter<AdapterQuotesCat.HolderForData>() {
    // init view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderForData {
        val view: View = ctx.getLayoutInflater().inflate(R.layout.item_cat, parent, false)
        return HolderForData(view)
    }

    // Get the count
    override fun getItemCount(): Int {
        return ctarray.size
    }

    // Bind each data model data to corresponding view holder
    override fun onBindViewHolder(holder: HolderForData, position: Int) {
        val category: QuoteCatModel = ctarray.get(position)
        // A reused row may still have the previous category's image loading; it is dropped here.
        Glide.clear(holder.imgCat)
        // The two built-in entries use bundled drawables and fixed labels. Every other category
        // loads its image from Firebase Storage.
        if (category.quotesCategoryName == "All Quotes") {
            holder.imgCat.setImageResource(R.drawable.allquotes)
            holder.tvCatName.setText("All Quotes")
        } else if (category.quotesCategoryName == "My Favourites") {
            holder.imgCat.setImageResource(R.drawable.myquotes)
            holder.tvCatName.setText("Favourites")
        } else {
            // quotesCategoryImage must be non-null here because it is used as the storage path. A
            // null value throws before the request is made.
            FirebaseStorage.getInstance().getReference()
                .child(category.quotesCategoryImage!!).getDownloadUrl()
                .addOnCompleteListener(OnCompleteListener<Uri?> { task ->
                    // The row may have been reused for another category before the address came.
                    if (holder.getAdapterPosition() != position) return@OnCompleteListener
                    try {
                        // getResult throws if the download-URL task failed. The catch logs the
                        // error and shows the error image.
                        Glide.with(ctx).load(task.getResult()!!)
                            .placeholder(R.drawable.loading).error(R.drawable.ic_person)
                            .into(holder.imgCat)
                    } catch (ex: Exception) {
                        Log.d("Glide error", ex.message.toString())
                        holder.imgCat.setImageResource(R.drawable.ic_person)
                    }
                    try {
                        // setClipToOutline needs API 21, so the image is clipped to its background
                        // outline only on LOLLIPOP and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.imgCat.setClipToOutline(true)
                        }
                    } catch (ex: Exception) {
                        Log.d("Glide error", ex.message.toString())
                    }
                })
            holder.tvCatName.setText(category.quotesCategoryName)
        }
        // The click sends the position captured at bind time, not the holder's current adapter
        // position.
        holder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
            listener.invoke(
                position,
                "openCat"
            )
        })
    }

    /*
     *
     * ViewHolder Class
     *
     * */
    class HolderForData(view: View) : RecyclerView.ViewHolder(view) {
        var imgCat: ImageView = view.findViewById(R.id.imgCat)
        var tvCatName: TextView = view.findViewById(R.id.tvCatName)
    }
}
