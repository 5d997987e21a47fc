/*
 * Holds one active audio cache map for the current key and drives worker services for downloading,
 * saving, loading and updating through intents. Four local broadcast receivers, registered in
 * onCreate and removed in onDestroy, take the workers' results back into that map. download()
 * raises a foreground counter and marks the URL pending, and the downloader and updater results
 * lower it again; when it reaches zero the current cache is saved and the foreground notification
 * is removed. Status changes stamp lastChangeTime, and a completed save copies its start time into
 * lastSaveTime, so isSaveNeeded() compares the two. Switching keys parks the old map in a static
 * registry keyed by cache name, and outcomes are re-announced to the app as AudioCache local
 * broadcasts.
 */
package com.sollania.laguupinipinmp3cover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a LocalBinder wrapping this instance and call the public methods directly.
 * Started commands are dispatched by action in onStartCommand, and the workers' replies arrive
 * only through the inner receivers.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the cache whose map is active. It is empty until switchCacheKey or a LOADED result
     * selects one. download() tags each downloader intent with it, so the receivers can tell
     * whether a result belongs to the active cache.
     */
    private String currentKey;
    /**
     * Together with lastSaveTime this decides isSaveNeeded(). A save is due only while the newest
     * change is later than the start of the last completed save.
     */
    private long lastChangeTime; /* Timeline of the most recent changes within the cache */
    private long lastSaveTime; /* Timeline when the cache was saved to the device the last time */
    private long savingStartTime; /* Timeline when the running save was started */
    /**
     * Name of the save in progress, or empty when none is running. startSaver will not start a
     * second save under the same name, and the saver receiver ignores results whose FILENAME does
     * not equal it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty when none is running. startLoader skips a name equal
     * to it, and the CANCELLED, FILE_NOT_FOUND and ERROR loader results are acted on only when
     * they match it.
     */
    private String loadingFileName;
    /**
     * Each of the four receivers is created and registered at most once in onCreate, guarded by
     * its null check, and is unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate and used for every broadcast this service sends or receives, so all of
     * this traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener statusListener;
    /**
     * URLs whose downloads are being tracked for the foreground counter. The field is set to null,
     * not left empty, once the last URL is removed, which is why every membership test goes
     * through isPendingUrl().
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so download() and the progress updates all change the same
     * notification and the settings made in getNotificationBuilder() carry over.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download that download() queues. Lowered once per finished, cancelled or
     * failed download of a pending URL. It is clamped at zero, and reaching zero saves the cache
     * and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Name of a cache whose load is waiting. After any saver result for the running save, a
     * non-empty value is loaded and cleared. startLoader and a matching LOADED result also clear
     * it.
     */
    private String pendingKey;
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    final static int DEFAULT_CAPACITY = 1024;
    /**
     * Process-wide registry from cache name to map, created lazily as a ConcurrentHashMap by
     * registerCache. It keeps a map alive after the service switches away from it. startSaver
     * registers the map under the file name just before the saver is started.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Keys start as empty strings rather than null, so the equals and length checks against
     * currentKey and pendingKey work before any cache is selected.
     */
    public AudioCacheService() {
        this.currentKey = "";
        this.pendingKey = "";
    }

    /**
     * Attached as the delete callback of every map this service makes active. It turns the map's
     * delete outcome into a DELETED broadcast, or into an ERROR broadcast carrying a localized
     * message with the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if(success == true) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[]{path}));
            }
        }
    };

    /**
     * The initial map is created with the instance. onCreate replaces it only if it is null or the
     * EMPTY sentinel, selectCache and mergeAndRemove swap it, and onDestroy sets it to null, which
     * is why the public methods test for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);

    /**
     * Every state change of the active map passes through here. It stamps lastChangeTime, which
     * keeps isSaveNeeded() true until a save that starts later completes. It then broadcasts
     * STATUS_CHANGE with the enum name and the item key.
     */
    private AudioCacheListener.StatusListener cacheListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.sollania.laguupinipinmp3cover.extra.STATUS", status.name());
            intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * A result counts as belonging to the active map when its cache-name extra equals currentKey
     * or its URL is already in the map. Otherwise only the pending bookkeeping and the updater
     * handoff apply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheKey = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. For example, if a download starts under key "A" and
            // the user then switches to "B", its results arrive with "A" while currentKey is "B".
            final boolean isCurrentCache = cacheKey != null && cacheKey.equals(AudioCacheService.this.currentKey);
            if ("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
                // The URL is also marked pending here, so a download this service did not queue
                // still counts. Because the pending set ignores duplicates, a URL that download()
                // already added stays a single entry.
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(url))) {
                    final String path = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(url, CacheItem.State.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(url);
                    AudioCacheService.this.broadcastDownloading(url, path);
                }
            }
            if ("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // It starts true and is cleared only for a URL that belongs to another cache
                    // and is not pending. Such a URL never raised the counter here, so it must not
                    // lower it.
                    boolean wasPending = true;
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(url)) {
                        final String path = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH");
                        // Pinning the item and then setting DOWNLOADED each go through the status
                        // listener, so both steps stamp lastChangeTime and make a later save due.
                        AudioCacheService.this.cacheMap.setCached(url, true);
                        AudioCacheService.this.cacheMap.setState(url, CacheItem.State.DOWNLOADED);
                        // The caller's autoplay PendingIntent fires only after the item has been
                        // marked downloaded. If that PendingIntent was already cancelled, the
                        // exception is swallowed and processing continues.
                        if (intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        if (!isCurrentCache && !AudioCacheService.this.isPendingUrl(url)) {
                            wasPending = false;
                        }
                        // Removing the last URL sets the set back to null rather than leaving it
                        // empty, matching the rule isPendingUrl relies on.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        // The countdown to leave the foreground. For example, with two downloads
                        // queued the count is 2; the first finish leaves 1, and the second reaches
                        // 0, which saves the cache if it changed and stops the foreground while
                        // removing its notification.
                        if (wasPending) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download finished for a cache other than the active one is handed to
                    // AudioCacheUpdater. It gets the original extras plus the cache name, URL and
                    // path, so the result is recorded against the cache named by cacheKey. When
                    // the URL is also in the active map, both this step and the one above run.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH");
                        // The handoff needs all three values to be non-empty. Otherwise the result
                        // is dropped for the other cache.
                        if (cacheKey != null && cacheKey.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sollania.laguupinipinmp3cover.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updaterIntent.putExtra("com.sollania.laguupinipinmp3cover.extra.KEY", url);
                            updaterIntent.putExtra("com.sollania.laguupinipinmp3cover.extra.PATH", path);
                            // Started as a foreground service, which on newer platforms obliges
                            // AudioCacheUpdater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Each action branch returns, so one broadcast is handled by at most one branch.
                return;
            }
            // Progress is posted under the same notification id that startForeground used, so the
            // foreground notification itself shows the bar. A missing byte-count extra arrives as
            // 0.
            if ("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(url))) {
                    final long progressBytes = intent.getLongExtra("com.sollania.laguupinipinmp3cover.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.sollania.laguupinipinmp3cover.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH");
                    String fileName;
                    if (path != null) {
                        fileName = AudioCacheService.getFileName(path);
                    }
                    else {
                        fileName = "";
                    }
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build());
                }
                return;
            }
            // Unlike DOWNLOADED, a URL that is only in pendingUrls is accepted here too, so
            // downloads of a cache that was switched away from still count down.
            if ("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(url) || AudioCacheService.this.isPendingUrl(url))) {
                    // A pending URL of a cache switched away from only counts down; its state is
                    // not written into this map.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(url)) {
                        AudioCacheService.this.cacheMap.setState(url, CacheItem.State.CANCELLED);
                    }
                    boolean wasPending = false;
                    // Any cancel for the active cache counts as pending, even when its URL is not
                    // in pendingUrls. In that case only the counter drops, and the clamp at zero
                    // stops it from going negative.
                    if(isCurrentCache || AudioCacheService.this.isPendingUrl(url)) {
                        wasPending = true;
                    }
                    if (wasPending && AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Follows the same matching and countdown as CANCELLED, and in addition announces an
            // error.
            if ("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(url) || AudioCacheService.this.isPendingUrl(url))) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(url)) {
                        AudioCacheService.this.cacheMap.setState(url, CacheItem.State.ERROR);
                    }
                    final String message = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // The downloader's message travels in the FILE extra of the outgoing ERROR
                        // broadcast, because broadcastError(String) writes it there.
                        AudioCacheService.this.broadcastError(message);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean wasPending = false;
                    if (isCurrentCache || AudioCacheService.this.isPendingUrl(url)) {
                        wasPending = true;
                    }
                    if (wasPending && AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the AudioCacheUpdater started for downloads of another cache. Its
     * KEY extra carries the URL. Only URLs still pending affect the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.PATH");
                    // The autoplay intent fires here for downloads that were routed through the
                    // updater, once the updater reports that it saved the result.
                    if (intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // A pending URL is removed and counts down. A URL that is not pending is only
                    // announced as downloaded.
                    if (AudioCacheService.this.isPendingUrl(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            }
            else {
                // Cancelled and failed updates only count down, and only for pending URLs. They
                // send no broadcast of their own.
                if ("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.KEY");
                    if (url != null && url.length() > 0 && AudioCacheService.this.isPendingUrl(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    return;
                }
                if ("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    final String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.KEY");
                    if (url != null && url.length() > 0 && AudioCacheService.this.isPendingUrl(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. LOADED takes one of two paths: in merge mode, started by
     * mergeCachedFile, the loaded cache is folded into the active one; otherwise a load of the
     * current key is adopted as the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndRemove returns false for the current key or for a name with no
                        // registered map, and in that case nothing is stamped or broadcast.
                        if (AudioCacheService.this.mergeAndRemove(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentKey)) {
                        // Called while loadingFileName may still hold this name. If no map is
                        // registered, the startLoader call inside selectCache then sees the same
                        // name and does not start a second load. Passing true merges the map in
                        // use into the loaded one.
                        AudioCacheService.this.selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingKey)) {
                            AudioCacheService.this.pendingKey = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                // Only the load being tracked is reported, so a stale cancel for an older load is
                // dropped.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                // A file that is missing in merge mode is flagged in preferences, so later
                // mergeCachedFile calls for it stop requesting it.
                if (intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            // Errors during a merge-mode load are ignored entirely. Only the tracked plain load
            // reports an error.
            if ("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", false)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results, matching them against savingFileName. SAVED, CANCELLED and
     * ERROR each clear the running save and then start any load waiting in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime takes the save's start time, not the time it completed, so
                    // changes made during the save stay unsaved. For example, a save started at
                    // 1000, a change at 1500 and SAVED arriving at 2000 give lastSaveTime 1000,
                    // which is below 1500, so a save is still needed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);
                        AudioCacheService.this.pendingKey = "";
                    }
                }
                return;
            }
            if ("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);
                        AudioCacheService.this.pendingKey = "";
                    }
                }
                return;
            }
            if ("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);
                        AudioCacheService.this.pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * onUnbind returns true, so on a later bind the platform calls onRebind instead of onBind.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because the receiver registrations below use it. The
     * map's status listener is attached before any receiver can change item states.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder().
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration, because it only carries download progress.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map is replaced only when it is missing or the EMPTY sentinel, so a map already set
        // up on this instance keeps its contents.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, this.mapListener);
        }
        this.cacheMap.statusListener = this.cacheListener;
        if (this.downloaderReceiver == null) {
            // The filter lists the DEFAULT category because, for an intent to match, every
            // category it carries must also appear in the filter.
            final IntentFilter intentFilter = new IntentFilter("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.downloaderReceiver = new FileDownloaderReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.sollania.laguupinipinmp3cover.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.saverReceiver = new AudioCacheSaverReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Registering the saver receiver starts with no save tracked, so the first
                // startSaver call is never blocked by a stale name.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.sollania.laguupinipinmp3cover.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.sollania.laguupinipinmp3cover.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            if ((this.updaterReceiver = new AudioCacheUpdaterReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Receivers are removed first so no worker result lands during teardown. Clearing
     * savingFileName also means the final save below cannot be skipped as a duplicate.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This final save runs only if the cache changed since the last save started.
        this.saveCurrentCache();
        // The map may remain in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START does nothing beyond keeping the service started,
     * and SET_ITEM is accepted but does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if(!action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.START")) {
            if(action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.SAVE_CACHE")) {
                String stringExtra = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current key. If both are empty,
                // startSaver ignores the request.
                if((stringExtra == null || stringExtra.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                    stringExtra = this.currentKey;
                }
                // With ONLY_IF_CHANGED set, the save happens only when isSaveNeeded() is true.
                // Without it, the save is unconditional.
                if(!intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.ONLY_IF_CHANGED", false) || this.isSaveNeeded()) {
                    this.saveCache(stringExtra);
                }
            }
            else if(action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.LOAD_CACHE")) {
                String stringExtra = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME");
                if((stringExtra == null || stringExtra.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                    stringExtra = this.currentKey;
                }
                this.startLoader(stringExtra);
            }
            else if(action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.SET_ITEM")) {
            }
            else if(action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras map one-to-one onto download()'s parameters. The returned
                // result is not used here.
                this.download(intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI"), intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.OVERWRITE", false), intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY", false), intent.getParcelableExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY_INTENT"));
            }
            else if(action.equals("com.sollania.laguupinipinmp3cover.AudioCache.action.DELETE")) {
                this.deleteItem(intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI"));
            }
        }
        // After the process is killed, the service is not restarted until another command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Every call raises the counter by one. Repeated startForeground calls with the same id
     * replace the one notification rather than adding another.
     */
    private void startForegroundNotification(final Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name from the registry, and a null or empty name is ignored. The
     * registry is created on first use.
     */
    public static void registerCache(final String key, final AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.caches.put(key, audioCacheMap);
                }
                else {
                    AudioCacheService.caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for a name that was never
     * registered.
     */
    public static AudioCacheMap findCache(final String key) {
        if (key != null && key.length() > 0 && AudioCacheService.caches != null) {
            return AudioCacheService.caches.get(key);
        }
        return null;
    }

    /**
     * Used both after a merge has consumed a file and when a merge load finds no file. apply()
     * writes the flag asynchronously, and null or empty keys are skipped.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            // The flag is stored as "notfound_" + key and read back by mergeCachedFile().
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, then records the name and the
     * start time. A call for the name already being saved does nothing. A different name replaces
     * savingFileName, so the earlier save's result is later ignored by the receiver.
     */
    private void startSaver(final String s, final AudioCacheMap audioCacheMap) {
        if (s != null && s.length() > 0 && audioCacheMap != null && !s.equals(this.savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(s, audioCacheMap);
            intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", s);
            this.savingFileName = s;
            this.savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry has a map for s, that map is adopted and given this service's listeners.
     * Otherwise a fresh map is registered and a load is started for s. currentKey is set last,
     * before any asynchronous LOADED result can arrive to be compared against it.
     */
    private void selectCache(final String s, final boolean merge) {
        final AudioCacheMap cache = findCache(s);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, this.mapListener);
            this.cacheMap.statusListener = this.cacheListener;
            registerCache(s, this.cacheMap);
            this.startLoader(s);
        }
        else {
            cache.deleteCallback = this.mapListener;
            cache.statusListener = this.cacheListener;
            // Items of the map in use are merged into the found map. This is skipped when merge is
            // false or when both are the same object.
            if (merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentKey = s;
    }

    /**
     * Folds the stored cache s into the active one and forgets s. The found map receives the
     * active map's items, becomes active and is registered under currentKey. The file for s is
     * deleted in the background, flagged as not found, and dropped from the registry. Returns
     * false for an empty name, the current key, or an unregistered name.
     */
    private boolean mergeAndRemove(final String s) {
        if (s != null && s.length() > 0 && !s.equals(this.currentKey)) {
            final AudioCacheMap cache = findCache(s);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = this.mapListener;
                    cache.statusListener = this.cacheListener;
                    if (cache != this.cacheMap && this.cacheMap != null) {
                        cache.merge(this.cacheMap);
                    }
                    this.cacheMap = cache;
                    // If currentKey is empty, registerCache ignores this call, so the merged map
                    // is active but not registered.
                    registerCache(this.currentKey, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place the loader was given the bare name.
                final File fileStreamPath = this.getFileStreamPath(s);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        public final void onResult(final boolean success) {
                        }
                    }).execute(new String[] { absolutePath });
                }
                // The flag stops later mergeCachedFile calls from loading this name again.
                markNotFound(this, s);
                if (s != null && s.length() > 0 && AudioCacheService.caches != null) {
                    AudioCacheService.caches.remove(s);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A save starts only if a change is newer than the last completed save. With an empty
     * currentKey, startSaver does nothing.
     */
    private void saveCurrentCache() {
        if (this.isSaveNeeded()) {
            System.currentTimeMillis();
            this.startSaver(this.currentKey, this.cacheMap);
        }
    }

    /**
     * Each AudioCache broadcast below carries the DEFAULT category so that filters declaring it
     * match, and each goes out only through the local broadcast manager.
     */
    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the item pinned and its file present, instead of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The error is sent with an empty FILE extra, for failures that are not tied to a name.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The given text travels in the FILE extra, not in ERROR_MESSAGE.
     */
    private void broadcastError(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILE", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes into ERROR_MESSAGE and the item key into FILE.
     */
    final void broadcastErrorMessage(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.ERROR_MESSAGE", s2);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILE", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so this is false until the first status change. For example,
     * lastChangeTime 1500 against lastSaveTime 1000 gives true.
     */
    private boolean isSaveNeeded() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The channel id must match the one created in onCreate. The notification is ongoing and
     * alerts only once, so repeated progress updates do not re-alert. Because the builder is
     * shared, download() resets its content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last separator found by the first lastIndexOf. The second
     * separator is tried only when the first does not occur. A name with neither separator is
     * returned whole, and null gives an empty string.
     */
    private static String getFileName(final String s) {
        if (s == null) {
            return "";
        }
        int n = s.lastIndexOf(47);
        if (n < 0) {
            n = s.lastIndexOf(92);
        }
        if (n >= 0) {
            return s.substring(n + 1);
        }
        return s;
    }

    /**
     * Saves unconditionally, unlike saveCurrentCache, which checks isSaveNeeded() first.
     */
    private void saveCache(final String s) {
        this.startSaver(s, this.cacheMap);
    }

    /**
     * The set is created lazily, and adding a URL that is already present leaves one entry.
     */
    private void addPendingUrl(final String s) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(s);
    }

    /**
     * A null set or a null URL both give false, so callers need no null checks.
     */
    final boolean isPendingUrl(final String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Skips an empty name or the name already being loaded. Uses a plain startService, and clears
     * pendingKey when it names this load.
     */
    final void startLoader(final String s) {
        if (s != null && s.length() > 0 && !s.equals(this.loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", s);
            this.loadingFileName = s;
            this.startService(intent);
            if (s.equals(this.pendingKey)) {
                this.pendingKey = "";
            }
        }
    }

    /**
     * Downloads without overwrite, autoplay or a PendingIntent.
     */
    public final boolean downloadFile(final String s) {
        return this.download(s, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already pinned with its file present, or newly
     * queued. Returns false when there is no map, the URL is empty, or the network is unavailable.
     * A queued download raises the foreground counter once and marks the URL pending.
     */
    public final boolean download(final String s, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isPendingUrl(s)) {
            return true;
        }
        if (this.cacheMap != null && s != null && s.length() > 0) {
            // A pinned item whose file has disappeared falls through and is downloaded again. With
            // overwrite set, this check is skipped.
            if (!overwrite && this.cacheMap.isCached(s)) {
                final String path = this.cacheMap.getPath(s);
                if (new File(path).exists()) {
                    this.cacheMap.setState(s, CacheItem.State.READY);
                    this.broadcastAlreadyInCache(s, path);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The service enters the foreground before the work is queued, once per queued
                // download, which matches one countdown per finished, cancelled or failed result.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.cacheMap.setState(s, CacheItem.State.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new file name is stored before getPath is read below, so TO_PATH points at
                // the new file under the map's directory.
                final String fileName = this.cacheMap.createFileName(s);
                this.cacheMap.setFileName(s, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", this.cacheMap.getPath(s));
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache name, so the receivers can route its
                // result even after a key switch.
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.sollania.laguupinipinmp3cover.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                // HTML responses are listed as unacceptable, alongside the audio Accept header set
                // above.
                intent.putStringArrayListExtra("com.sollania.laguupinipinmp3cover.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                // The URL is added after the downloader has started. A DOWNLOADING broadcast for
                // it would add it too, which is harmless in a set.
                this.addPendingUrl(s);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty item when no map is active.
     */
    public final CacheItem getCacheItem(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(s);
        }
        return CacheItem.empty();
    }

    /**
     * Cancellation is requested only for items that are QUEUED or DOWNLOADING. The state and the
     * counter change only when the downloader reports back to the receiver.
     */
    public final void cancelDownload(final String s) {
        if (this.cacheMap != null && s != null && s.length() > 0) {
            final CacheItem.State state = this.cacheMap.getState(s);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.sollania.laguupinipinmp3cover.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", s);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable, or the
     * item is not pinned. Otherwise it returns true before the background delete finishes. A file
     * that is already gone is simply unpinned and reset to READY.
     */
    public final boolean deleteItem(final String s) {
        if (this.cacheMap == null || s == null || s.length() <= 0 || !NetworkUtils.isAvailable() || !this.cacheMap.isCached(s)) {
            return false;
        }
        final String path = this.cacheMap.getPath(s);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Captures the map now, so the callback updates the map the item belonged to even
                // if cacheMap is swapped before the delete finishes.
                final AudioCacheMap map = this.cacheMap;
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    public final void onResult(final boolean success) {
                        if (success) {
                            map.setCached(s, false);
                            map.setState(s, CacheItem.State.READY);
                            AudioCacheService.this.broadcastDeleted(s, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(s, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
                        }
                    }
                }).execute(new String[] { path });
            }
            else {
                this.cacheMap.setCached(s, false);
                this.cacheMap.setState(s, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * These read-only queries answer false or an empty string when no map is active.
     */
    public final boolean containsItem(final String s) {
        return this.cacheMap != null && this.cacheMap.contains(s);
    }

    public final boolean isCached(final String s) {
        return this.cacheMap != null && this.cacheMap.isCached(s);
    }

    public final String getItemPath(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(s);
        }
        return "";
    }

    public final String getItemFileName(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(s);
        }
        return "";
    }

    /**
     * The setters do nothing when no map is active, and their state changes reach the status
     * listener like any other.
     */
    public final void setItemPriority(final String key, final int n) {
        if (this.cacheMap != null) {
            this.cacheMap.setPriority(key, n);
        }
    }

    public final void setItemState(final String key, final CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    public final void setItemStateWithPriority(final String key, final int n, final CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setPriorityAndState(key, n, state);
        }
    }

    /**
     * Pinning sets the same cached flag that download() checks to skip re-downloading a file that
     * is present.
     */
    public final void setItemPinned(final String key, final boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, pinned);
        }
    }

    public final String getDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Switching to the current key does nothing. When no key is set yet, the map in use is merged
     * into s. Otherwise the old map is registered and saved under its key, and s is selected
     * without merging.
     */
    public final void switchCacheKey(final String s) {
        if (s.length() > 0) {
            if (this.cacheMap != null) {
                if (s.equals(this.currentKey)) {
                    return;
                }
                if (this.currentKey == null || this.currentKey.length() <= 0) {
                    this.selectCache(s, true);
                    return;
                }
                registerCache(this.currentKey, this.cacheMap);
                this.saveCache(this.currentKey);
            }
            this.selectCache(s, false);
        }
    }

    /**
     * Asks the loader to load the cache file key in merge mode. The later LOADED result goes
     * through mergeAndRemove, which folds it into the active map. Names flagged as not found and
     * the current key are skipped.
     */
    public final void mergeCachedFile(final String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound) {
                if (!key.equals(this.currentKey)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FILENAME", key);
                    intent.putExtra("com.sollania.laguupinipinmp3cover.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }
        }
    }

}
