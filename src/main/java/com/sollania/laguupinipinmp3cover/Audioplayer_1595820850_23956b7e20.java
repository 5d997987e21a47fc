/*
 * The inherited onStart sends LOAD for PLAYLIST_FILENAME. A PLAYLIST_NOT_LOADED answer leads to
 * expandPlaylist, which builds the list from this player's arrays and saves it to the same file.
 * onStop sends SAVE, which keeps the track and position that AudioService wrote into the manager's
 * playlist.
 */
package com.sollania.laguupinipinmp3cover;

import android.content.Intent;

/**
 * The second audio player: the same screen through its own PlaylistManager, with its own string
 * arrays, playlist file and cache.
 */
public class Audioplayer_1595820850_23956b7e20 extends Audioplayer_1595821451_518458a29a {
    /**
     * Load, expand and save all use this file, so a playlist expanded once is loaded on every
     * later start.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1595820850_23956b7e20.playlist";

    @Override
    void loadPlaylist() {
        startService(Audioplayer_1595820850_23956b7e20_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    void expandPlaylist() {
        // Set before EXPAND is sent, so the manager holds an empty playlist with this screen's
        // title to fill.
        Audioplayer_1595820850_23956b7e20_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audioplayer_1595820850_23956b7e20", getTitle().toString()).build());
        Intent intent = new Intent(Audioplayer_1595820850_23956b7e20_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, this, Audioplayer_1595820850_23956b7e20_PlaylistManager.class);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595820850_23956b7e20_files);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595820850_23956b7e20_titles);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595820850_23956b7e20_descriptions);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595820850_23956b7e20_track_types);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    void savePlaylist() {
        Intent intent = new Intent(Audioplayer_1595820850_23956b7e20_PlaylistManager.getKeyPrefix() + "action.SAVE", null, this, Audioplayer_1595820850_23956b7e20_PlaylistManager.class);
        intent.putExtra("com.example.laguupinipinmp3cover.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1595820850_23956b7e20_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String getManagerPrefix() {
        // The inherited receiver builds its broadcast filter from this prefix, so it must be the
        // prefix of this manager's broadcasts.
        return Audioplayer_1595820850_23956b7e20_PlaylistManager.getKeyPrefix();
    }

    @Override
    String getCacheKey() {
        // Handed to switchCacheKey at each bind, so this player's downloads and deletes go to its
        // own cache, not the first player's.
        return "Audioplayer_1595820850_23956b7e20.cache";
    }
}
