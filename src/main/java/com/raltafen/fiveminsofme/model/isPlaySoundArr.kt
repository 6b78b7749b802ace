/*
 * Wraps a mutable list of isPlaySoundStatus entries, starting empty when no list is passed.
 */
package com.raltafen.fiveminsofme.model

data class isPlaySoundArr(
    var data: ArrayList<isPlaySoundStatus> = ArrayList()
)
