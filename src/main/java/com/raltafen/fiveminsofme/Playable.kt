/*
 * Callbacks a player implements for the play, pause, rewind and forward controls.
 */
package com.raltafen.fiveminsofme

public interface Playable
{

    fun onTrackPlay()
    fun onTrackPause()
    fun onTrackRewind()
    fun onTrackForward()
}
