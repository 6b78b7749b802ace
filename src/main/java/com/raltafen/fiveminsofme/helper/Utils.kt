/*
 * Declares an empty singleton object that has no members.
 */
package com.raltafen.fiveminsofme.helper

object Utils {

}
