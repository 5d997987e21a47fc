package com.sollania.laguupinipinmp3cover;

/**
 * The tags read from a track for the info dialog.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
