package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Resolves a track to where it plays from: the cached file when the audio cache holds it, else
 * the track's own URL.
 */
class TrackLoader {
    /**
     * A message always comes before onResult(null), so a listener can keep it for display:
     * -1 when the track can't be loaded, -3 when it is remote and there is no network.
     */
    interface Listener {
        void onResult(TrackResult trackResult);

        void onMessage(String message, int code);
    }

    private final Context context;
    /**
     * Null while the player is not bound to the cache; every track then plays from its source.
     */
    private final AudioCacheService cacheService;

    TrackLoader(Context context, AudioCacheService cacheService) {
        this.context = context;
        this.cacheService = cacheService;
    }

    /**
     * Every callback runs on the calling thread before this returns.
     */
    void load(AudioItem item, int index, Listener listener) {
        // The map can say cached for a file that has since been deleted, so the file is checked.
        if (this.cacheService != null && this.cacheService.isCached(item.file)) {
            File cached = new File(this.cacheService.getItemPath(item.file));
            if (cached.exists()) {
                listener.onResult(new TrackResult(Uri.fromFile(cached), index));
                return;
            }
        }
        // Only http and https URLs can play from their source. A file path or any other scheme
        // that is not cached ends here.
        if (!URLUtil.isNetworkUrl(item.file)) {
            listener.onMessage(this.context.getString(R.string.unable_to_load_track, item.title), -1);
        } else if (!NetworkUtils.isAvailable()) {
            listener.onMessage(this.context.getString(R.string.no_network_connection), -3);
        } else {
            listener.onResult(new TrackResult(Uri.parse(item.file), index));
            return;
        }
        // Both failure paths reach this after their message, so the listener hears onResult
        // exactly once per call.
        listener.onResult(null);
    }
}
