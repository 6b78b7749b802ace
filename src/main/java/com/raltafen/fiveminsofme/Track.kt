/*
 * Holds one track's title, artist and image; the image has no default value.
 */
package com.raltafen.fiveminsofme

import android.graphics.Bitmap

data class Track(
    val title: String = "",
    val artist: String = "",
    val image : Bitmap
)
