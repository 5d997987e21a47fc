/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request moves a PlaylistStatus through setStatus, which keeps it in a field and also writes
 * its name to private SharedPreferences, so the static is...Expanding checks can read it from
 * other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A loaded or expanded playlist becomes the static currentPlaylist and is handed to
 * AudioService. A CANCEL intent is acted on in onStartCommand on the main thread by flagging the
 * store and builder of the request in progress.
 */
package com.sollania.laguupinipinmp3cover;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s in a background thread.
 *
 * Results are reported to other components through local broadcasts
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR).
 * A CANCEL action halts any active load or build.
 */
public class Audioplayer_1595820850_23956b7e20_PlaylistManager extends IntentService {

    /**
     * These action strings are matched in onHandleIntent and onStartCommand; only LOAD has a
     * factory method in this class.
     */
    private static final String ACTION_LOAD   = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME                    = "com.example.laguupinipinmp3cover.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID                 = "com.example.laguupinipinmp3cover.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of these holds the id of a string array resource, read with a default of 0 in the
     * EXPAND branch and passed to PlaylistBuilder.expand.
     */
    private static final String EXTRA_FILES_RES_ID                = "com.example.laguupinipinmp3cover.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "com.example.laguupinipinmp3cover.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.example.laguupinipinmp3cover.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.example.laguupinipinmp3cover.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the FILENAME extra is not an empty string; the expanded playlist is then
     * saved right after the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.example.laguupinipinmp3cover.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts so receivers can
     * tell, for example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS                      = "com.example.laguupinipinmp3cover.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED         = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED     = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED       = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED          = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                   = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager";

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so newLoadIntent loads any
     * existing file whatever its age; the one-day default applies only when a LOAD intent lacks
     * the max-age extra.
     */
    private static final long NO_MAX_AGE      = 0L;
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistStore  playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never cleared in this class, so once a CANCEL arrives every
     * later request handled by this instance sees it.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read it, and
     * onDestroy checks it so an active save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1595820850_23956b7e20_PlaylistManager() {
        super("Audioplayer_1595820850_23956b7e20_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is NO_MAX_AGE, so the file is loaded regardless of when
     * it was saved.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1595820850_23956b7e20_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);

        return intent;
    }

