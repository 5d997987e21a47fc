package com.sollania.laguupinipinmp3cover;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the players' tracks, one at a time. PLAY carries the track's URI as the intent's data and
 * its index in the playlist; STOP ends playback and the service.
 */
public class AudioService extends Service {
    /**
     * Static, because the PlaylistManagers hand it over without binding: the playlist that
     * playback follows.
     */
    static Playlist playlist;
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist playlist) {
        // Both setters just replace the followed playlist, so the last one called wins.
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is never restarted with a null intent. Actions other
        // than PLAY and STOP are ignored.
        String action = intent.getAction();
        if ("com.sollania.laguupinipinmp3cover.AudioService.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.sollania.laguupinipinmp3cover.AudioService.action.STOP".equals(action)) {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void play(Intent intent) {
        // Stopped first, so the old track's position is written to the playlist before index and
        // position are reset for the new one.
        stop();
        // Written into the followed playlist, so a SAVE of it keeps the track that plays.
        if (AudioService.playlist != null) {
            AudioService.playlist.currentIndex = intent.getIntExtra("com.sollania.laguupinipinmp3cover.AudioService.extra.INDEX", 0);
            // A new track starts from the beginning. The saved position is not used to seek here.
            AudioService.playlist.position = 0;
        }
        this.mediaPlayer = new MediaPlayer();
        // Playback starts as soon as preparing finishes.
        this.mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            this.mediaPlayer.setDataSource(this, intent.getData());
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A bad data source releases the player at once.
            stop();
        }
    }

    /**
     * Keeps where the track stood in the followed playlist before the player is let go.
     */
    private void stop() {
        if (this.mediaPlayer != null) {
            if (AudioService.playlist != null) {
                // In milliseconds.
                AudioService.playlist.position = this.mediaPlayer.getCurrentPosition();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
