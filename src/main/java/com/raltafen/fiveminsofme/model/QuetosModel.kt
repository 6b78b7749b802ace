/*
 * Mutable data class with defaults; isDeleted alone is nullable, staying null until assigned.
 */
package com.raltafen.fiveminsofme.model

data class  QuetosModel(
    var quotesid :String = "",
    var quotesCategoryName :String = "",
    var quotesCategory :String = "",
    var favid :String = "",
    var quotesDescription :String = "",
    var isDeleted: Boolean? = null,
    var isFav :Boolean = false
)