    /**
     * Declared after newLoadIntent uses it, which Java allows because the use is inside a method
     * body.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.laguupinipinmp3cover.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Returns the loaded playlist or null, leaving the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or FRESH on success.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load the playlist from a file.
        Playlist playlist = null;
        // A new store per load is kept in the field so a CANCEL arriving during open or load
        // reaches this exact store.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {

                final long currentTimeMillis = System.currentTimeMillis();

                // open reads the file header, including savedAtMillis; a missing file surfaces
                // as FileNotFoundException and sets NOT_FOUND rather than ERROR_LOADING.
                playlistStore.open(this, filename);

                // If the store was cancelled or reports failure without throwing, no status is set
                // here, so it stays LOADING and null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // Example: saved at 10:00, now 10:30 with a one-day max age gives fileAge
                    // 1,800,000 ms, which is fresh; a save time later than now gives a negative
                    // age and counts as not fresh.
                    final long fileAge = currentTimeMillis - playlistStore.savedAtMillis;
                    final boolean isFreshEnough = (fileAge >= 0L) && (fileAge <= maxAge);

                    // With maxAge 0 this branch is never taken, so the file is loaded whatever its
                    // age.
                    if ((maxAge > 0L) && !isFreshEnough) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH and AudioService is told before onHandleIntent
                        // checks for cancellation, which may then overwrite the status with
                        // CANCELLED_LOADING.
                        playlist = playlistStore.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component, even without a
     * running service, sees the last state written; an absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Returns PREFS_NAME followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.example.laguupinipinmp3cover.Audioplayer_1595820850_23956b7e20.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new store holding it; a null playlist, such as a SAVE before
     * anything was loaded, or a null or empty filename goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {

                try {

                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Tell other components that the playlist has been saved under this filename.
                    broadcastPlaylistSaved(filename);

                    // Returning here skips the ERROR_SAVING report below, which every other path
                    // reaches, including an IOException from save.
                    return;

                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The ERROR broadcast carries the filename but no playlist id.
        broadcastError(filename, null);
    }

    /**
     * Report to other components that the playlist has been saved to a file.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the filename as an extra.
        resultIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Persist the PlaylistStatus so it can be re-read by other components.
     *
     * @param status to save
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for the STATUS extra right after
        // setStatus.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, PlaylistStatus status) {

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Broadcast the error condition and status name to other components.
     */
    private void broadcastError(final String filename, final String playlistID) {

        // Callers set the status before calling this, since the broadcast reports whatever status
        // holds at this moment.
        final Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include a String representation of the status as an extra.
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)   resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Returns the Playlist maintained by PlaylistManager, if one has been loaded.
     *
     * @return Playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks, like the other two below, read SharedPreferences, so they reflect the worker's
     * progress even though they are called from outside the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before any intent is handled, because every broadcast path in
        // onHandleIntent and the helpers uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Cancel any loading or building
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isParsing())) {
            // Switching the store's mode is how a running load or parse is asked to stop; a save
            // in progress is left alone by the status check.
            playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCEL;
        }

        // Cancels an expansion that is still running when the service is destroyed, for example
        // after stopSelf from a CANCEL.
        if ((playlistBuilder  != null)&& (playlistBuilder.isExpanding() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true even
                // for a request rejected for lacking a filename.
                setStatus(PlaylistStatus.LOADING);

                // Get the playlist filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get the maximum age from the intent, or use the default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                Playlist playlist = null;

                // Confirm a filename was sent along
                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist from a file.
                    playlist = loadPlaylist(filename, maxAge);

                    // The load counts as cancelled if the service flag is set or if the store or
                    // builder reports cancellation; a builder left from an earlier EXPAND also
                    // counts.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {

                        if (playlist == null) {
                            // No playlist could be loaded.
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status name tells receivers why nothing loaded, for example
                            // STALE when the file is older than maxAge or NOT_FOUND when it is
                            // missing.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(resultIntent);

                        } else {

                            if (playlist != null) {
                                final Intent resultIntent = new Intent();

                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;

                                // Include the filename & id as an extra.
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                // Broadcast the loading of the playlist.
                                localBroadcastManager.sendBroadcast(resultIntent);
                            }
                        }

                    } else {
                        // The load was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from the current playlist; if none has been loaded or set,
                // the request ends with ERROR_EXPANDING and no ids.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    Playlist playlist;
                    final String playlistID = basePlaylist.id;

                    String fileName;

                    final int tracksResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing FILENAME extra passes this test, and savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the request without building
                    // anything.
                    if (cancelled) {
                        // Cancel has been called before we had a chance to start expanding.

                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else {
                        playlist = null;

                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder per request is kept in the field so onStartCommand and
                            // onDestroy can cancel it during expand or build.
                            playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (playlistBuilder != null) {

                                // The four arrays are read from the ids sent in the intent and
                                // passed together to expand.
                                final String[] tracks = resources.getStringArray(tracksResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = playlistBuilder;

                                // Carry the base playlist's properties over to the expanded one.
                                builder.currentIndex = basePlaylist.currentIndex;
                                builder.shuffleMode = basePlaylist.shuffleMode;
                                builder.repeatMode = basePlaylist.repeatMode;
                                builder.position = basePlaylist.position;

                                // The playback fields copied above travel into the expanded
                                // playlist through the builder.
                                playlist = builder.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check for cancellation.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // A builder cancelled during expand or build wins over any playlist it
                        // produced, so nothing is published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService is told and before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service follows the expanded playlist, the one that currentPlaylist
                        // becomes and a SAVE writes, so where playback stands is saved with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with a load, currentPlaylist changes before the broadcast so
                            // receivers read the expanded playlist.
                            currentPlaylist = playlist;

                            // Include the id as an extra.
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the expanded playlist.
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers get the
                        // expansion first and the SAVED or ERROR broadcast next.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }

                    } else if (!cancelled) {
                        // When cancelled was already set, the CANCELLED_EXPANDING error has been
                        // sent above, so nothing more is reported here.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the filename is checked; savePlaylist then sets it
                // again or moves to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get the filename and save out the playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, so a SAVE after an EXPAND writes the
                // expanded playlist.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so cancellation has to act here to reach the request in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel flag & halt any active load or build.

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any store or builder
                // still running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued, so a CANCEL later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
