/*
 * Lets the user pick a wallpaper from the Firestore wallpaper collection, shown in a two-column
 * staggered grid, or remove the current one. Picking a tile writes its id into the user's
 * userWallpaperSetting document, creating one if none exists. It then copies the image file, font
 * colour and font into Prefs and closes the screen. Removing deletes every setting document for
 * the user, clears IMAGE_URL and opens ActQUotes on All Quotes. Both paths filter Firestore by
 * uId, which onCreate reads from UserData preferences before any listener can run.
 */
package com.raltafen.fiveminsofme.wallpaper

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.wallpaperModel
import com.raltafen.fiveminsofme.quotes.ActQUotes

class ActWallpaper : BaseActivity() {
    companion object {
        /**
         * Callers build the launch intent here, and no extras are attached.
         */
        fun startIntent(context: Context): Intent = Intent(context, ActWallpaper::class.java)
    }

    private var adapterWallpaper: AdapterWallpaper? = null
    /**
     * This is set once in onCreate and used as the userId filter by both the pick flow and the
     * remove flow.
     */
    var uId: String = ""
    /**
     * The list is passed to AdapterWallpaper in initRCV and refilled by loadData, which then
     * notifies the adapter.
     */
    val wallpaperList = ArrayList<wallpaperModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_wallpaper)
        val preferences: SharedPreferences? = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        uId = "${preferences?.getString("userId","")}"
        onClickItem()
        // loadData runs before initRCV, but its completion listener fires later on the main
        // thread, after onCreate has returned and adapterWallpaper is set. The ?. call skips the
        // notify if the adapter is still null.
        loadData()
        initRCV()
    }

    private fun loadData() {
        val wallpaperDbRef = FirebaseFirestore.getInstance().collection("wallpaper")
        wallpaperDbRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The list is cleared before refilling, so a repeated load does not duplicate
                // tiles.
                wallpaperList.clear()
                for (document in task.result!!) {
                    val wallpaper = wallpaperModel()
                    // The Firestore document id becomes the wallpaperId that is later stored in
                    // the user's setting.
                    wallpaper.id = document.id
                    wallpaper.fontColor = document.get("fontColor") as String
                    wallpaper.fonts = document.get("fonts") as String
                    wallpaper.wallpaperFile = document.get("wallpaperFile") as String
                    wallpaperList.add(wallpaper)
                }
                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                Log.e("wallpaperList: ", Gson().toJson(wallpaperList))
                adapterWallpaper?.notifyDataSetChanged()
            } else {
                // On failure only the log records it; the spinner stays visible and the grid stays
                // empty.
                Log.e("Wallpaper : ", "${task.exception?.message}")
            }
        }

    }

    private fun initRCV() {
        findViewById<RecyclerView>(R.id.rvList).layoutManager = StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL)
        // The callback receives a position and an action string, and only the loadImage action
        // does anything.
        adapterWallpaper = AdapterWallpaper(this, wallpaperList) { position, type ->
            if (type == "loadImage") {
                val db  = FirebaseFirestore.getInstance()
                val settingRef = db.collection("userWallpaperSetting")
                settingRef.whereEqualTo("userId",uId).get().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        var existSetting = 0
                        // Every setting document matching uId gets the new wallpaperId, and the
                        // counter records whether any existed. For example, two matches update
                        // both and skip the add.
                        for (document in task.result!!) {
                            existSetting += 1
                            db.collection("userWallpaperSetting").document(document.id).update(mapOf(
                                "wallpaperId" to wallpaperList[position].id,
                                ))
                        }
                        // This runs only after the query returns. If no setting exists yet for
                        // this user, a new one is created with a generated id.
                        if(existSetting == 0){
                            val newSetting = hashMapOf(
                                "userId" to uId,
                                "wallpaperId" to wallpaperList[position].id,
                            )
                            // Add a new document with a generated id.
                            val db = FirebaseFirestore.getInstance()
                            db.collection("userWallpaperSetting").add(newSetting)
                        }
                    }
                }

                // Prefs are written and the screen finishes at once, without waiting for the
                // Firestore query or write above. The chosen wallpaper therefore applies locally
                // even while the remote update is pending.
                Prefs.putString("IMAGE_URL", wallpaperList[position].wallpaperFile)
                Prefs.putString("fontcolors", wallpaperList[position].fontColor)
                Prefs.putString("fontfamily", wallpaperList[position].fonts)
                finish()
            }

        }
        findViewById<RecyclerView>(R.id.rvList).adapter = adapterWallpaper
    }

    private fun onClickItem() {
        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.removewallpap).setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The dialog cannot be cancelled, so only the yes or no button closes it.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.dialog_removewallpaper)
            dialog.findViewById<TextView>(R.id.body).text = "Are you sure you want to remove the wallpaper ?"
            val yes: TextView = dialog.findViewById(R.id.yesbtn)
            val no: TextView = dialog.findViewById(R.id.nobtn)
            yes.setOnClickListener {
                val db  = FirebaseFirestore.getInstance()
                val settingRef = db.collection("userWallpaperSetting")
                // Every setting document for the user is deleted. As in the pick flow, the local
                // changes below do not wait for this to finish.
                settingRef.whereEqualTo("userId",uId).get().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            db.collection("userWallpaperSetting").document(document.id).delete()
                        }
                    }
                }
                val editor = Prefs.edit()
                editor.putString("IMAGE_URL","")
                // textcolor is reset to false together with the cleared image URL.
                editor.putBoolean("textcolor",false)
                editor.apply()
                editor.commit()
                val intent = Intent(
                    this,
                    ActQUotes::class.java
                )

                // ActQUotes opens on All Quotes at position 0, and this screen then closes behind
                // it.
                intent.putExtra("catData","All Quotes")
                intent.putExtra("catDataPos",0)
                startActivity(intent)

                dialog.dismiss()
                finish()
            }
            no.setOnClickListener {//dismiss the dialog
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}
