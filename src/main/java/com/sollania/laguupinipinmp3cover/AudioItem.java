package com.sollania.laguupinipinmp3cover;

/**
 * One track of a playlist: the file or URL it plays from, what the list shows for it, and its
 * track type, which tells the players how the track can be played, downloaded and read.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    /**
     * Compared with "mp3" to decide whether tags can be read; file also serves as the cache key.
     */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
