package com.sollania.laguupinipinmp3cover;

import android.net.Uri;

/**
 * Where a track plays from, and its index in the playlist, as AudioService takes them.
 */
class TrackResult {
    final Uri uri;
    /**
     * The playlist index passed in to TrackLoader.load, handed back unchanged.
     */
    final int index;

    TrackResult(Uri uri, int index) {
        this.uri = uri;
        this.index = index;
    }
}
