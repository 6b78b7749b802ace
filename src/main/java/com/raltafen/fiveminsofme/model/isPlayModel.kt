/*
 * Holds an id, a String isPlay value and an Int position; all parameters have defaults.
 */
package com.raltafen.fiveminsofme.model

data class isPlayModel(
    var id: String = "", var isPlay: String = "",
    var position: Int = 0
)
