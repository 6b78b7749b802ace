/*
 * Wraps a mutable list of isPlayModel entries, empty by default, so no-argument construction
 * works.
 */
package com.raltafen.fiveminsofme.model

data class isPlayArr(
    var data: ArrayList<isPlayModel> = ArrayList()
)
