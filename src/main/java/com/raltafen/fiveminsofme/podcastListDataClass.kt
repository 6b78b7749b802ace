/*
 * Holds one podcast entry: its audio id, category, description, file, speaker details, trial flag
 * and availability.
 */
package com.raltafen.fiveminsofme

data class podcastListDataClass(
    var audio_id:String,
    var podcastCategory: String,
    var podcastDesc:String,
    var podcastFile: String,
    var podcastName: String,
    var podcastSpeakerName: String,
    var podcastSubcategory: String,
    var podcastTrial: Boolean,
    var speakerAvatar: String,
    var speakerLink: String,
    var speakerName: String,
    var podcastAvailable: Long,
    var isPlayStop: String ){
    /**
     * Sets every property to an empty string, false or zero, and all thirteen properties are vars
     * that can be set afterwards.
     */
    constructor():this("","","","","","","",false,"","","",0,"")
}
