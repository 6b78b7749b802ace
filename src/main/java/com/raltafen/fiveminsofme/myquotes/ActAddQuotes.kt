/*
 * Shows the user's personal quotes from the Firestore collection userPersonalQuotes in a list, and
 * lets the user add, edit and delete them through a full-screen dialog. The user id comes from the
 * UserData preferences. loadData queries by that id, copies each document into NewQuote objects in
 * arrQt, reorders them by created date and refreshes the adapter, which initRCV gave that same
 * list. Add, edit and delete each send a Firestore write and then call loadData again to redraw. A
 * header menu card opens and closes on tap and links to profile, subscriptions, referral, rating,
 * settings and logout.
 */
package com.raltafen.fiveminsofme.myquotes

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.referearn.ActReferEarn
import java.text.SimpleDateFormat
import java.util.Date

class ActAddQuotes : BaseActivity() {

    /**
     * Empty until loadData reads it. Delete, add, update and logout all use it, so they rely on
     * loadData having run first, which onCreate ensures.
     */
    private var userId: String = ""
    private var adapter: AdapterMyQuotes? = null
    /**
     * Shared by reference with AdapterMyQuotes, so the positions the adapter reports index
     * straight into this list.
     */
    private var arrQt = java.util.ArrayList<NewQuote>()
    private var sortarrQt = java.util.ArrayList<NewQuote>()


    companion object {

        // Only builds the Intent that opens this screen; the caller still has to start it.
        fun startIntent(context: Context) = Intent(context, ActAddQuotes::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_quotes)
        onClickItem()
        // The query inside loadData answers through an asynchronous callback, so initRCV attaches
        // the adapter before that callback calls notifyDataSetChanged. Because adapter is
        // nullable, the refresh is simply skipped if it is absent.
        loadData()
        initRCV()
    }

