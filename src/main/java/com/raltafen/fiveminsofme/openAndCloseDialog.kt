/*
 * Shows a blocking loading indicator. showDialog builds a non-cancelable AlertDialog around the
 * loading layout with a transparent window background and has Glide load the loading drawable into
 * it, and hideDialog dismisses it.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget

class openAndCloseDialog(var ctx: Activity) {
    var build: AlertDialog.Builder? = null
    var dialog: AlertDialog? = null
    fun showDialog() {
        build = AlertDialog.Builder(ctx)
        build?.setCancelable(false)
        val view = ctx.layoutInflater.inflate(R.layout.loading_layout, null)
        val imageView = view.findViewById<ImageView>(R.id.custom_loading_imageView)

        build?.setView(view)
        dialog = build!!.create()
        // This must come before show(), where the dialog's content is set up.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(ctx.resources.getColor(R.color.transparent)))

        val imageViewTarget = GlideDrawableImageViewTarget(imageView)
        // Using the same resource as the placeholder keeps the view filled while Glide loads it.
        Glide.with(ctx).load(R.drawable.loading)
            .placeholder(R.drawable.loading)
            .centerCrop()
            .crossFade()
            .into(imageViewTarget)
        dialog?.show()

    }

    fun hideDialog() {
        dialog?.dismiss()
    }
}
