/*
 * Fills a RecyclerView with podcast categories. ctarray gives the names and the item count, and
 * imgarray gives the image that Glide loads at the same position, so imgarray needs at least as
 * many entries as ctarray. Tapping an item hides the host activity's menuCard and opens
 * PodcastListActivity, passing the main category selected in the spinner and the tapped category
 * as extras.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class PodcastAdapter(
    private var ctx: Activity,
    private var ctarray: Array<String>,
    private var condition: ArrayList<Model_condition>,
    private var imgarray: Array< Int>,
)
    : RecyclerView.Adapter<PodcastAdapter.MyHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {


        val view = ctx.layoutInflater.inflate(R.layout.podcast_item_layout, parent, false)
        return MyHolder(view)

    }


    override fun getItemCount(): Int {
        return ctarray.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // Shows the loading drawable while the image loads, and login_app_image if the load fails.
        Glide.with(ctx).load(imgarray[position]).placeholder(R.drawable.loading)
            .error(R.drawable.login_app_image).into(holder.image)
        // clipToOutline exists only from API 21, so older devices show the image without clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.image.clipToOutline = true;
        }


        // Only the first character is uppercased, for example "health" becomes "Health"; the
        // uncapitalised value is what goes into the extra.
        holder.name.text = ctarray[position].capitalize()
        Log.e("TAG", "onBindViewHolder: " + ctarray[position])

        holder.layout.setOnClickListener {

            // Both views are looked up in the host activity, so it must contain menuCard and
            // main_category_selector, or the click fails.
            ctx.findViewById<CardView>(R.id.menuCard).visibility = View.GONE
            ctx.startActivity(Intent(ctx, PodcastListActivity::class.java).putExtra("Maincategory",ctx.findViewById<Spinner>(R.id.main_category_selector).selectedItem.toString()).putExtra("category", ctarray[position]))
        }

    }

    /**
     * Each item's id is its position.
     */
    override fun getItemId(position: Int): Long {


        return position.toLong()

    }

    /**
     * Returning the position gives every row its own view type, so holders are never reused across
     * positions. onCreateViewHolder ignores viewType and inflates the same layout for all of them.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.podcastImage)
        var name: TextView = view.findViewById(R.id.podcastName)
        var layout: CardView = view.findViewById(R.id.podcastLayout)
    }
}
