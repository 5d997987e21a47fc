package com.sollania.laguupinipinmp3cover;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the players' tracks.
 */
public class AudioService extends Service {
    /**
     * Static, because the PlaylistManagers hand it over without binding: the playlist that
     * playback follows.
     */
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