    private fun loadData() {
        findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.VISIBLE
        // When no userId is stored, the fallback "xyz" is used as the uid in the query below.
        userId = this.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("userId", "xyz").toString()

        FirebaseFirestore.getInstance().collection("userPersonalQuotes").whereEqualTo("uid", userId).get()
            .addOnCompleteListener { task ->
                findViewById<ProgressBar>(R.id.podcastListLoading).visibility = View.GONE
                // The adapter holds this same list instance, so it is cleared and refilled in
                // place rather than replaced; swapping in a new list would leave the adapter
                // showing stale data. A failed query keeps the list as it is.
                if (task.isSuccessful) {
                    arrQt.clear()
                    for (document in task.result!!) {
                        var obj = NewQuote()
                        // getString gives null for a missing or non-string field, and Kotlin's
                        // toString turns that null into the text "null". So these fields are never
                        // null, but they may read "null".
                        obj.isDeleted = document.getString("isDeleted").toString()
                        obj.quote = document.getString("quote").toString()
                        obj.quoteid = document.getString("quoteid").toString()
                        obj.uid = document.getString("uid").toString()

                        try {
                            if (document.get("createdDate") is Timestamp) {
                                // A Timestamp is shown as day, unpadded month and year; for
                                // example, 5 March 2024 becomes 05/3/2024. String dates written by
                                // the Add path keep their time part, as dd/M/yyyy HH:mm:ss.
                                @SuppressLint("SimpleDateFormat") var dateFormat = SimpleDateFormat("dd/M/yyyy")
                                obj.createdDate = dateFormat.format(document.getDate("createdDate")).toString()
                            } else if (document.get("createdDate") is String) {
                                obj.createdDate = document.get("createdDate") as String
                            }
                        } catch (e: Exception) {
                            // The message is read and then dropped. A bad date field leaves
                            // createdDate at NewQuote's initial value, and the quote is still
                            // listed.
                            e.localizedMessage
                        }

                        try {
                            if (document.get("updatedDate") is Timestamp) {
                                // Unlike createdDate, a Timestamp here goes through Date.toString,
                                // which gives the JVM's default long form rather than dd/M/yyyy.
                                obj.updatedDate = document.getDate("updatedDate")!!.toString()
                            } else if (document.get("updatedDate") is String) {
                                obj.updatedDate = document.get("updatedDate") as String
                            }
                        } catch (e: Exception) {
                            e.localizedMessage
                        }

                        arrQt.add(obj)
                    }

                    // Reorder quotes by their created date
                    var j = 0
                    // For each quote i at index j, the scan looks for the first quote l dated
                    // later than i and swaps positions j and k. Collections.swap only sets
                    // elements, so both for-each loops keep running, and i stays the element read
                    // before the swap. Example: with [10/3/2024, 5/3/2024], at j=0 no later date
                    // exists; at j=1 the 5/3 quote finds 10/3 at k=0, and the swap gives
                    // [5/3/2024, 10/3/2024].
                    for (i in arrQt) {
                        if (i.createdDate.isNotEmpty()) {

                            var k = 0
                            for (l in arrQt) {
                                var sdf = SimpleDateFormat("dd/M/yyyy")
                                // SimpleDateFormat.parse(String) stops once the pattern has
                                // matched and ignores any trailing text. A value with a time part
                                // therefore still parses here, to midnight of that day.
                                var cDate1: Date = sdf.parse(i.createdDate)
                                println("Date1 is: " + l.createdDate)
                                try {
                                    // An empty or non-date l.createdDate throws here, and that
                                    // pair is skipped.
                                    val cDate2 = sdf.parse(l.createdDate)
                                    if (cDate1.compareTo(cDate2) < 0) {
                                        java.util.Collections.swap(arrQt, j, k)
                                        break
                                    }
                                } catch (e: Exception) {
                                    println("E: " + e.message)
                                }
                                k++
                            }
                        }
                        j++
                    }

                    j = 0
                    // This pass does not stop after a swap, so one index j can be swapped several
                    // times. Every comparison in it still uses i, the element read at the start of
                    // that step, even after that element has moved.
                    for (i in arrQt) {
                        if (i.createdDate.isNotEmpty()) {

                            var k = 0
                            for (l in arrQt) {
                                // This pass parses with a pattern that includes time, so a date
                                // stored as only "dd/M/yyyy" by the read path above, or an empty
                                // one, makes parse throw; that pair keeps the first pass's order.
                                val sdf = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
                                try {
                                    val cDate1: Date = sdf.parse(i.createdDate)
                                    val cDate2: Date = sdf.parse(l.createdDate)

                                    if (cDate1.compareTo(cDate2) < 0) {
                                        java.util.Collections.swap(arrQt, j, k)
                                    }
                                } catch (e: Exception) {
                                    println("E: " + e.message)
                                }
                                k++
                            }
                        }
                        j++;
                    }
                    // Runs after both passes, so the list is redrawn once, in its final order.
                    adapter?.notifyDataSetChanged()
                } else {
                    showToast(task.exception.toString())
                }
            }
    }

    private fun initRCV() {
        findViewById<RecyclerView>(R.id.rcvEditQuotes).layoutManager = LinearLayoutManager(this)
        // The adapter reports a position and an action word. "update" opens the dialog filled from
        // that row, and "del" deletes by the row's quote text, not by document id.
        adapter = AdapterMyQuotes(this, arrQt) { position, str: String ->
            if (str == "update") {
                showDialogAl("update", position)
            } else if (str == "del") {
                deleteData(arrQt[position].quote)
            }
        }
        findViewById<RecyclerView>(R.id.rcvEditQuotes).adapter = adapter
    }

