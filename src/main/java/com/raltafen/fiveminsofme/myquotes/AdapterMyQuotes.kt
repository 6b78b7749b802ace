/*
 * Shows a list of NewQuote items in a RecyclerView, one row per item with its quote text. Row
 * actions go back through the listener as the row position plus a tag: "update" from the edit
 * icon, "del" only after the user confirms a dialog, and "OpenDetails" from tapping the row. The
 * adapter reads ctarray but never changes it.
 */
package com.raltafen.fiveminsofme.myquotes

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.raltafen.fiveminsofme.R

class AdapterMyQuotes(private var ctx: Activity, private var ctarray:ArrayList<NewQuote>, private val listener:(position:Int,type:String)-> Unit):RecyclerView.Adapter<AdapterMyQuotes.MyHolder>(){

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var favName: TextView = view.findViewById<TextView>(R.id.favName)
        var imgUpdate: ImageView = view.findViewById<ImageView>(R.id.imgUpdate)
        var imgDelete: ImageView = view.findViewById<ImageView>(R.id.imgDelete)
        var imgFav: ImageView = view.findViewById<ImageView>(R.id.imgFav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Passing false leaves attaching the row to the RecyclerView itself.
        return MyHolder(ctx.getLayoutInflater().inflate(R.layout.item_favourite, parent, false))
    }

    override fun getItemCount(): Int {
        return ctarray.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = ctarray.get(position)
        // Visibility is reset on every bind because holders are reused; rows always show edit and
        // delete and hide the favourite icon.
        holder.imgDelete.setVisibility(View.VISIBLE)
        holder.imgFav.setVisibility(View.GONE)
        holder.imgUpdate.setVisibility(View.VISIBLE)


        // Each click handler sends the position captured when this row was bound.
        holder.imgUpdate.setOnClickListener {listener.invoke(position,"update")}
        holder.imgDelete.setOnClickListener {
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage("Are you sure want to delete?")
            // Only "Yes" sends "del"; "No" just closes the dialog.
            builder.setPositiveButton("Yes") { dialog, which ->
                listener.invoke(position,"del")
                dialog.dismiss()
            }
            builder.setNegativeButton("No") { dialog, which -> dialog.dismiss() }
            builder.show()
        }

        holder.favName.text=data.quote

        holder.itemView.setOnClickListener { listener.invoke(position,"OpenDetails") }

    }

}
