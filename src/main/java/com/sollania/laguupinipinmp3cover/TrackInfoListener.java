package com.sollania.laguupinipinmp3cover;

/**
 * Takes the tags read from a track, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
