/*
 * Shows a two-column grid of quote categories loaded from the Firestore "quotesCategory"
 * collection, led by two fixed entries, "All Quotes" and "My Favourites". onCreate reads the
 * stored user id, sets up the grid, the popup menu and its buttons, and then starts the load; the
 * grid gets its adapter only when the query completes. Picking a category, tapping the card1
 * shortcut or pressing back each start ActQUotes with a category name and position, then finish
 * this screen. The menu button toggles the popup menu card, and scrolling or any menu entry hides
 * it.
 */
package com.raltafen.fiveminsofme.quotes

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AdapterQuotesCat
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.QuoteCatModel
import com.raltafen.fiveminsofme.referearn.ActReferEarn

class ActQuoteCategory : BaseActivity() {
    /**
     * Filled from preferences in onCreate and later passed to logout.
     */
    private var userId: String = ""
    /**
     * Backing list for the adapter, so its indices are adapter positions: 0 is "All Quotes", 1 is
     * "My Favourites", and Firestore documents follow in query order.
     */
    val arrQuoteCat: ArrayList<QuoteCatModel> = ArrayList<QuoteCatModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quotes)
        val sharedPreferences: SharedPreferences =
            this.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // Falls back to "xyz" when no id is stored, and toString turns the nullable result into a
        // String.
        this.userId = sharedPreferences.getString("userId", "xyz").toString()
        sharedPreferences.getString("PromoAccessAll", "xyz")
        sharedPreferences.getString("subscriptionId", "xyz")
        this.initScreen()
        // Runs before loadData, so the grid has its layout manager before the adapter is attached.
        this.initRCV()
        this.onClickItem()
        this.loadData()
    }

    private fun loadData() {

        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val ref = db.collection("quotesCategory")
        ref.get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (task.isSuccessful) {
                // Clearing first means a repeated successful load does not leave duplicate
                // entries.
                this.arrQuoteCat.clear()

                var model = QuoteCatModel()
                model.quotesCategoryImage = "drawable://2131230817"
                model.quotesCategoryName = "All Quotes"
                // The fixed entries take slots 0 and 1, and those positions reach ActQUotes
                // through catDataPos.
                arrQuoteCat.add(0, model)

                model = QuoteCatModel()
                model.quotesCategoryImage = "drawable://2131230963"
                model.quotesCategoryName = "My Favourites"
                arrQuoteCat.add(1, model)

                // On success the result is non-null, and toObject maps each document's fields onto
                // QuoteCatModel.
                for (snapshot: QueryDocumentSnapshot in task.result!!) {
                    this.arrQuoteCat.add(snapshot.toObject(QuoteCatModel::class.java))
                }
                // This listener is set only after a successful load and sends the name "My Quotes"
                // with position 1.
                findViewById<CardView>(R.id.card1)
                    .setOnClickListener {
                        val intent: Intent = Intent(
                            this@ActQuoteCategory,
                            ActQUotes::class.java
                        )
                        intent.putExtra("catData", "My Quotes")
                        intent.putExtra("catDataPos", 1)
                        startActivity(intent)
                        finish()
                    }

                Log.e("arrQuoteCat: ", Gson().toJson(this.arrQuoteCat))

                val arrQ: List<QuoteCatModel> =
                    this.arrQuoteCat.sortedByDescending { quote: QuoteCatModel -> quote.quotesCategoryName }


                // The adapter gets arrQuoteCat in its built order, and only the "openCat" action
                // is handled. For example, tapping position 0 sends "All Quotes" with 0.
                @SuppressLint("WrongConstant") val quoteCatAdapter = AdapterQuotesCat(
                    this@ActQuoteCategory,
                    this.arrQuoteCat,
                    { pos: Int, action: String ->
                        if (action == "openCat") {
                            this@ActQuoteCategory.hideMenu()
                            val intent: Intent = Intent(
                                    this@ActQuoteCategory,
                                    ActQUotes::class.java)
                            intent.putExtra("catData", this.arrQuoteCat[pos].quotesCategoryName)
                            intent.putExtra("catDataPos", pos)
                            startActivity(intent)
                            finish()
                        }
                    })
                findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = quoteCatAdapter;
                // The spinner is hidden here on success, and below on failure, where the error
                // is also shown.
                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE;
                // addlin stays hidden until the categories have arrived.
                findViewById<LinearLayout>(R.id.addlin).visibility = View.VISIBLE;

            } else {
                // On failure the grid gets no adapter, and the toast shows the exception's
                // toString text.
                val exception = task.getException()
                Log.e("arrQuoteCat : ", exception?.message.toString())
                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                showToast(exception.toString())
            }
        }
    }

    private fun initScreen() {
        val imageURl: String = Prefs.getString("IMAGE_URL", "")
        if (imageURl.isNotEmpty()) {
        }
    }

    private fun initRCV() {
        // Two columns per row.
        findViewById<RecyclerView>(R.id.rcvEditQuotes).layoutManager =
            GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rcvEditQuotes)
            .addOnScrollListener(object : OnScrollListener() {
                // Any scroll state change, including the start of a drag, closes the popup menu.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    hideMenu()
                }
            })
    }

    /**
     * Called from the scroll listener, the adapter callback, back handling and every menu entry.
     */
    fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE;
    }

    private fun showMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE;
    }

    private fun onClickItem() {
        findViewById<LinearLayout>(R.id.profileMenuButton)
            .setOnClickListener {
                startActivity(Intent(this@ActQuoteCategory, ProfileActvity::class.java))
                hideMenu()
            }
        findViewById<LinearLayout>(R.id.subscriptionMenuButton)
            .setOnClickListener {
                hideMenu()
                startActivity(Intent(this@ActQuoteCategory, SubscriptionListing::class.java))
            }
        findViewById<LinearLayout>(R.id.rateMenuButton)
            .setOnClickListener {
                hideMenu()
                val intent: Intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme"
                        )
                    )
                startActivity(intent)
            }
        findViewById<LinearLayout>(R.id.settingMenuButton)
            .setOnClickListener {
                hideMenu()
                startActivity(Intent(this@ActQuoteCategory, SettingActivity::class.java))
            }
        findViewById<ImageView>(R.id.imgQuoteBack)
            .setOnClickListener { v: View? ->
                hideMenu()
                // The back arrow goes through the overridden onBackPressed, so it behaves the same
                // as system back.
                onBackPressed()
            }
        findViewById<LinearLayout>(R.id.referMenuButton)
            .setOnClickListener { v: View? ->
                hideMenu()
                startActivity(ActReferEarn.startIntent(this@ActQuoteCategory))
            }
        findViewById<ImageView>(R.id.podcastListMenuButton)
            .setOnClickListener { v: View? ->
                if (findViewById<CardView>(R.id.menuCard).visibility == View.GONE) {
                    showMenu();
                } else {
                    hideMenu();
                }
            }
        findViewById<LinearLayout>(R.id.logoutMenuButton)
            .setOnClickListener { v: View? ->
                hideMenu()
                // The user id passed here is the stored one, or "xyz" if none was saved.
                logout(this@ActQuoteCategory, userId)
            }
    }

    /**
     * super is not called, so back never simply closes this screen. It opens ActQUotes on "All
     * Quotes" at position 0 and finishes this screen.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        val intent: Intent = Intent(
            this@ActQuoteCategory,
            ActQUotes::class.java
        )
        intent.putExtra("catData", "All Quotes")
        intent.putExtra("catDataPos", 0)
        startActivity(intent)
        finish()
        hideMenu()
    }

    companion object {
        /**
         * Builds an explicit intent with no extras; this screen needs none.
         */
        fun startIntent(context: Context): Intent {
            return Intent(context, ActQuoteCategory::class.java)
        }
    }
}
