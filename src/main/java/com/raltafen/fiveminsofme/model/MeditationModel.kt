/*
 * Plain class, not a data class, so instances compare by identity and lack copy(); every field has
 * a default.
 */
package com.raltafen.fiveminsofme.model

class  MeditationModel (
    var audio_id : String = "",
    var meditationCategory : String = "",
    var meditationSpeakerName : String = "",
    var meditationName : String = "",
    var meditationFile : String = "",
    var meditationDesc : String = "",
    var isPlayStop : String = "",
    var podcastTrial : Boolean = false,
    var meditationAvailable : Int = 0
)
