/*
 * Drives the audio cache the way the players do: each test binds AudioCacheService in-process,
 * sends it intents or direct calls, and runs every service those calls start on the test thread. A
 * local HTTP server plays the track host. All local broadcasts the cache and FileDownloader send
 * are recorded in order as short names, so most tests assert on that sequence plus the cache
 * item's state and its file on disk. The FileDownloader tests at the end call it directly, without
 * the cache.
 */
package com.sollania.laguupinipinmp3cover;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache through AudioCacheService as the players reach it, and FileDownloader
 * on its own, with the tracks served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra here; the receiver strips it to shorten the names it
     * records.
     */
    private static final String P = "com.sollania.laguupinipinmp3cover.";
    private static final String DOWNLOAD = "com.sollania.laguupinipinmp3cover.AudioCache.action.DOWNLOAD";
    private static final String FROM_URI = "com.sollania.laguupinipinmp3cover.extra.FROM_URI";
    private static final String TO_PATH = "com.sollania.laguupinipinmp3cover.extra.TO_PATH";
    /**
     * The track URL most tests use; tests that want it fetched serve it from a LocalHttpServer,
     * and a test that serves nothing gets a failing download.
     */
    private static final String U = LocalHttpServer.url("/upin1.mp3");
    // A bit over the 2 MB at which FileDownloader reports progress.
    private static final byte[] BODY = new byte[(2 << 20) + 1000];

    /**
     * Recorded broadcast names in the order the receiver heard them, such as
     * "AudioCache.DOWNLOADED".
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    /**
     * The most recent broadcast, kept so a test can read its extras, such as the error message.
     */
    private Intent last;
    /**
     * The download notification as it stood when the most recent PROGRESS broadcast arrived.
     */
    private Notification shown;
    private ServiceController<AudioCacheService> ctl;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For ".../AudioCache.broadcast.DOWNLOADED" the prefix cut leaves
            // "AudioCache.broadcast.DOWNLOADED" and the replace leaves "AudioCache.DOWNLOADED".
            got.add(intent.getAction().substring(P.length()).replace(".broadcast", ""));
            last = intent;
            if (intent.getAction().endsWith("PROGRESS")) {
                // Read here rather than after the test, since a later step may update or clear the
                // notification.
                shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() {
        // Clears every cache key these tests use with the same null registration that
        // savedThenSwitched uses to mimic a restart, so no test sees a cache that an earlier test
        // left.
        for (String key : new String[] {"a", "b", "old"}) {
            AudioCacheService.registerCache(key, null);
        }
        // Every AsyncTask then runs its background work at once on the calling thread; its result
        // still waits on the main looper until idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created first, so its receivers have answered before this test's receiver hears a broadcast.
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter();
        // Each name gets the prefix below, e.g. "AudioCache.broadcast.SAVED" becomes the full
        // SAVED action.
        for (String action : ("AudioCache.broadcast.DOWNLOADING AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED AudioCache.broadcast.LOADED "
                + "FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR").split(" ")) {
            filter.addAction(P + action);
        }
        // A filter matches only if it lists every category the intent names, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ctl.destroy();
    }

    private void idle() {
        // Runs everything posted to the main looper: queued local broadcasts and AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service that the app has started, as Android would, until none is left. */
    private void run() throws Exception {
        idle();
        // Idles after each service, so the broadcasts one service sends are delivered before the
        // next started intent is taken.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // Builds the named service with its intent and calls onHandleIntent synchronously;
            // getDeclaredMethod finds only a method that the class itself declares.
            c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(c, i).create().get(), i);
        }
    }

    /** The service as a player binds it and switches it to its cache. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bound(String key) throws Exception {
        // The binder hands back the very service instance the controller created, so calls on it
        // and the controller's lifecycle act on one object.
        AudioCacheService s = ((LocalBinder<AudioCacheService>) ctl.get().onBind(new Intent())).getService();
        s.switchCacheKey(key);
        // Runs the work the switch starts, then clears the record so a test sees only its own
        // broadcasts.
        run();
        got.clear();
        return s;
    }

    private void start(AudioCacheService s, Intent intent) {
        // Start id 1 stands in for what Android passes after startService.
        s.onStartCommand(intent, 0, 1);
    }

    private AudioCacheService downloaded() throws Exception {
        AudioCacheService s = bound("a");
        start(s, new Intent(DOWNLOAD).putExtra(FROM_URI, U));
        run();
        return s;
    }

    /** A service on cache "a" while U, pinned, is only in the file of cache key, as after a restart. */
    private AudioCacheService savedThenSwitched(String key) throws Exception {
        AudioCacheService s = bound(key);
        // The pin is what puts U into this key's cache; switching away then writes that cache to
        // the key's file.
        s.setItemPinned(U, true);
        s.switchCacheKey("a");
        run();
        AudioCacheService.registerCache(key, null);
        return s;
    }

    @Test
    public void downloadLandsInCacheWithProgressAndIsSaved() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", BODY)) {
            AudioCacheService s = downloaded();
            // BODY is 2,098,152 bytes, so exactly one progress report fits: at 2,097,152 the next
            // one would be due at 4,194,304, past the end.
            assertEquals(asList("FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED", "AudioCache.SAVED"), got);
            assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(2 << 20, shown.extras.getInt(Notification.EXTRA_PROGRESS));
            File file = new File(s.getItemPath(U));
            // The item's file lies directly in the service's directory, not in a subfolder.
            assertEquals(s.getDirectory(), file.getParent());
            assertEquals(BODY.length, file.length());
            assertTrue(s.isCached(U));
            assertEquals(CacheItem.State.DOWNLOADED, s.getCacheItem(U).state);
            // The cache of key "a" was written to a file of that name in the app's files folder.
            assertTrue(app.getFileStreamPath("a").exists());
        }
    }

    @Test
    public void cachedItemIsAlreadyInCacheUntilDroppedPastCapacity() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", BODY)) {
            AudioCacheService s = downloaded();
            got.clear();
            start(s, new Intent(DOWNLOAD).putExtra(FROM_URI, U));
            // The second DOWNLOAD of a cached item starts no downloader and leaves the foreground
            // state stopped.
            assertNull(shadowOf(app).peekNextStartedService());
            assertTrue(shadowOf(s).isForegroundStopped());
            File file = new File(s.getItemPath(U));
            // U has priority 0, every other item 1.
            for (int i = 0; i < AudioCacheService.DEFAULT_CAPACITY; i++) {
                // Adding DEFAULT_CAPACITY more items leaves one item too many, and U, with the
                // lowest priority, is the one dropped, file and all.
                s.setItemPriority(U + i, 1);
            }
            idle();
            assertEquals(asList("AudioCache.ALREADY_IN_CACHE", "AudioCache.DELETED"), got);
            assertFalse(s.containsItem(U));
            assertFalse(file.exists());
        }
    }

    @Test
    public void htmlIsRefusedAndNoNetworkQueuesNothing() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/page", "text/html", "<html/>".getBytes())) {
            AudioCacheService s = bound("a");
            String page = LocalHttpServer.url("/page");
            start(s, new Intent(DOWNLOAD).putExtra(FROM_URI, page));
            run();
            assertTrue(got.contains("AudioCache.ERROR"));
            // The text/html answer ends in ERROR for that URL and leaves no file at its path.
            assertEquals(CacheItem.State.ERROR, s.getCacheItem(page).state);
            assertFalse(new File(s.getItemPath(page)).exists());
            // With no active network, download() returns false and queues no downloader.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(s.download(U, false, false, null));
            assertNull(shadowOf(app).peekNextStartedService());
            assertTrue(shadowOf(s).isForegroundStopped());
        }
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        // 16 MB, so the download cannot finish before the cancel reaches it.
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", new byte[16 << 20])) {
            AudioCacheService s = bound("a");
            s.download(U, false, false, null);
            Intent intent = shadowOf(app).getNextStartedService();
            // The downloader is built and run by hand so its onHandleIntent can sit on a worker
            // thread while the test cancels it.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
            try (Socket hold = new Socket()) {
                // The server answers on one thread: while it sends this unread answer, the download waits.
                hold.setReceiveBufferSize(1024);
                // Reads one byte and then stops, so with its small buffer the server blocks
                // writing to this socket and the worker's request waits behind it.
                hold.connect(new InetSocketAddress("localhost", LocalHttpServer.PORT));
                hold.getOutputStream().write("GET /upin1.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
                hold.getInputStream().read();
                worker.start();
                // Waits until the downloader has a progress listener, i.e. its transfer has begun
                // and a cancel can reach it.
                while (downloader.progressListener == null) {
                    Thread.sleep(1);
                }
                s.cancelDownload(U);
                // Delivers the cancel intent that cancelDownload started; leaving the try closes
                // the held socket, so the server goes on and the worker can end.
                downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            }
            worker.join();
            idle();
            assertEquals(CacheItem.State.CANCELLED, s.getCacheItem(U).state);
            assertFalse(new File(s.getItemPath(U)).exists());
            // The cancel landed before the first 2 MB report, so no progress was broadcast.
            assertFalse(got.contains("FileDownloader.PROGRESS"));
        }
    }

    @Test
    public void deleteItemRemovesFileOrReportsWhyNot() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", BODY)) {
            AudioCacheService s = downloaded();
            File file = new File(s.getItemPath(U));
            got.clear();
            // The DELETE action, unlike deleteItem below, is sent as an intent, as a player's
            // notification would.
            start(s, new Intent("com.sollania.laguupinipinmp3cover.AudioCache.action.DELETE").putExtra(FROM_URI, U));
            idle();
            assertFalse(file.exists());
            assertFalse(s.isCached(U));
            // A non-empty folder at its path can't be deleted.
            s.setItemPinned(U, true);
            assertTrue(file.mkdirs() && new File(file, "x").createNewFile());
            s.deleteItem(U);
            idle();
            // The first DELETED comes from the DELETE action; the failed deleteItem only adds
            // ERROR.
            assertEquals(asList("AudioCache.DELETED", "AudioCache.ERROR"), got);
            assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), last.getStringExtra(P + "extra.ERROR_MESSAGE"));
            // A failed delete leaves the item cached.
            assertTrue(s.isCached(U));
        }
    }

    @Test
    public void switchCacheKeySavesOldCacheAndLoadsNewFromItsFile() throws Exception {
        AudioCacheService s = savedThenSwitched("b");
        // Switching away from "b" wrote its cache to a file.
        assertTrue(app.getFileStreamPath("b").exists());
        assertFalse(s.isCached(U));
        s.switchCacheKey("b");
        run();
        assertTrue(s.isCached(U));
        assertTrue(got.contains("AudioCache.LOADED"));
        // Switching from "a" to "b" saved "a" too.
        assertTrue(app.getFileStreamPath("a").exists());
    }

    @Test
    public void saveAndLoadCacheActions() throws Exception {
        AudioCacheService s = bound("a");
        s.setItemPinned(U, true);
        // With ONLY_IF_CHANGED the save starts no service here; the plain SAVE_CACHE below does.
        start(s, new Intent("com.sollania.laguupinipinmp3cover.AudioCache.action.SAVE_CACHE").putExtra("com.sollania.laguupinipinmp3cover.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        start(s, new Intent("com.sollania.laguupinipinmp3cover.AudioCache.action.SAVE_CACHE"));
        run();
        s.setItemPinned(U, false);
        start(s, new Intent("com.sollania.laguupinipinmp3cover.AudioCache.action.LOAD_CACHE"));
        run();
        // The cached item of the file outweighs the same item uncached in memory.
        assertTrue(s.isCached(U));
        assertEquals(asList("AudioCache.SAVED", "AudioCache.LOADED"), got);
    }

    @Test
    public void downloadFinishingAfterSwitchIsWrittenIntoItsOwnCache() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", BODY)) {
            AudioCacheService s = bound("a");
            // Queued while "a" is current; the switch below runs before the download does.
            s.download(U, false, false, null);
            s.switchCacheKey("b");
            run();
            assertFalse(s.isCached(U));
            assertTrue(got.contains("AudioCache.DOWNLOADED"));
            // Drops the in-memory cache of "a", so switching back must read what the finished
            // download wrote into its file.
            AudioCacheService.registerCache("a", null);
            s.switchCacheKey("a");
            run();
            assertTrue(s.isCached(U));
        }
    }

    @Test
    public void downloadFailingAfterSwitchIsNoLongerPending() throws Exception {
        // Nothing serves U here, so its download fails.
        AudioCacheService s = bound("a");
        s.download(U, false, false, null);
        s.switchCacheKey("b");
        run();
        assertTrue(got.contains("AudioCache.ERROR"));
        assertTrue(shadowOf(s).isForegroundStopped());
        // The failed item is gone from the map, so the repeat download below is queued again
        // instead of being taken for one still pending.
        assertFalse(s.containsItem(U));
        s.download(U, false, false, null);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mergeCachedFileMergesSavedCacheAndDeletesItsFile() throws Exception {
        AudioCacheService s = savedThenSwitched("old");
        s.mergeCachedFile("old");
        run();
        assertTrue(s.isCached(U));
        // The merged file is deleted once its items are taken over.
        assertFalse(app.getFileStreamPath("old").exists());
        // Marked not found, so it is not asked for again.
        s.mergeCachedFile("old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private static Intent fetch(String url, File to) {
        // Carries no action; a null target still puts a TO_PATH extra, as a null string.
        return new Intent().putExtra(FROM_URI, url).putExtra(TO_PATH, to == null ? null : to.getPath());
    }

    @Test
    public void fileDownloaderKeepsExistingFileUnlessOverwriteAndNeedsUrlAndPath() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/t.mp3", "audio/mpeg", new byte[3])) {
            File file = new File(app.getCacheDir(), "t.mp3");
            Files.write(file.toPath(), new byte[1]);
            String url = LocalHttpServer.url("/t.mp3");
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            // OVERWRITE false keeps the existing one-byte file.
            downloader.onHandleIntent(fetch(url, file).putExtra("com.sollania.laguupinipinmp3cover.extra.OVERWRITE", false));
            assertEquals(1, file.length());
            // Without the OVERWRITE extra the three served bytes replace it.
            downloader.onHandleIntent(fetch(url, file));
            assertEquals(3, file.length());
            // A folder as the target takes the URL's file name.
            assertTrue(file.delete());
            downloader.onHandleIntent(fetch(url, app.getCacheDir()));
            assertEquals(3, file.length());
            downloader.onHandleIntent(fetch(null, file));
            downloader.onHandleIntent(fetch(url, null));
            idle();
            // Three downloads, then one ERROR each for the missing URL and the missing path.
            assertEquals(asList("FileDownloader.DOWNLOADED", "FileDownloader.DOWNLOADED", "FileDownloader.DOWNLOADED", "FileDownloader.ERROR", "FileDownloader.ERROR"), got);
            assertEquals(app.getString(R.string.error_invalid_parameters), last.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
    }

    private static Intent cancel(String url, long timestamp) {
        // The timestamp tells the cancel which start of a download it is aimed at.
        return new Intent("com.sollania.laguupinipinmp3cover.FileDownloader.action.CANCEL").putExtra(FROM_URI, url).putExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", timestamp);
    }

    @Test
    public void fileDownloaderCancelStopsOnlyTheCurrentUrl() throws Exception {
        File file = new File(app.getCacheDir(), "t.mp3");
        assertTrue(file.createNewFile());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A kept file ends at once and leaves the downloader on U, started at 5.
        downloader.onHandleIntent(fetch(U, file).putExtra("com.sollania.laguupinipinmp3cover.extra.OVERWRITE", false).putExtra("com.sollania.laguupinipinmp3cover.extra.TIMESTAMP", 5L));
        idle();
        got.clear();
        // A different URL, an empty URL and an older timestamp (4 before the start at 5) each
        // leave the download running and send nothing.
        downloader.onStartCommand(cancel(U + "x", 0), 0, 2);
        downloader.onStartCommand(cancel("", 0), 0, 3);
        downloader.onStartCommand(cancel(U, 4), 0, 4);
        idle();
        assertEquals(asList(), got);
        // Timestamp 6 is later than the start at 5, so this cancel takes effect.
        downloader.onStartCommand(cancel(U, 6), 0, 5);
        // A fresh downloader still answers a cancel with a null URL by broadcasting CANCELLED.
        Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(cancel(null, 0), 0, 1);
        idle();
        assertEquals(asList("FileDownloader.CANCELLED", "FileDownloader.CANCELLED"), got);
    }
}
