/*
 * Shows quotes from Firestore one card at a time in a horizontal list, in one of three modes
 * chosen by the "catData" extra: the user's own quotes, the user's favourites, or the shared
 * quotes collection (whole or filtered by one category), to which "All Quotes" adds the user's
 * personal quotes. onCreate first loads the user's favourite records into favlist and then starts
 * one loader. Each loader fills quoteDetalis or arrFav, shuffles it, attaches a new adapter and
 * resets adapterPos. The prev and next arrows move adapterPos and scroll the current
 * layoutManager. A share button captures the visible card area as a PNG and offers it through a
 * share chooser, and a pop-up menu opens the profile, subscription, settings, referral and logout
 * actions.
 */
package com.raltafen.fiveminsofme.quotes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.favourite.AdapterMyFav
import com.raltafen.fiveminsofme.helper.CustomLinearLayoutManager
import com.raltafen.fiveminsofme.model.FavModel
import com.raltafen.fiveminsofme.model.QuetosModel
import com.raltafen.fiveminsofme.myquotes.ActAddQuotes
import com.raltafen.fiveminsofme.myquotes.NewQuote
import com.raltafen.fiveminsofme.referearn.ActReferEarn
import com.raltafen.fiveminsofme.wallpaper.ActWallpaper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

class ActQUotes : BaseActivity() {
    /**
     * Assigned only in loadPodCastList. Because it is lateinit, reading it before that method has
     * run throws.
     */
    lateinit var quotesQuery: Query
    /**
     * The adapter for every mode except "My Favourites". It stays null until loadMyQut or
     * loadPodCastList builds one, so the adapter?. calls in initScreen and in the share handler do
     * nothing before then.
     */
    var adapter: AdapterQuotes? = null
    /**
     * Built only by initRCV, so it is non-null only after the favourites mode has loaded.
     */
    private var adapterFav: AdapterMyFav? = null
    /**
     * Each loader replaces this, and the arrow handlers scroll whichever manager was set last.
     */
    private var layoutManager: CustomLinearLayoutManager? = null
    /**
     * Index of the card the arrow buttons treat as current. Each load resets it to 0, and the
     * arrow checks keep it between 0 and the list size minus one.
     */
    private var adapterPos = 0
    /**
     * Favourites joined with their quote text. It is filled only by loadData and is the list
     * AdapterMyFav shows.
     */
    private var arrFav: ArrayList<FavModel> = ArrayList<FavModel>()
    /**
     * Read from the "UserData" preferences, where "xyz" is the default when no id is stored.
     * Firestore queries filter on this value, and it is checked before the logout entry is shown.
     */
    private var userId = ""
    /**
     * HasPromo, hasSubscribed and Refcode hold stored strings, with "xyz" meaning the key is
     * absent. They are read once in onCreate and checked again by the next-arrow handler.
     */
    private var HasPromo = ""
    private var hasSubscribed = ""
    private var Refcode = ""
    private val quoteCategoryNames = ArrayList<String>()
    /**
     * Backing list for AdapterQuotes, passed by reference. Appending to it and then calling
     * notifyDataSetChanged, as the "All Quotes" path does, shows the new cards without a new
     * adapter. In favourites mode it only serves as a lookup table for quote text.
     */
    private val quoteDetalis = ArrayList<QuetosModel>()
    /**
     * The user's userFavoriteQuotes records, each holding the record's document id and the quoteId
     * it points to. Every loader compares quote ids against this list to set isFav and favid, so
     * it must be filled before a loader runs.
     */
    private val favlist = ArrayList<FavModel>()
    var qutspos = 0
    var selectPos = 0
    /**
     * Comes from the "catData" extra, or "" when the extra is absent. "My Quotes", "My Favourites"
     * and "All Quotes" select special modes. Any other text is used as a quotesCategory filter,
     * and the value also sets the tvCat label.
     */
    var categoryName = ""

    companion object {
        /**
         * The intent carries no "catData" extra, so the screen opens with categoryName "".
         * loadPodCastList then queries the whole quotes collection and the label reads "All
         * Quotes", but personal quotes are not appended, because that step checks for the exact
         * text "All Quotes".
         */
        fun startIntent(context: Context): Intent {
            return Intent(context, ActQUotes::class.java)
        }
    }

