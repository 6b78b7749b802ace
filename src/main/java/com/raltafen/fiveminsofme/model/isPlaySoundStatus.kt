/*
 * Pairs a uid with an audio_id and its audio_status, all plain Strings with defaults.
 */
package com.raltafen.fiveminsofme.model

data class isPlaySoundStatus(
    var uid: String = "",
    var audio_id: String = "",
    var audio_status: String = ""
)
