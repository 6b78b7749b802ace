/*
 * Mutable data class; promoMax is stored as String, promoUsed as Int.
 */
package com.raltafen.fiveminsofme.model

data class  PromoModel(
    var promoCode : String = "",
    var promoMax : String = "",
    var promoUsed : Int = 0
)
