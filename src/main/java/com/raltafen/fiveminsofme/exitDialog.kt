/*
 * Shows a full-screen exit confirmation built from the exit_confirmation layout. Cancel and no
 * dismiss it, while yes finishes every activity in the caller's task affinity and then dismisses.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

class exitDialog(var ctx: Activity) {
    var dialog: Dialog? = null

    fun showDialog() {
        // Each call makes a new dialog and overwrites the field, so hideDialog only reaches the
        // latest one.
        dialog = Dialog(ctx, android.R.style.Theme_DeviceDefault_NoActionBar)
        val view: View = ctx.layoutInflater.inflate(R.layout.exit_confirmation, null)
        dialog?.setContentView(view)
        // Not cancelable, so back presses and outside taps do nothing; only the three buttons
        // close it.
        dialog?.setCancelable(false)
        val cancelButton = view.findViewById<ImageView>(R.id.exitCancelButton)
        val yesButton = view.findViewById<FrameLayout>(R.id.exitYesButton)
        val noButton = view.findViewById<TextView>(R.id.ExitNoButton)
        cancelButton.setOnClickListener {
            dialog?.dismiss()
        }
        noButton.setOnClickListener {
            dialog?.dismiss()
        }
        // Window.statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog!!.window!!.statusBarColor = ContextCompat.getColor(ctx, R.color.white)
        }
        yesButton.setOnClickListener {
            ctx.finishAffinity()
            dialog!!.dismiss()
        }
        dialog?.show()
    }

    fun hideDialog() {
        dialog?.dismiss()
    }
}
