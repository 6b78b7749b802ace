/*
 * Shows all quotes of one category as a single block of text. onCreate passes the "quoteName"
 * extra to loadData. loadData sets the title at once, queries the Firestore "quotes" collection
 * for documents whose quotesCategory equals that name, and fills the description when the query
 * completes.
 */
package com.raltafen.fiveminsofme.quotes

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.common.BaseActivity

class ActQuoteDetails : BaseActivity() {
    lateinit var quotesQuery: Query

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_quote_details)
        // If the extra is missing, toString yields the string "null", and that becomes the query
        // value and the title.
        loadData(getIntent().getStringExtra("quoteName").toString())
    }

    private fun loadData(quoteName: String) {
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        quotesQuery = db.collection("quotes").whereEqualTo("quotesCategory", quoteName)
        findViewById<TextView>(R.id.tvQuoteCatName).text = quoteName
        quotesQuery.get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (!task.isSuccessful) {
                val exception = task.getException()
                // On failure only a log entry is written, and the description stays as laid out.
                Log.e("loadData:task ", "cancel" + exception?.message)
            } else {
                // Joins each document's quotesDescription with a blank line between quotes, and a
                // missing field becomes "null".
                findViewById<TextView>(R.id.tvQuoteDesc).text =
                    task.result!!.joinToString("\n\n") { it.getString("quotesDescription").toString() }
            }
        }
    }
}