    /**
     * The favourites query finishes before any list is built, so every quote loaded afterwards can
     * be flagged as favourite or not. If the query fails, the error is shown and the screen
     * closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quotes2)
        // The "UserData" file supplies userId here and the promo, subscription and referral values
        // further down.
        val sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "xyz").toString()
        var db = FirebaseFirestore.getInstance();
        // The query matches records whose uid equals userId. If no id was stored, it looks for uid
        // "xyz".
        db.collection("userFavoriteQuotes").whereEqualTo("uid", userId).get()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    for (document in it.result!!) {
                        var favourite = FavModel();
                        favourite.favquoteId = document.id
                        // Each field is cast straight to String, so a record missing quoteId,
                        // quoteType or uid throws inside this listener, and favlist and the screen
                        // are left only partly set up.
                        favourite.quoteId = document["quoteId"] as String
                        favourite.quoteType = document["quoteType"] as String
                        favourite.uid = document["uid"] as String
                        favlist.add(favourite);
                    }
                    // onResume also calls initScreen. This call runs once the query has returned,
                    // so the background is requested again at that point.
                    initScreen();
                    // Resets the next arrow to its forward icon, which replaces any lock icon left
                    // by the next-arrow handler.
                    findViewById<ImageView>(R.id.imgPost)
                        .setBackgroundResource(R.drawable.ic_baseline_navigate_next_24)
                    try {
                        categoryName = intent.getStringExtra("catData") ?: ""
                        selectPos = intent.getIntExtra("catDataPos", 0)
                    } catch (e: Exception) {
                        Log.e("onCreate:Act Q ", e.message.toString())
                    }
                    HasPromo =
                        sharedPreferences.getString("PromoAccessAll", "xyz").toString()
                    hasSubscribed = sharedPreferences.getString("subscriptionId", "xyz").toString()
                    Refcode = sharedPreferences.getString("Refcode", "xyz").toString()
                    // Sets the loader's access flag. "Yes" is passed only when a promo or referral
                    // value is stored and one of them is "Yes" or a subscription id exists. For
                    // example, with HasPromo "No", Refcode "xyz" and subscription "s1", the outer
                    // and inner tests pass and access is "Yes". With HasPromo and Refcode both
                    // "xyz" and the same subscription, the outer test fails and access is "No".
                    if ((HasPromo != "xyz") or (Refcode != "xyz")) {
                        if ((HasPromo == "Yes") or (Refcode == "Yes") or (hasSubscribed != "xyz")) {
                            // The access result changes only the argument passed to
                            // loadPodCastList. "My Quotes" and "My Favourites" load the same way
                            // in all three branches.
                            if (categoryName == "My Quotes") {
                                loadMyQut()
                            } else if (categoryName == "All Quotes") {
                                loadPodCastList("Yes")
                            } else if (categoryName == "My Favourites") {
                                loadData()
                            } else {
                                loadPodCastList("Yes")
                            }

                        } else {
                            if (categoryName == "My Quotes") {
                                loadMyQut()
                            } else if (categoryName == "All Quotes") {
                                loadPodCastList("No")
                            } else if (categoryName == "My Favourites") {
                                loadData()
                            } else {
                                loadPodCastList("No")
                            }
                        }
                    } else {

                        if (categoryName == "My Quotes") {
                            loadMyQut()
                        } else if (categoryName == "All Quotes") {
                            loadPodCastList("No")
                        } else if (categoryName == "My Favourites") {
                            loadData()
                        } else {
                            loadPodCastList("No")
                        }
                    }
                    // Listeners are attached only after categoryName is set, because several of
                    // them read it when they run.
                    onClickItem()

                } else {
                    // A failed favourites query shows the exception text and closes the screen, so
                    // no loader runs.
                    showToast(it.exception.toString())
                    finish()
                }
            }
    }

    /**
     * Builds favourites mode with three queries in a row, each started only when the one before it
     * succeeds: the user's favourite records, then the whole quotes collection, then the user's
     * personal quotes. The results are joined by quote id into arrFav. On any failure the spinner
     * is hidden and the exception text is shown, and the list stays as it was.
     */
    private fun loadData() {
        findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.VISIBLE
        // userId is read again from preferences, because deleteData also calls this method to
        // reload after a removal.
        userId =
            getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("userId", "xyz")
                .toString()
        var db = FirebaseFirestore.getInstance();
        db.collection("userFavoriteQuotes").whereEqualTo("uid", userId).get()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    // Cleared so that reloads after deleteData rebuild favlist from the server
                    // instead of adding to it.
                    favlist.clear()
                    for (document in it.result!!) {
                        // duplicateCount counts how many favourites already collected have the same quoteId as
                        // this document. A non-zero count means the document repeats a quoteId. In
                        // that case it is not added, and a userFavoriteQuotes record matching that
                        // quoteId is deleted.
                        var duplicateCount = 0
                        for (i in favlist.indices) {
                            if (document["quoteId"] != null) {
                                if (document["quoteId"]!!.equals(favlist[i].quoteId)) {
                                    duplicateCount++;
                                    var favids = ""
                                    // This query finds every record with that quoteId and uid.
                                    // favids ends up as the id of the last document returned, and
                                    // only that one record is deleted. The delete runs after this
                                    // loop has finished and its result is not awaited.
                                    FirebaseFirestore.getInstance().collection("userFavoriteQuotes")
                                        .whereEqualTo("quoteId", favlist[i].quoteId)
                                        .whereEqualTo("uid", userId)
                                        .get().addOnCompleteListener {
                                        if (it.isSuccessful) {
                                            for (documents in it.result!!) {
                                                favids = documents.id.toString()
                                            }
                                            FirebaseFirestore.getInstance().collection("userFavoriteQuotes").document(favids)
                                                .delete()
                                        }
                                    }
                                }
                            }
                        }

                        if (duplicateCount == 0) {
                            var favourite = FavModel();
                            favourite.favquoteId = document.id
                            favourite.quoteId = document["quoteId"] as String
                            favourite.quoteType = document["quoteType"] as String
                            favourite.uid = document["uid"] as String
                            favlist.add(favourite);
                        }
                    }
                    // The quotes collection is fetched unfiltered so that a favourite from any
                    // category can be matched to its text.
                    db.collection("quotes").get().addOnCompleteListener {
                        if (it.isSuccessful) {
                            quoteDetalis.clear()
                            for (document in it.result!!) {
                                var qutos = QuetosModel();
                                qutos.quotesid = document.id
                                qutos.quotesDescription = document["quotesDescription"] as String
                                qutos.quotesCategoryName = document["quotesCategory"] as String
                                quoteDetalis.add(qutos);
                            }
                            // Personal quotes are added with category "my", so favourites that
                            // point to the user's own quotes are matched too.
                            db.collection("userPersonalQuotes").whereEqualTo("uid",
                                userId
                            )
                                .get().addOnCompleteListener {
                                    if (it.isSuccessful) {
                                        var personalQuotes = ArrayList<NewQuote>()
                                        personalQuotes.clear()

                                        for (document in it.result!!) {
                                            var new = NewQuote()
                                            try {
                                                // createdDate may be stored as a Date or a String. A
                                                // Date is turned into text with toString, any other
                                                // type leaves the field unset, and exceptions are
                                                // swallowed.
                                                if (document.get("createdDate") is Date) {
                                                    new.createdDate =
                                                        (document.getDate("createdDate") as Date).toString()
                                                } else if (document.get("createdDate") is String) {
                                                    new.createdDate = document.get("createdDate") as String
                                                }
                                            } catch (e: Exception) {
                                                e.localizedMessage
                                            }
                                            // This cast and the next two throw if the field is
                                            // missing or not a String, and the exception ends this
                                            // listener before arrFav is built.
                                            new.isDeleted = document["deleted"] as String
                                            new.quote = document["quote"] as String
                                            new.uid = document["uid"] as String
                                            try {
                                                if (document.get("updatedDate") is Date) {
                                                    new.updatedDate =
                                                        (document.getDate("updatedDate") as Date).toString()
                                                } else if (document.get("updatedDate") is String) {
                                                    new.updatedDate = document.get("updatedDate") as String
                                                }
                                            } catch (e: Exception) {
                                                e.localizedMessage
                                            }
                                            new.quoteid = document.id
                                            personalQuotes.add(new)
                                        }
                                        for (i in 0 until personalQuotes.size) {

                                            var qutos = QuetosModel();
                                            qutos.quotesDescription = personalQuotes[i].quote
                                            qutos.quotesid = personalQuotes[i].quoteid
                                            qutos.quotesCategoryName = "my"

                                            quoteDetalis.add(qutos);

                                        }
                                        // A nested join of favlist against quoteDetalis. A
                                        // favourite whose quote no longer exists adds nothing, and
                                        // a quote id found twice adds two cards. For example,
                                        // three favourites, one pointing to a removed quote, give
                                        // two cards.
                                        arrFav.clear()
                                        for (i in favlist.indices) {

                                            for (j in quoteDetalis.indices) {
                                                if (favlist[i].quoteId.equals(quoteDetalis[j].quotesid)) {
                                                    var favQuote = FavModel()
                                                    favQuote.quotedec =
                                                        quoteDetalis[j].quotesDescription
                                                    favQuote.quoteType =
                                                        quoteDetalis[j].quotesCategoryName
                                                    favQuote.quoteId = quoteDetalis[j].quotesid
                                                    favQuote.favquoteId = favlist[i].favquoteId
                                                    favQuote.isfav = true
                                                    arrFav.add(favQuote)
                                                }
                                            }
                                        }

                                        findViewById<ProgressBar>(R.id.podcastListLoading).visibility =
                                            View.GONE
                                        // initRCV shuffles arrFav and attaches a new AdapterMyFav
                                        // before the visibility of the list and the empty view is
                                        // chosen.
                                        initRCV()
                                        if (arrFav.size == 0) {
                                            findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility =
                                                View.GONE
                                            findViewById<RelativeLayout>(R.id.btnlay).visibility =
                                                View.GONE
                                            findViewById<TextView>(R.id.noquotes).visibility =
                                                View.VISIBLE
                                        } else {
                                            findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility =
                                                View.VISIBLE
                                            findViewById<RelativeLayout>(R.id.btnlay).visibility =
                                                View.VISIBLE
                                            findViewById<TextView>(R.id.noquotes).visibility =
                                                View.GONE
                                        }
                                        // Set back to 0 so the arrow handlers count from the first
                                        // card of the new list.
                                        adapterPos = 0
                                        // The next arrow is shown only when there are at least two
                                        // cards. With one card, both arrows are hidden.
                                        if (arrFav.size - 1 > 0) {
                                            findViewById<ImageView>(R.id.imgPost).visibility =
                                                View.VISIBLE
                                        } else {
                                            findViewById<ImageView>(R.id.imgPost).visibility =
                                                View.GONE
                                            findViewById<ImageView>(R.id.imgPre).visibility =
                                                View.GONE
                                        }

                                    } else {
                                        findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                                        showToast(it.exception.toString())
                                    }
                                }
                        } else {
                            findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                            showToast(it.exception.toString())
                        }
                    }

                } else {
                    findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                    showToast(it.exception.toString())
                }

            }
    }

    /**
     * Attaches a horizontal layout manager and an AdapterMyFav over arrFav. The adapter's "del"
     * event removes the favourite record at that position, and "OpenDetails" does nothing.
     */
    private fun initRCV() {
        layoutManager = CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        layoutManager?.scrollToPositionWithOffset(adapterPos, 0)
        findViewById<RecyclerView>(R.id.rcvEditQuotes).layoutManager = layoutManager
        // Shuffles in place before the adapter is created, so the positions the adapter reports
        // match arrFav's new order, which the "del" branch indexes into.
        Collections.shuffle(arrFav)
        adapterFav = AdapterMyFav(this, arrFav) { position, type ->
            when {
                type.equals("OpenDetails") -> {

                }
                type.equals("del") -> {
                    // favquoteId is the userFavoriteQuotes document id, not the quote id, so this
                    // removes only the favourite link.
                    deleteData(arrFav[position].favquoteId)
                }
            }

        }
        findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = adapterFav
    }

    /**
     * Deletes one favourite record by document id. On success the whole favourites mode is rebuilt
     * through loadData's three queries. On failure only a toast appears and the list is left
     * unchanged.
     */
    private fun deleteData(data: String) {
        var db = FirebaseFirestore.getInstance()
        db.collection("userFavoriteQuotes").document(data)
            .delete()
            .addOnSuccessListener {
                loadData()
            }
            .addOnFailureListener {
                Toast.makeText(this, "Unable to Unfavorite Quotes", Toast.LENGTH_SHORT)
                    .show()
            }
    }

    /**
     * A tap on a quote's category label opens that category's details; other events are ignored.
     */
    private fun onQuoteEvent(position: Int, type: String) {
        if (type == "open") {
            // For personal quotes this passes the category "my".
            startActivity(Intent(this, ActQuoteDetails::class.java)
                .putExtra("quoteName", quoteDetalis[position].quotesCategoryName))
        }
    }

    /**
     * Own-quotes mode shows the add-quote button and hides share, then loads the user's personal
     * quotes. Each one becomes a card with category "my" and is flagged against favlist.
     */
    private fun loadMyQut() {

        findViewById<TextView>(R.id.btnAddnewQuote).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.btnShare).visibility = View.GONE
        layoutManager = CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        layoutManager?.scrollToPositionWithOffset(adapterPos, 0)
        findViewById<RecyclerView>(R.id.rcvEditQuotes).layoutManager = layoutManager

        var db = FirebaseFirestore.getInstance();
        db.collection("userPersonalQuotes").whereEqualTo("uid", userId)
            .get().addOnCompleteListener {
                // The spinner is hidden before the success check, so a failed query shows no
                // message and leaves the list as it was.
                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                // Cleared even though this mode fills personalQuotes and quoteDetalis, not
                // quoteCategoryNames.
                quoteCategoryNames.clear()
                var personalQuotes = ArrayList<NewQuote>()
                if (it.isSuccessful) {
                    for (document in it.result!!) {
                        var new = NewQuote()
                        try {
                            if (document.get("createdDate") is Date) {
                                new.createdDate =
                                    (document.getDate("createdDate") as Date).toString()
                            } else if (document.get("createdDate") is String) {
                                new.createdDate = document.get("createdDate") as String
                            }
                        } catch (e: Exception) {
                            e.localizedMessage
                        }
                        // Each of these casts throws when its field is missing or not a String,
                        // which ends the listener before the adapter is set.
                        new.isDeleted = document["deleted"] as String
                        new.quote = document["quote"] as String
                        new.uid = document["uid"] as String
                        try {
                            if (document.get("updatedDate") is Date) {
                                new.updatedDate =
                                    (document.getDate("updatedDate") as Date).toString()
                            } else if (document.get("updatedDate") is String) {
                                new.updatedDate = document.get("updatedDate") as String
                            }
                        } catch (e: Exception) {
                            e.localizedMessage
                        }
                        new.quoteid = document.id
                        personalQuotes.add(new)
                    }
                    for (i in 0 until personalQuotes.size) {

                        var qutos = QuetosModel();
                        qutos.quotesDescription = personalQuotes[i].quote
                        qutos.quotesid = personalQuotes[i].quoteid
                        qutos.quotesCategoryName = "my"
                        // isFav is set to false on each non-matching favourite until a match sets
                        // it true and breaks. When favlist is empty the loop does not run, and
                        // isFav keeps the value QuetosModel starts with.
                        for (j in favlist.indices) {
                            if (personalQuotes[i].quoteid.equals(favlist[j].quoteId)) {
                                qutos.isFav = true
                                qutos.favid = favlist[j].favquoteId
                                break
                            } else {
                                qutos.isFav = false
                            }
                        }
                        quoteDetalis.add(qutos);

                    }
                    if (quoteDetalis.size == 0) {
                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                        findViewById<TextView>(R.id.noquotes).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noquotes).visibility = View.GONE
                    }
                    // Shuffled before the adapter is created, so card order changes on every load.
                    Collections.shuffle(quoteDetalis)
                    adapter = AdapterQuotes(this, quoteDetalis, "NO", ::onQuoteEvent)
                    adapterPos = 0
                    // The next arrow is shown only when at least two cards exist. Otherwise both
                    // arrows are hidden.
                    if (quoteDetalis.size - 1 > 0) {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.GONE
                        findViewById<ImageView>(R.id.imgPre).visibility = View.GONE
                    }
                    findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = adapter
                }
            }
    }

    /**
     * Runs every time the screen returns to the foreground, so a background chosen elsewhere is
     * picked up.
     */
    override fun onResume() {
        super.onResume()
        initScreen();
    }

    /**
     * When the screen comes back from being stopped, it finishes itself and starts a new copy with
     * the same intent. That keeps the catData extras and reruns the full onCreate load, including
     * favourites.
     */
    override fun onRestart() {
        super.onRestart()
        finish();
        startActivity(intent);

    }
    /**
     * Loads the stored background only when Prefs holds a non-empty IMAGE_URL path. It sets the
     * textcolor flag, resolves the path to a download URL in Firebase Storage, and has Glide load
     * it into imgBackg, with a spinner placeholder, and into imgBackg1.
     */
    private fun initScreen() {
        var bgPath = Prefs.getString("IMAGE_URL", "")
        if (bgPath.length > 0) {
            val sp = Prefs.edit()
            sp.putBoolean("textcolor", true)
            sp.apply()
            sp.commit();
            // it.result throws when the URL lookup failed. That throw is caught below and logged,
            // so the default background stays.
            FirebaseStorage.getInstance().reference.child(bgPath).downloadUrl.addOnCompleteListener {
                try {
                    val cp = CircularProgressDrawable(this)
                    cp.strokeWidth = 5f
                    cp.centerRadius = 60f
                    cp.start()
                    Glide.with(this).load(it.result!!)
                        .placeholder(cp)
                        .into(findViewById<ImageView>(R.id.imgBackg))
                    Glide.with(this)
                        .load(it.result!!).into(findViewById<ImageView>(R.id.imgBackg1))
                } catch (e: java.lang.Exception) {
                    Log.d("Glide error", e.message.toString())
                }
            }
            // Runs straight away, not after the download, so the cards are rebound with the
            // textcolor flag already set.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * menuCard and fullclick are always hidden or shown together. fullclick is the overlay whose
     * tap closes the menu.
     */
    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        findViewById<View>(R.id.fullclick).visibility = View.GONE
    }

    private fun showMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
        findViewById<View>(R.id.fullclick).visibility = View.VISIBLE
    }

    /**
     * Wires every button and menu entry and sets the category label. The handlers read
     * categoryName, arrFav and quoteDetalis when clicked, so they act on whatever the latest load
     * left there.
     */
    private fun onClickItem() {
        findViewById<View>(R.id.fullclick).setOnClickListener {
            findViewById<CardView>(R.id.menuCard).visibility = View.GONE
            findViewById<View>(R.id.fullclick).visibility = View.GONE
        }
        // Share checks for an empty list only in favourites mode. Other modes capture the screen
        // even when no card is shown.
        findViewById<LinearLayout>(R.id.btnShare).setOnClickListener {
            if (categoryName == "My Favourites") {
                if (arrFav.size != 0) {

                    if (categoryName == "My Favourites") {
                        // showhart(true) is called on the adapter before the capture and
                        // showhart(false) after it, so the heart is set differently only in the
                        // shared image.
                        adapterFav?.showhart(true)
                    } else {
                        adapter?.showhart(true)
                    }

                    // Disabled until one second after the chooser opens (see shareImage),
                    // which stops a second tap from starting another capture.
                    findViewById<LinearLayout>(R.id.btnShare).isEnabled = false
                    // The header, label, arrows, share and wallpaper buttons are hidden just for
                    // the capture and shown again later in the same click, so the image holds only
                    // the card area.
                    findViewById<RelativeLayout>(R.id.header).visibility = View.GONE
                    findViewById<TextView>(R.id.tvCat).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.btnShare).visibility = View.GONE
                    findViewById<TextView>(R.id.btnWallpaper).visibility = View.GONE
                    val layout = findViewById<RelativeLayout>(R.id.screenshort)
                    layout.isDrawingCacheEnabled = true
                    // The copy is taken from the drawing cache before the cache is turned off on
                    // the next line.
                    val bitmap = Bitmap.createBitmap(layout.drawingCache)
                    layout.isDrawingCacheEnabled = false
                    shareImage(bitmap)
                    findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvCat).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.btnlay).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout>(R.id.btnShare).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btnWallpaper).visibility = View.VISIBLE
                    if (categoryName == "My Favourites") {
                        adapterFav?.showhart(false)
                    } else {
                        adapter?.showhart(false)
                    }

                } else {
                    Toast.makeText(this, "No Quotes", Toast.LENGTH_LONG).show()
                }
            } else {

                if (categoryName == "My Favourites") {
                    adapterFav?.showhart(true)
                } else {
                    adapter?.showhart(true)
                }
                findViewById<LinearLayout>(R.id.btnShare).isEnabled = false
                findViewById<RelativeLayout>(R.id.header).visibility = View.GONE
                findViewById<TextView>(R.id.tvCat).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                findViewById<LinearLayout>(R.id.btnShare).visibility = View.GONE
                findViewById<TextView>(R.id.btnWallpaper).visibility = View.GONE
                val layout = findViewById<RelativeLayout>(R.id.screenshort)
                layout.isDrawingCacheEnabled = true
                val bitmap = Bitmap.createBitmap(layout.drawingCache)
                layout.isDrawingCacheEnabled = false
                shareImage(bitmap)
                findViewById<RelativeLayout>(R.id.header).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCat).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.btnlay).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.btnShare).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btnWallpaper).visibility = View.VISIBLE
                if (categoryName == "My Favourites") {
                    adapterFav?.showhart(false)
                } else {
                    adapter?.showhart(false)
                }
            }
        }

        findViewById<TextView>(R.id.btnAddnewQuote).setOnClickListener {
            // Opens the add dialog in "Add" mode. The position argument is not used by the dialog.
            showDialogAdd("Add", 0)
        }
        findViewById<TextView>(R.id.btnWallpaper).setOnClickListener {
            hideMenu()
            startActivity(ActWallpaper.startIntent(this))
        }
        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            var intent = Intent(this, ProfileActvity::class.java)
            this.startActivity(intent)
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            var intent = Intent(this, SubscriptionListing::class.java)
            this.startActivity(intent)
            hideMenu()
        }
        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            hideMenu()
            var intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            hideMenu()
            startActivity(ActReferEarn.startIntent(this))
        }
        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            hideMenu()
            startActivity(SettingActivity.startIntent(this))
        }

        // The logout entry is hidden when no user id is stored, but its listener below is still
        // attached.
        if (userId == "xyz" || userId.length == 0) {
            findViewById<LinearLayout>(R.id.logoutMenuButton).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            hideMenu()
            logout(this ,userId)
        }

        // Prev moves back one card only when at least two cards exist and the current index is
        // above 0. For example, with 5 cards at index 1, a tap scrolls to 0, hides prev and shows
        // next.
        findViewById<ImageView>(R.id.imgPre).setOnClickListener {
            hideMenu()
            if (categoryName == "My Favourites") {
                if (arrFav.size - 1 > 0) {
                    if (adapterPos > 0) {
                        adapterPos -= 1
                        var position = adapterPos
                        qutspos -= 1
                        layoutManager?.scrollToPosition(position)
                    }
                }
                if (adapterPos == 0) {
                    findViewById<ImageView>(R.id.imgPre).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                }
            } else {
                if (quoteDetalis.size - 1 > 0) {
                    if (adapterPos > 0) {
                        adapterPos -= 1
                        var position = adapterPos
                        qutspos -= 1
                        layoutManager?.scrollToPosition(position)
                    }
                }
                if (adapterPos == 0) {
                    findViewById<ImageView>(R.id.imgPre).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                }
                // In the non-favourites modes this restores the forward icon and enables the next
                // arrow near the start of the list, which clears the lock set by the next handler.
                if (adapterPos <= 2) {
                    findViewById<ImageView>(R.id.imgPost).setBackgroundResource(R.drawable.ic_baseline_navigate_next_24)
                    findViewById<ImageView>(R.id.imgPost).isEnabled = true
                }
            }
        }
        // Next moves forward one card only while the index is below the last one. For example,
        // with 3 cards at index 1, a tap moves to 2, which equals size minus one, so next is
        // hidden and prev shown.
        findViewById<ImageView>(R.id.imgPost).setOnClickListener {

            hideMenu()
            if (categoryName == "My Favourites") {
                if (arrFav.size - 1 > 0) {
                    if (adapterPos < arrFav.size - 1) {
                        adapterPos += 1
                        var position = adapterPos
                        qutspos += 1;
                        layoutManager?.scrollToPosition(position)
                    }
                }
                if (arrFav.size - 1 == adapterPos) {
                    findViewById<ImageView>(R.id.imgPost).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPre).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgPre).visibility = View.VISIBLE
                }
            } else {
                if (quoteDetalis.size - 1 > 0) {
                    if (adapterPos < quoteDetalis.size - 1) {
                        adapterPos += 1
                        var position = adapterPos
                        qutspos += 1;
                        layoutManager?.scrollToPosition(position)
                    }
                }
                if (quoteDetalis.size - 1 == adapterPos) {
                    findViewById<ImageView>(R.id.imgPost).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPre).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgPre).visibility = View.VISIBLE
                }
            }
            // This uses the same stored access values as onCreate. When a promo or referral value
            // is stored but onCreate's rule grants no access, the next arrow turns into a lock and
            // is disabled while adapterPos is below 2. Only the prev arrow's reset (adapterPos <= 2)
            // enables it again.
            if ((HasPromo != "xyz") or (Refcode != "xyz")) {
                if ((HasPromo != "Yes") and (Refcode != "Yes") and (hasSubscribed == "xyz")) {
                    if (adapterPos < 2) {
                        findViewById<ImageView>(R.id.imgPost).setBackgroundResource(R.drawable.ic_baseline_lock_24)
                        findViewById<ImageView>(R.id.imgPost).isEnabled = false
                    }
                }
            }
        }
        // Toggles the menu by its current visibility.
        findViewById<ImageView>(R.id.podcastListMenuButton).setOnClickListener {
            if (findViewById<CardView>(R.id.menuCard).visibility == View.GONE) {
                showMenu()
            } else {
                hideMenu()
            }
        }
        findViewById<ImageView>(R.id.podcastListBack).setOnClickListener {
            hideMenu()
            onBackPressed()
        }
        // The category label opens the category picker and closes this screen, so choosing a
        // category starts a fresh copy with new extras.
        findViewById<TextView>(R.id.tvCat).setOnClickListener {
            startActivity(ActQuoteCategory.startIntent(this))
            finish()
        }
        // "My Quotes" and "My Favourites" get different labels, any other category shows its own
        // name, and an empty category shows "All Quotes".
        if (categoryName.length > 0) {
            if (categoryName == "My Quotes") {
                findViewById<TextView>(R.id.tvCat).text = "Add Quotes"
            } else if (categoryName == "My Favourites") {
                findViewById<TextView>(R.id.tvCat).text = "Favourites"
            } else {
                findViewById<TextView>(R.id.tvCat).text = categoryName
            }
        } else {
            findViewById<TextView>(R.id.tvCat).text = "All Quotes"
        }
    }

    /**
     * Loads the quotes collection, either whole or filtered by category, into quoteDetalis, flags
     * favourites and attaches a new AdapterQuotes. For "All Quotes" it then appends the user's
     * personal quotes. access chooses between two branches that differ only in clearing and in the
     * order of steps. A failed query sends the user to the login screen.
     */
    private fun loadPodCastList(access: String) {
        quoteCategoryNames.clear()
        layoutManager = CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        layoutManager?.scrollToPositionWithOffset(adapterPos, 0)
        findViewById<RecyclerView>(R.id.rcvEditQuotes).layoutManager = layoutManager
        var db = FirebaseFirestore.getInstance()
        // An empty or "All Quotes" category queries the whole collection. Any other name becomes a
        // quotesCategory filter, so a category "X" loads only documents whose quotesCategory is
        // "X".
        if (categoryName.length == 0) {

            quotesQuery = db.collection("quotes")
        } else {
            if (categoryName == "All Quotes") {
                quotesQuery = db.collection("quotes")
            } else {
                quotesQuery = db.collection("quotes").whereEqualTo(
                    "quotesCategory",
                    categoryName
                )
            }
        }

        quotesQuery.get().addOnCompleteListener {
            if (it.isSuccessful) {
                for (document in it.result!!) {
                    // quoteCategoryNames collects a field named quotesCategoryName. A missing field
                    // becomes the text "null".
                    quoteCategoryNames.add(document.getString("quotesCategoryName").toString())
                }
                // The "Yes" branch always clears quoteDetalis. The "No" branch below keeps it for
                // "All Quotes".
                if (access.equals("Yes")) {
                    quoteDetalis.clear()
                    for (document in it.result!!) {
                        // Each document has its own try, so one missing description or category
                        // skips and logs that quote and the rest still load.
                        try {
                            var qutos = QuetosModel();
                            qutos.quotesid = document.id
                            qutos.quotesDescription = document["quotesDescription"] as String
                            qutos.quotesCategoryName = document["quotesCategory"] as String
                            for (j in favlist.indices) {
                                if (document.id.equals(favlist[j].quoteId)) {
                                    qutos.isFav = true
                                    qutos.favid = favlist[j].favquoteId
                                    break
                                } else {
                                    qutos.isFav = false
                                }
                            }
                            quoteDetalis.add(qutos);

                        } catch (e: Exception) {
                            Log.e("onItemSelected: ", e.message.toString())
                        }
                    }

                    // Logs the whole list as JSON at error level on every load.
                    Log.e("quoteDetalis: ", Gson().toJson(quoteDetalis))
                    // An empty result both shows a toast and switches to the noquotes view below.
                    if (quoteDetalis.isEmpty()) {
                        showToast("No Data Found")
                    }
                    if (quoteDetalis.size == 0) {

                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                        findViewById<TextView>(R.id.noquotes).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noquotes).visibility = View.GONE
                    }

                    // Shuffled before the adapter is built, so the first card differs on each
                    // load.
                    Collections.shuffle(quoteDetalis)
                    adapter = AdapterQuotes(this, quoteDetalis, "NO", ::onQuoteEvent)
                    adapterPos = 0
                    if (quoteDetalis.size - 1 > 0) {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.GONE
                        findViewById<ImageView>(R.id.imgPre).visibility = View.GONE
                    }
                    findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = adapter
                } else {

                    // "All Quotes" keeps what is already listed
                    if (categoryName != "All Quotes") {
                        quoteDetalis.clear()
                    }

                    for (document in it.result!!) {
                        try {
                            var qutos = QuetosModel();
                            qutos.quotesid = document.id
                            qutos.quotesDescription = document["quotesDescription"] as String
                            qutos.quotesCategoryName = document["quotesCategory"] as String
                            for (j in favlist.indices) {
                                if (document.id.equals(favlist[j].quoteId)) {
                                    qutos.isFav = true
                                    qutos.favid = favlist[j].favquoteId
                                    break
                                } else {
                                    qutos.isFav = false
                                }
                            }
                            quoteDetalis.add(qutos);

                        } catch (e: Exception) {
                            Log.e("onItemSelected: ", e.message.toString())
                        }
                    }
                    Log.e("quoteDetalis: ", Gson().toJson(quoteDetalis))
                    if (quoteDetalis.isEmpty()) {
                        showToast("No Data Found")
                    }
                    // This branch sets the adapter and arrows before the visibility of the list
                    // and empty view, with the same end result as the "Yes" branch.
                    Collections.shuffle(quoteDetalis)
                    adapter = AdapterQuotes(this, quoteDetalis, "NO", ::onQuoteEvent)
                    adapterPos = 0
                    if (quoteDetalis.size - 1 > 0) {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imgPost).visibility = View.GONE
                        findViewById<ImageView>(R.id.imgPre).visibility = View.GONE
                    }
                    if (quoteDetalis.size == 0) {
                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                        findViewById<TextView>(R.id.noquotes).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.btnlay).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noquotes).visibility = View.GONE
                    }
                    findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = adapter
                }
                // The spinner is hidden only after a successful query. The failure branch leaves
                // the screen.
                findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                findViewById<TextView>(R.id.tvCat).visibility = View.VISIBLE
                // Personal quotes are appended after the shuffle, so in "All Quotes" they come
                // after the collection quotes, in query order, with category "my".
                if (categoryName == "All Quotes") {
                    db.collection("userPersonalQuotes").whereEqualTo(
                        "uid",
                        userId
                    )
                        .get().addOnCompleteListener {
                            if (it.isSuccessful) {
                                var personalQuotes = ArrayList<NewQuote>()
                                for (document in it.result!!) {
                                    var new = NewQuote()
                                    try {
                                        if (document.get("createdDate") is Date) {
                                            new.createdDate =
                                                (document.getDate("createdDate") as Date).toString()
                                        } else if (document.get("createdDate") is String) {
                                            new.createdDate = document.get("createdDate") as String
                                        }
                                    } catch (e: Exception) {
                                        e.localizedMessage
                                    }
                                    // These casts throw on a missing or non-String field, and that
                                    // ends this listener before the adapter is notified.
                                    new.isDeleted = document["deleted"] as String
                                    new.quote = document["quote"] as String
                                    new.uid = document["uid"] as String
                                    try {
                                        if (document.get("updatedDate") is Date) {
                                            new.updatedDate =
                                                (document.getDate("updatedDate") as Date).toString()
                                        } else if (document.get("updatedDate") is String) {
                                            new.updatedDate = document.get("updatedDate") as String
                                        }
                                    } catch (e: Exception) {
                                        e.localizedMessage
                                    }
                                    new.quoteid = document.id
                                    personalQuotes.add(new)
                                }
                                for (i in 0 until personalQuotes.size) {

                                    var qutos = QuetosModel();
                                    qutos.quotesDescription = personalQuotes[i].quote
                                    qutos.quotesid = personalQuotes[i].quoteid
                                    qutos.quotesCategoryName = "my"
                                    for (j in favlist.indices) {
                                        if (personalQuotes[i].quoteid.equals(favlist[j].quoteId)) {
                                            qutos.isFav = true
                                            qutos.favid = favlist[j].favquoteId
                                            break
                                        } else {
                                            qutos.isFav = false
                                        }
                                    }
                                    quoteDetalis.add(qutos);

                                }
                                // The adapter already shows quoteDetalis, so it is told of the
                                // appended cards, and the next arrow shows when one follows.
                                adapter?.notifyDataSetChanged()
                                if (quoteDetalis.size == 0) {
                                    findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility =
                                        View.GONE
                                    findViewById<RelativeLayout>(R.id.btnlay).visibility = View.GONE
                                    findViewById<TextView>(R.id.noquotes).visibility = View.VISIBLE
                                } else {
                                    findViewById<RecyclerView>(R.id.rcvEditQuotes).visibility =
                                        View.VISIBLE
                                    findViewById<RelativeLayout>(R.id.btnlay).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.noquotes).visibility = View.GONE
                                    // Shows next when cards lie beyond the current index. With one
                                    // collection quote at index 0, appending one personal quote
                                    // makes the size 2, so next appears.
                                    if (quoteDetalis.size - 1 > adapterPos) {
                                        findViewById<ImageView>(R.id.imgPost).visibility = View.VISIBLE
                                    }
                                }

                            }
                        }
                }
            } else {
                // Any failure of the quotes query is treated as not being logged in. A toast is
                // shown, the authentication screen opens and this screen finishes.
                Toast.makeText(
                    this, "Without logged in you can not access the data. Please login first",
                    Toast.LENGTH_SHORT
                ).show()
                startActivity(Intent(this, AuthenticationActivity::class.java))
                finish()
                Log.d("result", it.exception!!.message.toString())
            }
        }
    }


    /**
     * Saves the bitmap, then opens a chooser with an image/png ACTION_SEND intent. The uri is null
     * if saving failed, and the intent is sent all the same.
     */
    private fun shareImage(bitmap: Bitmap) {
        val uri = getmageToShare(bitmap)
        var intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/png"
        startActivity(Intent.createChooser(intent, "Share Via"))
        // The share button, disabled by the click handler, is enabled again 1000 ms later on the
        // main thread. It does not wait for the chooser to close.
        Handler().postDelayed(Runnable {
            findViewById<LinearLayout>(R.id.btnShare).isEnabled = true
        }, 1000)
    }

    /**
     * Writes the bitmap to images/shared_image.png under the app cache and returns a content uri
     * for it. Each share overwrites the same file.
     */
    private fun getmageToShare(bitmap: Bitmap): Uri? {
        val imageFolder = File(this.getCacheDir(), "images")
        var uri: Uri? = null
        try {
            imageFolder.mkdirs()
            val file = File(imageFolder, "shared_image.png")
            val outputStream = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 is ignored by compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
            outputStream.flush()
            outputStream.close()
            // The authority must match a FileProvider declared for the app, with a path that
            // covers the cache images folder. Otherwise getUriForFile throws, and the catch below
            // shows the message and returns null.
            uri = FileProvider.getUriForFile(this, "com.raltafen.fiveminsofme.fileprovider", file)


        } catch (e: Exception) {
            Toast.makeText(this, "" + e.message, Toast.LENGTH_LONG).show()
        }
        return uri
    }

    /**
     * Shows a full-screen dialog for writing a new personal quote. Only the description field is
     * required. In "Add" mode it writes a NewQuote to a new userPersonalQuotes document and opens
     * ActAddQuotes. Any other type only closes the dialog.
     */
    private fun showDialogAdd(type: String, pos: Int) {
        val dialog = Dialog(this, R.style.DialogSlideAnim)
        dialog.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.setContentView(R.layout.add_quote_popup)
        dialog.setCancelable(true)
        var quote = ""
        if (quote.length > 0) {
            dialog.findViewById<EditText>(R.id.tvQuoteDesc).setText(quote)
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<TextView>(R.id.tvAddQuote).setOnClickListener {
            val strquote = dialog.findViewById<EditText>(R.id.tvQuote).text.toString()
            val strCategory = dialog.findViewById<EditText>(R.id.tvQuoteCat).text.toString()
            val strDescription = dialog.findViewById<EditText>(R.id.tvQuoteDesc).text.toString()
            // An empty description keeps the dialog open and shows a toast.
            if (strDescription.length > 0) {

                if (type.equals("Add")) {
                    var mydata = HashMap<String, String>()
                    // document() with no argument creates the new document id on the device before
                    // anything is written.
                    var newQuoteRef = FirebaseFirestore.getInstance().collection("userPersonalQuotes").document()
                    var new = NewQuote()
                    // The date is saved as a string in day/month/year form with a 24-hour clock,
                    // which is why readers of createdDate also accept String.
                    new.createdDate = SimpleDateFormat("dd/M/yyyy HH:mm:ss").format(Date())
                    new.quote = strDescription
                    new.isDeleted = "false"
                    new.uid = userId
                    mydata.put("quote", strDescription)
                    mydata.put("uid", userId)
                    mydata.put("isDeleted", "false")
                    // With merge, only the fields NewQuote maps are written. The write is not
                    // awaited, so ActAddQuotes opens before it completes, and a failure is not
                    // reported.
                    newQuoteRef.set(new, SetOptions.merge())

                    var intent = Intent(this, ActAddQuotes::class.java)
                    startActivity(intent)

                }
                dialog.dismiss()


            } else {
                Toast.makeText(this, "Please Add Quote Details...", Toast.LENGTH_SHORT).show()
            }

        }
        dialog.findViewById<ImageView>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
    /**
     * Finishes the screen on back. hideMenu runs after the call to finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        hideMenu()

    }
}
