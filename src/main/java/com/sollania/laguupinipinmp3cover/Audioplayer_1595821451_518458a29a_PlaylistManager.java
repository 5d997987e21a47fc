/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD opens a saved store and checks its age, EXPAND rebuilds the held playlist from four
 * string-array resources, and SAVE writes the held playlist to a file. Each status change goes
 * through setStatus, which keeps it in a field and also commits it to shared preferences so that
 * the static is* queries can read it from other components. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the store and builder that a running job is
 * using.
 */
package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595821451_518458a29a_PlaylistManager
        extends IntentService
{
    /**
     * Returned by getActionPrefix; every ACTION_ constant below starts with this string, while the
     * EXTRA_ keys do not.
     */
    private static final String ACTION_PREFIX = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the persisted status under STAT_STATUS.
     */
    private static final String STATS_STORE_NAME = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager";
    private static final String ACTION_LOAD = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Zero disables the age check in loadPlaylist, so loads built by createLoadIntent accept a
     * save of any age.
     */
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 0L;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STAT_STATUS = "STATUS";
    private static final String ACTION_PLAYLIST_LOADED = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.sollania.laguupinipinmp3cover.Audioplayer_1595821451_518458a29a.PlaylistManager.broadcast.ERROR";
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; broadcastLoaded and
     * broadcastExpanded set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND in this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The builder or store in use is kept in a field so that onStartCommand and onDestroy, on the
     * main thread, can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore playlistStore;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audioplayer_1595821451_518458a29a_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are missing; the stored string must be
     * an exact constant name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATS_STORE_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STAT_STATUS))
        {
            return PlaylistStatus.valueOf(sharedPreferences.getString(STAT_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING also counts as loading here, and isSaving counts it as saving, because an
        // expansion can end in a save.
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audioplayer_1595821451_518458a29a_PlaylistManager()
    {
        super("Audioplayer_1595821451_518458a29a_PlaylistManager");
    }

    /**
     * The field is written first, then the value is committed to preferences, so other components
     * see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STAT_STATUS, status);
    }

    /**
     * Sets a maximum age of 0, so the one-day default in onHandleIntent applies only to LOAD
     * intents that carry no age extra at all.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1595821451_518458a29a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
        return intent;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                // Success returns early, so the error status below is reached only on bad input or
                // a failed save.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the store is cancelled, empty, stale, missing or unreadable; the caller
     * tells these apart by the status, which stays LOADING in the cancelled and empty cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try {
            // The clock is read before opening, so time spent opening does not count toward the
            // age.
            long nowMillisecs = System.currentTimeMillis();
            this.playlistStore.open(this, filename);
            if (!this.playlistStore.isCancelled() && !this.playlistStore.isEmpty()) {
                // For example, saved at 1,000 and now 86,402,000 gives an age of 86,401,000, which
                // exceeds a one-day maximum of 86,400,000, so the result is STALE; a save stamped
                // in the future is stale as well.
                long ageMillisecs = nowMillisecs - this.playlistStore.savedAtMillis;
                // a maximum age of zero or less accepts a save of any age
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistStore.load(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this manager, so no intent can be handled before onCreate
        // has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is not flagged while the status is SAVING, so a save in progress is left to
        // finish; the builder is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isExpanding() || this.expander.isBuilding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the service's single worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or absent filename fails at once, before any store is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and takes priority, so even a
                    // playlist that loaded is then neither broadcast nor published.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with the status still
                        // LOADING when the store was empty.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a concurrent setLoadedPlaylist cannot swap
                // the playlist partway through the expansion.
                Playlist loadedPlaylist = this.loadedPlaylist;
                if (loadedPlaylist != null) {
                    // The old id is kept so that error broadcasts can name the playlist that
                    // failed to expand.
                    String oldPlaylistId = loadedPlaylist.id;
                    // All four ids default to 0, which is never a valid resource, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING after a successful expansion.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = this.expander;
                                // Copies the current index, shuffle, repeat and position so that
                                // playback state survives the rebuild.
                                expander.currentIndex = loadedPlaylist.currentIndex;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.position = loadedPlaylist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during expansion wins over any partial result it
                    // returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // Order: set the status, notify AudioService, then broadcast, which also
                        // replaces the static playlist, and only then save the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports every outcome itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = this.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach the store and builder while onHandleIntent is
        // blocked inside them; stopSelf then leads to onDestroy. The CANCEL intent is still passed
        // to super and later reaches onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistStore != null) {
                playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static playlist is set before sending, so receivers that call getLoadedPlaylist see the
     * new playlist; a null playlist sends nothing.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra is read from the field when the broadcast is sent, so callers must call
     * setStatus first; filename and id are left out when null.
     */
    private void broadcastError(String filename, String oldPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus in another component can see the value as soon as
     * this returns.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(STATS_STORE_NAME, 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(key, value.name());
                sharedPreferencesEditor.commit();
            }
        }
    }
}
