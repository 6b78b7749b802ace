package com.raltafen.fiveminsofme.quotes

/**
 * Takes the (position, type) callback and ignores every event.
 */
internal object ActQUotesLoadPodCastListListener1 : (Int, String) -> Unit {
    override fun invoke(position: Int, type: String) {
        // Item events are ignored here.
    }
}
