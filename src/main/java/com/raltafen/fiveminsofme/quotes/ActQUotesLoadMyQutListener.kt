package com.raltafen.fiveminsofme.quotes

/**
 * Takes the adapter's (position, type) callback and drops every event.
 */
internal object ActQUotesLoadMyQutListener : (Int, String) -> Unit {
    override fun invoke(position: Int, type: String) {
        // Item events are ignored here.
    }
}
