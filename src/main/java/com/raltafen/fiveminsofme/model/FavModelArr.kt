/*
 * Wraps a mutable list of FavModel items, empty by default.
 */
package com.raltafen.fiveminsofme.model

import java.util.ArrayList

data class  FavModelArr(
    var data: ArrayList<FavModel> = arrayListOf()
)
