/*
 * Data class of six mutable fields; defaults allow no-argument construction.
 */
package com.raltafen.fiveminsofme.model

data class  FavModel(
    var quoteType : String = "",
    var quoteId : String = "",
    var favquoteId : String = "",
    var quotedec : String = "",
    var isfav : Boolean = false,
    var uid : String = ""
)
