package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the
 * app's files folder, and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per creation, before any queued intent is handled.
        goForeground(this);
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must go to the
     * foreground at once. The channel is the one that AudioCacheService made.
     */
    static void goForeground(Service service) {
        // Before Android O there is no channel and no foreground start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The saver and the updater share this notification id.
            service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
        // ERROR stays when writing throws.
        String action = "com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap == null) {
            // The cache was dropped (merged into another) before its turn came: nothing to save.
            action = "com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            // MODE_PRIVATE replaces the file's contents. If write throws, ERROR is sent and the
            // file holds only what was written.
            try (OutputStream out = this.openFileOutput(fileName, MODE_PRIVATE)) {
                // write holds the map's lock, so setters on other threads wait until the whole map
                // is written.
                cacheMap.write(out);
                action = "com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed back.
        broadcast.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
