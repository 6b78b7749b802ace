/*
 * Shows a list of quote models as RecyclerView rows and lets the user add or remove each quote as
 * a favorite in a Firestore collection. onCreateViewHolder inflates a row and MyHolder caches its
 * child views. onBindViewHolder fills in the texts, applies a stored text color and font when a
 * preference flag is on, and wires up the clicks. Taps on the category name, update icon and
 * delete icon go to the listener as the position plus "open", "update" or "delete". A tap on the
 * favorite icon writes or deletes a Firestore document keyed by the quote id and the user id from
 * shared preferences. It also changes the model's isFav in place, so later binds show the new
 * state.
 */
package com.raltafen.fiveminsofme.quotes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.model.QuetosModel

/**
 * ctx must be an Activity because rows are inflated with its layoutInflater. Every bind and click
 * reads ctarray by position, and the favorite handler changes its items' isFav flags directly.
 */
class AdapterQuotes(private val ctx: Activity, private val ctarray: List<QuetosModel>, private val access:String, private val listener: (Int, String) -> kotlin.Unit) : RecyclerView.Adapter<AdapterQuotes.MyHolder>() {
    /**
     * Holds the view from the most recent onBindViewHolder call. Because rows are recycled, this
     * is not tied to a particular row. showhart acts on whatever view this holds.
     */
    private lateinit var lastBoundView: View

