package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache that is no longer the current one: marks KEY
 * cached at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else the one in its file),
 * writes that file, and answers SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Set when the service is stopped during an update; the cache is then left as it was.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here with no broadcast.
        if (!"com.sollania.laguupinipinmp3cover.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.KEY");
        String action = "com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is preferred, so the change reaches both the live map and its
            // file.
            AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
            if (cacheMap == null) {
                // This map is never registered. It only carries the update to the file.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // A cache that was never saved has no file yet and starts empty.
                if (this.getFileStreamPath(fileName).exists()) {
                    try (InputStream in = this.openFileInput(fileName)) {
                        cacheMap.read(in);
                    }
                }
            }
            // Checked once, after reading. From here on the update and the write run to the end.
            if (this.cancelled) {
                action = "com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.CANCELLED";
            }
            else {
                // Only the name is kept, and getPath rebuilds the path from the shared directory.
                // So PATH must lie in that directory.
                cacheMap.setFileName(key, new File(intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.PATH")).getName());
                cacheMap.setCached(key, true);
                // On a registered map this also reaches its statusListener.
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                try (OutputStream out = this.openFileOutput(fileName, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                action = "com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, which AudioCacheService reads back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
