/*
 * Background service that handles one download per queued intent and reports by local broadcast:
 * DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the extras, and downloadFile resolves the target and runs
 * DownloadHelper.download while holding a Wi-Fi lock. A ProgressListener turns helper callbacks
 * into progress broadcasts. Cancel requests arrive in onStartCommand on the main thread while the
 * worker thread downloads, so the cancel flags and the current URL and timestamp are volatile.
 * Each broadcast carries the extras of the request that caused it, when there is one, so receivers
 * can match it to their own request.
 */
package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener for the download in progress; it is replaced for each download and flagged by both
     * cancel paths.
     */
    ProgressListener progressListener;
    /**
     * URL and timestamp of the latest request taken by onHandleIntent; onStartCommand matches
     * CANCEL extras against them.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    /**
     * Once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is off, or when the download
     * succeeds. Returns null for a null URL or path, or after an IOException, which is reported as
     * an ERROR broadcast. Other exceptions propagate to the caller.
     */
    private File downloadFile(String url, String filePath, String acceptHeader, Collection<String> badMimeTypes, boolean alwaysDownload, Intent originalIntent) {
        File file = null;
        if (url != null && filePath != null) {
            file = new File(filePath);
            // A directory target gets a file name guessed from the URL, and an
            // IllegalArgumentException is thrown if none can be found.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // If we don't want to always download, then if a file exists, we return.
            if (!alwaysDownload && file.exists()) {
                return file;
            }

            // The full Wi-Fi lock keeps the radio up during the transfer. Reference counting is
            // off, so the single release in finally frees it on success and on failure alike.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }
                String toPath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", url);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(intent);

                // Stored in the field before the download starts, so a cancel arriving meanwhile
                // can flag it.
                progressListener = new ProgressListener(url, new Intent(originalIntent));

                // Blocks on this worker thread until the transfer ends; the listener's onProgress
                // hands its cancelled flag back to the helper.
                DownloadHelper.download(url, file, acceptHeader, badMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(url, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String url, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", fromUri);
        intent.putExtra("com.sollania.laguupinipinmp3cover.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before teardown so a download still running on the worker thread sees
        // the cancellation through its listener.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a CANCEL; queued here too, it is no download to run.
        if ("com.sollania.laguupinipinmp3cover.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Published here so onStartCommand can match a CANCEL against the request now running.
        currentUrl = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.ACCEPT_HEADER");
        ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.sollania.laguupinipinmp3cover.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so without it an existing file is fetched again.
        boolean alwaysDownload = intent.getBooleanExtra("com.sollania.laguupinipinmp3cover.extra.OVERWRITE", true);

        // A missing URL or path ends the request with an ERROR and no download.
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(currentUrl, toPath, acceptHeader, badMimeTypes, alwaysDownload, intent);

        // Cancellation wins over a result: a download flagged during the transfer reports
        // CANCELLED even if a file came back. A null file without cancellation sends nothing here,
        // because downloadFile has already broadcast the ERROR.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
        } else if (toFile != null) {
            String fromUrl = currentUrl;
            toPath = toFile.getAbsolutePath();
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.DOWNLOADED");
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                doneIntent.putExtras(intent.getExtras());
            }
            doneIntent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", fromUrl);
            doneIntent.putExtra("com.sollania.laguupinipinmp3cover.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(doneIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.sollania.laguupinipinmp3cover.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI");

                long intentTimestamp = intent.getLongExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", 0L);
                // A missing timestamp on either side (0) counts as later; otherwise the cancel
                // must not be older than the running request. For example, against a current
                // timestamp of 900, a cancel at 1000 matches and one at 800 does not.
                boolean isTimestampLater = intentTimestamp == 0L || timestamp == 0L || intentTimestamp >= timestamp;

                // && binds tighter than ||. A null URL cancels whatever is running, while a
                // non-empty URL must equal the current one and pass the timestamp check. An empty
                // URL never matches.
                if (url == null || url.length() > 0 && url.equals(currentUrl) && isTimestampLater) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback for DownloadHelper; its own volatile flag is set from the main thread
     * and read on the worker thread.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {
        volatile boolean cancelled;
        private Intent originalIntent;
        private String fromUrl;
        private long totalBytes;

        ProgressListener(String fromUrl, Intent originalIntent) {
            this.fromUrl = fromUrl;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressIntervalBytes() {
            // The interval is 5% of the total but at least 2 MiB. For a 100 MiB total it is 5 MiB;
            // for 10 MiB it is 0.5 MiB, raised to 2 MiB. Before setTotalBytes the total is 0, so
            // the interval is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No broadcast is sent once cancelled; the flag is returned to the caller either way,
            // and it is true after any cancel.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.sollania.laguupinipinmp3cover.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.FROM_URI", fromUrl);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.sollania.laguupinipinmp3cover.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used for both the interval and the TOTAL_BYTES extra of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
