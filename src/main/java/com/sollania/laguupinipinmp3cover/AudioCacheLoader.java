package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each
 * echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set when the service is stopped while a file is read; that map is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // The worker thread reads this after read() returns. A map read while the service goes
        // away is then reported CANCELLED and not registered.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
        // ERROR stays when reading throws anything but FileNotFoundException.
        String action = "com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.ERROR";
        // read() does not trim, so every saved item is kept, even past this capacity.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = this.openFileInput(fileName)) {
            cacheMap.read(in);
            if (this.cancelled) {
                action = "com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.CANCELLED";
            }
            else {
                AudioCacheService.registerCache(fileName, cacheMap);
                action = "com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // The ERROR broadcast is still sent below.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", fileName);
        // Passed through unchanged; false when the request had none.
        broadcast.putExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
