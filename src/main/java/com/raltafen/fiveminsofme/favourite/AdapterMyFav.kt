/*
 * Shows a list of favourite quotes as item_quote rows, each with its quote text and a red heart.
 * When the "textcolor" preference is on, each row also takes the stored colour and font. Tapping
 * the heart passes the position and "del" to the listener, turns the heart black and deletes the
 * matching Firestore document. Tapping the row passes "OpenDetails" instead. The view of the most
 * recently bound row is kept so that showhart can change its heart later.
 */
package com.raltafen.fiveminsofme.favourite

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.model.FavModel

/**
 * The listener gets the row position and an action string, which is either "del" or "OpenDetails".
 */
class AdapterMyFav(
    private var ctx: Activity,
    private var ctarray: MutableList<FavModel>,
    private val listener: (Int, String) -> Unit
) : RecyclerView.Adapter<AdapterMyFav.MyHolder>() {
    // View of the most recently bound item
    private lateinit var lastBoundView: View

    /**
     * Acts only on lastBoundView, the view of the last bound row, so it must not be called before the
     * first bind or lateinit throws. true hides the heart, false shows it.
     */
    fun showhart(hide: Boolean) {
        if (hide)
            lastBoundView.findViewById<ImageView>(R.id.imgFav).visibility = View.GONE
        else
            lastBoundView.findViewById<ImageView>(R.id.imgFav).visibility = View.VISIBLE

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(ctx.layoutInflater.inflate(R.layout.item_quote, parent, false))
    }

    override fun getItemCount(): Int {
        return ctarray.size
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // This is whichever row was bound last, which after scrolling need not be the last item in
        // the list.
        lastBoundView = holder.views
        holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_favorite_red))
        holder.favName.text = ctarray[position].quotedec

        // When this flag is false, the text keeps the layout's own colour and typeface.
        if (Prefs.getBoolean("textcolor", false)) {
            val getcolor = Prefs.getString("fontcolors", "#FFFFFF")
            val fontName = Prefs.getString("fontfamily", "arial")
            // This looks up a font resource in this package by its stored name; getIdentifier
            // returns 0 when no such name exists.
            val fontCode = ctx.resources.getIdentifier(fontName, "font", ctx.packageName)

            // parseColor accepts forms such as "#RRGGBB", so the default "#FFFFFF" gives white
            // text.
            holder.favName.setTextColor(Color.parseColor(getcolor))
            holder.favName.setTypeface(ResourcesCompat.getFont(ctx, fontCode))

        }

        holder.imgFav.setOnClickListener {
            listener(position, "del")
            // The heart turns black right away, before the delete finishes, and the success
            // callback sets the same drawable again.
            holder.imgFav.setImageDrawable(ctx.getResources().getDrawable(R.drawable.heartblack));
            // The document id is the item's favquoteId; on failure only a toast is shown and the
            // heart stays black.
            FirebaseFirestore.getInstance().collection("userFavoriteQuotes").document(ctarray[position].favquoteId)
                .delete()
                .addOnSuccessListener { documentReference ->
                    holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.heartblack))

                }
                .addOnFailureListener { e ->
                    Toast.makeText(ctx, "Unable to Unfavorite Quotes", Toast.LENGTH_SHORT).show()

                }

        }


        holder.itemView.setOnClickListener {
            listener(position, "OpenDetails")
        }
    }

    class MyHolder(
        var views: View,
    ) : RecyclerView.ViewHolder(views) {
        var favName: TextView = views.findViewById(R.id.tvQuoteDesc)
        var imgFav: ImageView = views.findViewById(R.id.imgFav)
    }


}