    private fun deleteData(data: String) {
        val colRef: CollectionReference = FirebaseFirestore.getInstance().collection("userPersonalQuotes")
        // Documents are matched by quote text and uid with limit(1). When the user has two
        // identical quotes, one tap removes only one of them.
        colRef.whereEqualTo("quote", data).whereEqualTo("uid", userId).limit(1).get().addOnCompleteListener { ta ->
            if (ta.isSuccessful) {
                for (document in ta.result) {
                    colRef.document(document.id).delete()
                }
                // loadData runs as soon as the delete calls are issued, without waiting for their
                // tasks to finish.
                loadData()
            }
            else {
                showToast(ta.exception.toString())
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideMenu()
    }

    private fun onClickItem() {

        findViewById<ImageView>(R.id.imgQuoteBack).setOnClickListener { onBackPressed() }

        findViewById<LinearLayout>(R.id.profileMenuButtons).setOnClickListener {
            startActivity(Intent(this, ProfileActvity::class.java))
            hideMenu()
        }

        findViewById<ImageView>(R.id.podcastListMenuButton).setOnClickListener {
            // The menu card acts as a toggle: GONE counts as closed, and any other visibility
            // counts as open.
            if (findViewById<CardView>(R.id.menuCard).visibility == View.GONE) {
                showMenu()
            } else {
                hideMenu()
            }
        }

        findViewById<Button>(R.id.btnAddQuote).setOnClickListener {
            // The position 0 is ignored for "Add"; only "update" reads arrQt at the given
            // position.
            showDialogAl("Add", 0)
            hideMenu()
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

        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            logout(this, userId)
            hideMenu()
        }
    }

    protected fun rateApps() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
        startActivity(intent)
    }

    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
    }

    private fun showMenu() {

        findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
    }

    private fun showDialogAl(type: String, pos: Int) {
        // Only an update fills in text. The empty string for Add leaves the description field
        // blank.
        val quote = if (type == "update") {
            arrQt[pos].quote
        } else {
            ""
        }
        val dialog = Dialog(this, R.style.DialogSlideAnim)
        // Setting both window dimensions to MATCH_PARENT makes the dialog fill the screen. Tapping
        // outside does not close it, but back and the cancel icon do.
        dialog.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.setContentView(R.layout.add_quote_popup)
        dialog.setCancelable(true)
        if (quote.isNotEmpty()) {
            dialog.findViewById<EditText>(R.id.tvQuoteDesc).setText(quote)
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<TextView>(R.id.tvAddQuote).setOnClickListener {
            val tvQuote = dialog.findViewById<EditText>(R.id.tvQuote).text.toString()
            val tvQuoteCat = dialog.findViewById<EditText>(R.id.tvQuoteCat).text.toString()
            val tvQuoteDesc = dialog.findViewById<EditText>(R.id.tvQuoteDesc).text.toString()

            // Only the description field is required. If it is empty, a toast is shown and the
            // dialog stays open.
            if (tvQuoteDesc.isNotEmpty()) {
                if (type == "Add") {
                    var maps = HashMap<String, String>()
                    val ref: DocumentReference = FirebaseFirestore.getInstance().collection("userPersonalQuotes").document()
                    var obj = NewQuote()
                    @SuppressLint("SimpleDateFormat") val sfd = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
                    // The created date is stored as text that includes the time. This is the
                    // pattern the second sort pass in loadData parses.
                    obj.createdDate = sfd.format(Date()).toString()
                    obj.quote = tvQuoteDesc
                    obj.isDeleted = "false"
                    obj.uid = userId
                    maps["quote"] = tvQuoteDesc
                    maps["uid"] = userId
                    maps["isDeleted"] = "false"
                    // The NewQuote object is written with merge, and loadData is called straight
                    // away without waiting for the write.
                    ref.set(obj, SetOptions.merge())
                    loadData()
                } else if (type == "update") {
                    var fbFirestore = FirebaseFirestore.getInstance()
                    val colRef: CollectionReference = fbFirestore.collection("userPersonalQuotes")
                    // The target is found by uid and by the row's current quote text, read from
                    // arrQt when the button is tapped. Only the first match is updated, and only
                    // its quote field changes.
                    colRef.whereEqualTo("uid", userId).whereEqualTo("quote", arrQt[pos].quote)
                        .limit(1).get().addOnCompleteListener { ta ->
                        if (ta.isSuccessful) {
                            for (document in ta.result) {
                                try {
                                    fbFirestore.collection("userPersonalQuotes/")
                                        .document(document.id)
                                        .update("quote", tvQuoteDesc)
                                } catch (e: Exception) {
                                    showToast(e.message.toString())
                                }
                            }
                            loadData()
                        }
                        else {
                            showToast(ta.exception.toString())
                        }
                    }
                }
                // The dialog closes as soon as a write has been issued, before Firestore reports
                // back.
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Please Add Quote Details...", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.findViewById<ImageView>(R.id.cancel).setOnClickListener { dialog.dismiss() }

        dialog.show()

    }
}
