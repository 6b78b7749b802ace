/*
 * Plain class with two mutable String properties, both initially empty.
 */
package com.raltafen.fiveminsofme.model

class  QuoteCatModel {
    var quotesCategoryImage : String = ""
    var quotesCategoryName : String = ""
}
