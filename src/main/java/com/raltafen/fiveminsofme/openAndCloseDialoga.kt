/*
 * Shows a referral dialog over the given activity, built from R.layout.dialog_refer with a
 * transparent window background. Showing it also stores "Refcode" as "Yes" in the "UserData"
 * preferences. The start button opens AuthenticationActivity with an empty "setFragment" extra,
 * dismisses the dialog and then finishes the host activity. hideDialog does nothing until
 * showDialog has created a dialog.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView

class openAndCloseDialoga(var ctx: Activity) {
    var build: AlertDialog.Builder? = null
    var dialog: AlertDialog? = null
    fun showDialog() {
        build = AlertDialog.Builder(ctx)
        // The dialog is not cancelable, so back presses and outside taps leave it open and only
        // the start button closes it.
        build!!.setCancelable(false)
        val view = ctx.layoutInflater.inflate(R.layout.dialog_refer,null)
        build!!.setView(view)
        dialog = build!!.create()
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(ctx.resources.getColor(R.color.transparent)))
        val text = view.findViewById<TextView>(R.id.text)
        text.setText(R.string.referandearn)
        // remember that the referral dialog has been shown
        val sharedPreferences = ctx.getSharedPreferences("UserData",Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("Refcode","Yes")
        editor.apply()

        val bt = view.findViewById<TextView>(R.id.startbtn)
        bt.setOnClickListener {
            ctx.startActivity(
                Intent(ctx, AuthenticationActivity::class.java)
                    .putExtra(
                        "setFragment",
                        ""
                    )
            )
            // The dialog is dismissed before ctx.finish(), so it is not still attached to a window
            // when the activity goes away.
            hideDialog()
            ctx.finish()
        }
        dialog!!.show()
    }
    fun hideDialog(){
        dialog?.dismiss()
    }
}
