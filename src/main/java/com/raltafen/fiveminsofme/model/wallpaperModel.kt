/*
 * Holds five String fields for a wallpaper entry, each defaulted so no-argument construction
 * works.
 */
package com.raltafen.fiveminsofme.model

data class wallpaperModel(
    var id: String = "", var fonts: String = "",
    var wallpaperFile: String = "",
    var wallpaperName: String = "",
    var fontColor: String = ""
)
