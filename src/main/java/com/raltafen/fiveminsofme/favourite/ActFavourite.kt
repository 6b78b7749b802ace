/*
 * Shows the signed-in user's favourite quotes, lets them unfavourite one, and links to the shared
 * menu screens. Loading is a chain of three Firestore reads started from loadData: the user's
 * "userFavoriteQuotes" documents, every document in "quotes", then the user's
 * "userPersonalQuotes". Each read starts only after the previous one succeeds, and a failure at
 * any step hides the spinner and toasts the exception. The favourites are then joined by quote id
 * against the combined quote list into arrFav, which the RecyclerView adapter shows. Unfavouriting
 * deletes the favourite document and reruns the whole chain.
 */
package com.raltafen.fiveminsofme.favourite

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.FavModel
import com.raltafen.fiveminsofme.model.QuetosModel
import com.raltafen.fiveminsofme.myquotes.NewQuote
import com.raltafen.fiveminsofme.quotes.ActQUotes
import com.raltafen.fiveminsofme.referearn.ActReferEarn

class ActFavourite : BaseActivity() {

    /**
     * Favourite documents as read from Firestore, at most one per quoteId; cleared and rebuilt on
     * every load.
     */
    private val favlist = ArrayList<FavModel>()
    /**
     * Joined rows shown in the list; the adapter is handed this same list, and delete callbacks
     * index into it by row position.
     */
    private var arrFav = ArrayList<FavModel>()
    /**
     * Catalogue used for the join: shared quotes first, then the user's personal quotes tagged
     * "my".
     */
    private val quoteDetalis = ArrayList<QuetosModel>()
    private var adapterFav: AdapterMyFav? = null
    /**
     * Set from "UserData" at the start of loadData; "xyz" or empty means no signed-in user.
     */
    private var userId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.favourite)
        // loadData sets userId synchronously before its first Firestore call, so onClickItem below
        // already sees the stored id when deciding whether to hide logout.
        loadData()
        onClickItem()
    }

    private fun loadData() {
        findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.VISIBLE
        val sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "xyz").toString()
        val db = FirebaseFirestore.getInstance()
        db.collection("userFavoriteQuotes")
            .whereEqualTo("uid", userId)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    favlist.clear()
                    for (document in task.result!!) {
                        // Counts kept favourites that already have this quoteId; any match marks
                        // this document as a repeat and keeps it out of favlist.
                        var duplicateCount = 0
                        for (j in 0 until favlist.size) {
                            if (document.get("quoteId") != null) {
                                if (document.get("quoteId") == favlist[j].quoteId) {
                                    // Duplicate favourite of the same quote: remove a stored copy
                                    duplicateCount++
                                    var favDocId = ""
                                    // Queries every favourite of this quote for the user and
                                    // deletes the last document in that result, which may be
                                    // either the kept copy or the repeat. With three documents for
                                    // quote A, the first is kept and the second and third each
                                    // start such a query and delete; favlist for this load is
                                    // unaffected.
                                    FirebaseFirestore.getInstance()
                                        .collection("userFavoriteQuotes")
                                        .whereEqualTo("quoteId", favlist[j].quoteId)
                                        .whereEqualTo("uid", userId)
                                        .get()
                                        .addOnCompleteListener { task ->
                                            if (task.isSuccessful) {
                                                for (document in task.result!!) {
                                                    favDocId = document.id
                                                }
                                                FirebaseFirestore.getInstance()
                                                    .collection("userFavoriteQuotes")
                                                    .document(favDocId)
                                                    .delete()
                                            }
                                        }
                                }
                            }
                        }
                        // Only the first document per quoteId reaches favlist; the casts expect
                        // quoteId, quoteType and uid to be stored as strings.
                        if (duplicateCount == 0) {
                            val fv = FavModel()
                            fv.favquoteId = document.id
                            fv.quoteId = document.get("quoteId") as String
                            fv.quoteType = document.get("quoteType") as String
                            fv.uid = document.get("uid") as String
                            favlist.add(fv)
                        }
                    }

                    // Reads the whole "quotes" collection unfiltered, so every shared quote is a
                    // candidate for the join.
                    db.collection("quotes")
                        .get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                quoteDetalis.clear()
                                for (document in task.result!!) {
                                    val quo = QuetosModel()
                                    quo.quotesid = document.id
                                    quo.quotesDescription = document.get("quotesDescription") as String
                                    quo.quotesCategoryName = document.get("quotesCategory") as String
                                    quoteDetalis.add(quo)
                                }

                                // Personal quotes are read only after the shared ones, so both
                                // sources are in quoteDetalis before the join runs.
                                db.collection("userPersonalQuotes").whereEqualTo("uid", userId).get()
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            val list = ArrayList<NewQuote>()
                                            list.clear()
                                            for (document in task.result!!) {
                                                val newQuote = NewQuote()
                                                newQuote.createdDate =
                                                    document.get("createdDate") as String
                                                newQuote.isDeleted =
                                                    document.get("deleted") as String
                                                newQuote.quote = document.get("quote") as String
                                                newQuote.uid = document.get("uid") as String
                                                newQuote.updatedDate =
                                                    document.get("updatedDate") as String
                                                newQuote.quoteid = document.id
                                                list.add(newQuote)
                                            }

                                            // Personal quotes are turned into QuetosModel entries
                                            // with category "my", so one join loop covers both
                                            // sources.
                                            for (sd in 0 until list.size) {
                                                val qut = QuetosModel()
                                                qut.quotesDescription = list[sd].quote
                                                qut.quotesid = list[sd].quoteid
                                                qut.quotesCategoryName = "my"
                                                quoteDetalis.add(qut)
                                            }

                                            // Nested join: every favourite is compared with every
                                            // catalogue entry, so 3 favourites against 40 quotes
                                            // make 120 comparisons. A favourite with no matching
                                            // id yields no row, and one whose id matches both a
                                            // shared and a personal quote yields two.
                                            arrFav.clear()
                                            for (fdd in 0 until favlist.size) {
                                                for (dd in 0 until quoteDetalis.size) {
                                                    if (favlist[fdd].quoteId == quoteDetalis[dd].quotesid) {
                                                        val fv = FavModel()
                                                        fv.quotedec = quoteDetalis[dd].quotesDescription
                                                        fv.quoteType = quoteDetalis[dd].quotesCategoryName
                                                        fv.quoteId = quoteDetalis[dd].quotesid
                                                        fv.favquoteId = favlist[fdd].favquoteId
                                                        fv.isfav = true
                                                        arrFav.add(fv)
                                                    }
                                                }
                                            }
                                            findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                                            // A new adapter is built on every load, so the list
                                            // always shows the latest arrFav.
                                            initRCV()

                                            // The empty-state text is shown only when the join
                                            // produced no rows.
                                            if (arrFav.size == 0) {
                                                findViewById<TextView>(R.id.qutnot).visibility = View.VISIBLE
                                            }
                                        } else {
                                            findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                                            showToast(task.exception.toString())
                                        }

                                    }
                            } else {
                                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                                showToast(task.exception.toString())
                            }
                        }
                } else {
                    findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                    showToast(task.exception.toString())
                }
            }
    }

    private fun initRCV() {
        findViewById<RecyclerView>(R.id.rcvMyFav).layoutManager = LinearLayoutManager(this)
        // The callback receives a row position and an action string; "del" removes the favourite
        // document behind that row of arrFav.
        adapterFav = AdapterMyFav(this, arrFav) { i, type ->
            if (type == "OpenDetails") {
            } else if (type == "del") {
                deleteData(arrFav[i].favquoteId)
            }
        }
        findViewById<RecyclerView>(R.id.rcvMyFav).adapter = adapterFav
    }

    /**
     * Back goes to the quotes screen at "All Quotes", position 0, and finishes this activity
     * rather than returning to whatever opened it.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ActQUotes::class.java)
        intent.putExtra("catData", "All Quotes")
        intent.putExtra("catDataPos", 0)
        startActivity(intent)
        finish()
        hideMenu()
    }

    private fun onClickItem() {
        findViewById<ImageView>(R.id.podcastListBackFav).setOnClickListener {
            onBackPressed()
        }

        findViewById<LinearLayout>(R.id.profileMenuButtons).setOnClickListener {
            startActivity(Intent(this, ProfileActvity::class.java))
            hideMenu()
        }

        findViewById<ImageView>(R.id.podcastListMenuButton).setOnClickListener {
            // The menu button toggles the card: GONE counts as closed, and any other visibility is
            // treated as open.
            if (findViewById<CardView>(R.id.menuCard).visibility == View.GONE) {
                showMenu()
            } else {
                hideMenu()
            }
        }

        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            startActivity(Intent(this, SubscriptionListing::class.java))
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            startActivity(ActReferEarn.startIntent(this))
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            rateApps()
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            startActivity(SettingActivity.startIntent(this))
            hideMenu()
        }

        // Logout stays hidden when no user id was stored.
        if (userId == "xyz" || userId.isEmpty()) {
            findViewById<LinearLayout>(R.id.logoutMenuButton).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            // BaseActivity.logout uses this id to choose between the sign-out path and the
            // login-or-signup screen.
            logout(this, userId)
            hideMenu()
        }
    }

    private fun rateApps() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
        )
        startActivity(browserIntent)
    }

    private fun deleteData(data: String) {
        val db = FirebaseFirestore.getInstance()
        // Deletes by the favourite document's own id, not the quote id; on success the full
        // three-step load runs again to refresh the list.
        db.collection("userFavoriteQuotes").document(data)
            .delete()
            .addOnSuccessListener {
                loadData()
            }
            .addOnFailureListener {
                Toast.makeText(this, "Unable to Unfavorite Quotes", Toast.LENGTH_SHORT).show()
            }

    }


    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
    }

    private fun showMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Builds the Intent other screens use to open the favourites list.
         */
        fun startIntent(context: Context) = Intent(context, ActFavourite::class.java)
    }
}
