/*
 * Holds one quote record; every field is a string defaulting to empty.
 */
package com.raltafen.fiveminsofme.myquotes

data class NewQuote(var quoteid:String="",var uid:String="",var updatedDate:String="",var isDeleted:String="",var quote:String="",var createdDate:String="")