    /**
     * True hides the favorite icon and false shows it. lastBoundView must have been set by
     * onBindViewHolder first, otherwise lateinit throws.
     */
    fun showhart(hide:Boolean){
        if(hide){
            lastBoundView.findViewById<ImageView>(R.id.imgFav).visibility=View.GONE
        }else{
            lastBoundView.findViewById<ImageView>(R.id.imgFav).visibility=View.VISIBLE
        }
    }
    /**
     * Each child view is looked up once, when the holder is created, so later binds reuse these
     * references instead of searching the view tree again.
     */
    class MyHolder(var views: View) : RecyclerView.ViewHolder(views) {
        var tvQuoteCatName: TextView = views.findViewById(R.id.tvQuoteCatName)
        var tvQuoteDesc: TextView = views.findViewById(R.id.tvQuoteDesc)
        var tvQuote: TextView = views.findViewById(R.id.tvQuote)
        var imgUpdate: ImageView = views.findViewById(R.id.imgUpdate)
        var imgDelete: ImageView = views.findViewById(R.id.imgDelete)
        var imgFav: ImageView = views.findViewById(R.id.imgFav)
        var loader: ProgressBar = views.findViewById(R.id.podcastListLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = ctx.layoutInflater.inflate(R.layout.item_quote, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return ctarray.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        lastBoundView = holder.views

        var sharedPreferences: SharedPreferences =
            ctx.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // When no id has been stored, userId is "xyz", and that value is then used both in the
        // unfavorite query and as the uid written by a new favorite.
        var userId = sharedPreferences.getString("userId", "xyz").toString()

        // Both branches set the drawable because a recycled holder still shows the previous row's
        // icon until it is replaced here.
        if (ctarray[position].isFav){
            holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_favorite_red))
        }else{
            holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.heart))

        }

        // When the flag is on, the color string (for example "#FFFFFF") goes through
        // Color.parseColor. The font name is turned into a res/font id by looking it up by name.
        // Only the description text gets this styling.
        if (Prefs.getBoolean("textcolor",false)){
            var color=Prefs.getString("fontcolors","#FFFFFF")
            var font=Prefs.getString("fontfamily","arial")
            var fontsId=ctx.resources.getIdentifier(font, "font", ctx.packageName)
            holder.tvQuoteDesc.setTextColor(Color.parseColor(color))
            holder.tvQuoteDesc.typeface=ResourcesCompat.getFont(ctx,fontsId)
        }

        holder.tvQuoteDesc.text=ctarray[position].quotesDescription
        holder.tvQuoteCatName.text=ctarray[position].quotesCategoryName
        // Each lambda captures the position from this bind, and the listener uses it as an index
        // into ctarray.
        holder.tvQuoteCatName.setOnClickListener {
            listener.invoke(position, "open")
        }
        holder.imgUpdate.setOnClickListener {
            listener.invoke(position, "update")
        }
        holder.imgDelete.setOnClickListener{
            listener.invoke(position, "delete")
        }

        // The icon is hidden and disabled while a request runs, and shown and enabled again when
        // the request ends, whether it succeeded or failed.
        holder.imgFav.setOnClickListener{
            holder.loader.visibility=View.VISIBLE
            holder.imgFav.visibility=View.INVISIBLE
            holder.imgFav.isEnabled=false
            var favDocId = ""

            // The branch is chosen from the model's isFav flag, not from the drawable currently
            // shown.
            if (ctarray[position].isFav){

                // Find this user's favorite document for this quote, then delete it
                val docRef2 = FirebaseFirestore.getInstance().collection("userFavoriteQuotes")
                    .whereEqualTo("quoteId", ctarray[position].quotesid)
                    .whereEqualTo("uid", userId)
                // Only the id of the last matching document is kept. When nothing matches, favDocId
                // stays "" and there is nothing to delete.
                docRef2.get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (document in task.result!!) {
                                favDocId=document.id
                            }

                            val db6 = FirebaseFirestore.getInstance()
                            // Tasks.forResult gives a task that has already succeeded. That way,
                            // the case with no matching document still runs the success handler
                            // below and resets the row to unfavorited.
                            val unfav = if (favDocId.isEmpty()) Tasks.forResult<Void>(null)
                                else db6.collection("userFavoriteQuotes").document(favDocId).delete()
                            unfav
                                .addOnSuccessListener {
                                    holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.heart))
                                    ctarray[position].isFav=false
                                    holder.imgFav.isEnabled=true
                                    holder.imgFav.visibility=View.VISIBLE
                                    holder.loader.visibility=View.INVISIBLE
                                }
                                .addOnFailureListener{ e ->
                                    holder.imgFav.isEnabled=true
                                    holder.imgFav.visibility=View.VISIBLE
                                    holder.loader.visibility=View.INVISIBLE
                                    Toast.makeText(ctx,"Unable to Unfavorite Quotes",Toast.LENGTH_SHORT).show()
                                }
                        } else {
                            holder.imgFav.isEnabled=true
                            holder.imgFav.visibility=View.VISIBLE
                            holder.loader.visibility=View.INVISIBLE
                            Toast.makeText(ctx,"Unable to Unfavorite Quotes",Toast.LENGTH_SHORT).show()
                        }
                    }


            }else{
                // The model and the icon are marked as favorite before the write returns, and set
                // back if the write fails.
                ctarray[position].isFav=true
                holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.ic_favorite_red))
                val setFav = HashMap<String, Any?>()

                val newFavRef =FirebaseFirestore.getInstance().collection("userFavoriteQuotes").document()
                setFav["quoteId"] = ctarray[position].quotesid
                setFav["quoteType"] = ctarray[position].quotesCategoryName
                setFav["uid"] = userId
                newFavRef.set(setFav, SetOptions.merge())
                    .addOnSuccessListener {
                        holder.imgFav.visibility=View.VISIBLE
                        holder.loader.visibility=View.INVISIBLE
                        holder.imgFav.isEnabled=true
                    }
                    .addOnFailureListener{ e ->
                        ctarray[position].isFav=false
                        holder.imgFav.setImageDrawable(ctx.resources.getDrawable(R.drawable.heart))
                        holder.imgFav.visibility=View.VISIBLE
                        holder.loader.visibility=View.INVISIBLE
                        holder.imgFav.isEnabled=true
                        Toast.makeText(ctx,"Unable to Favorite Quotes",Toast.LENGTH_SHORT).show()
                    }
            }

        }
    }
}
