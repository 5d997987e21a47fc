package com.sollania.laguupinipinmp3cover;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio player screen: lists the tracks of the playlist that its PlaylistManager loads from its
 * file, or expands from the string arrays when there is none. A tap plays a track through
 * AudioService; a long press offers the track's info, and its download to or delete from this
 * player's cache. The second player changes only the methods that name the manager, the arrays,
 * the playlist file and the cache key.
 */
public class Audioplayer_1595821451_518458a29a extends AppCompatActivity implements ServiceConnection {
    /**
     * A file of its own, apart from the other player's.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1595821451_518458a29a.playlist";
    String trackLoaderMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * False until info fields are filled for some track; before that, dialog 2 is not built.
     */
    boolean infoReady;
    /**
     * Reads a track's tags off the main thread; dropped once its outcome is back on the main thread.
     */
    Thread tagReader;
    private ListView listView;
    /**
     * Null until the cache service is bound; tracks then play from their URLs.
     */
    private AudioCacheService cacheService;
    /**
     * One instance, registered in onStart and unregistered in onStop.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    /**
     * A null result comes after a message, which TrackLoadListener keeps for the toast.
     */
    static void onTrackLoaded(Audioplayer_1595821451_518458a29a player, AudioItem item, TrackResult trackResult) {
        if (trackResult != null) {
            // AudioService plays the intent's data and records INDEX as the current track.
            Intent intent = new Intent("com.sollania.laguupinipinmp3cover.AudioService.action.PLAY", trackResult.uri, player, AudioService.class);
            intent.putExtra("com.sollania.laguupinipinmp3cover.AudioService.extra.INDEX", trackResult.index);
            player.startService(intent);
        } else {
            Toast.makeText(player, player.trackLoaderMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the dialog 2 built for an earlier track, so showDialog(2) builds it from the new fields.
     */
    static void removeInfoDialog(Audioplayer_1595821451_518458a29a player) {
        player.removeDialog(2);
    }

    static void clearTagReader(Audioplayer_1595821451_518458a29a player) {
        // Done on the main thread when a read's outcome is handled. Non-null means a read is still
        // running.
        player.tagReader = null;
    }

    /**
     * The list is off while tags are read, so a tap can't start a track or a second read.
     */
    static void enableList(Audioplayer_1595821451_518458a29a player) {
        player.listView.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        this.listView = (ListView) findViewById(android.R.id.list);
        // position indexes getPlaylist().items, the same list showTracks built the rows from.
        this.listView.setOnItemClickListener((parent, view, position, id) -> play(position));
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackActions(position);
            return true;
        });
        // Started as well as bound, so a download goes on after this screen is gone.
        startService(new Intent("com.sollania.laguupinipinmp3cover.AudioCache.action.START", null, this, AudioCacheService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Actions carry this player's manager prefix, so the other player's broadcasts don't
        // match.
        IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // The managers' broadcasts carry the DEFAULT category, which a filter must hold to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        // Started only after the receiver is registered, so its LOADED or NOT_LOADED answer is not
        // missed.
        loadPlaylist();
        // Bound again at every start, so the shared cache service is switched back to this
        // player's cache when the user returns from the other player.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // AudioService wrote the track that played, and where it stopped, into the manager's
        // playlist; saved, the next LOAD brings them back.
        savePlaylist();
        // Pairs with the bindService in onStart.
        unbindService(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A host that does not run the cache service hands no binder.
        if (service instanceof LocalBinder) {
            // LocalBinder is generic; the cast assumes it wraps an AudioCacheService.
            this.cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            this.cacheService.switchCacheKey(getCacheKey());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.cacheService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only item, so any selection means stop.
        menu.add(R.string.menu_stop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // STOP releases the player and ends AudioService.
        startService(new Intent("com.sollania.laguupinipinmp3cover.AudioService.action.STOP", null, this, AudioService.class));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress shown while tags are read, and dialog 2 is the track info.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, as reading gives no progress to show.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // A dialog 2 restored after a restart has no info to show.
        if (id == 2 && this.infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(this.infoTitle)
                    .setMessage(getString(R.string.track_info_message, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    void loadPlaylist() {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(Audioplayer_1595821451_518458a29a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    /**
     * Nothing was loaded: the manager gets a new playlist to expand from the string arrays, and
     * saves it, so the next start loads it.
     */
    void expandPlaylist() {
        // Set before EXPAND is sent, so the manager has a playlist to fill.
        Audioplayer_1595821451_518458a29a_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audioplayer_1595821451_518458a29a", getTitle().toString()).build());
        Intent intent = new Intent(Audioplayer_1595821451_518458a29a_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1595821451_518458a29a_PlaylistManager.class);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595821451_518458a29a_files);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595821451_518458a29a_titles);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595821451_518458a29a_descriptions);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595821451_518458a29a_track_types);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void savePlaylist() {
        // Without FILENAME the manager would not know which file to write.
        Intent intent = new Intent(Audioplayer_1595821451_518458a29a_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audioplayer_1595821451_518458a29a_PlaylistManager.class);
        intent.putExtra("com.sollania.laguupinipinmp3cover.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    Playlist getPlaylist() {
        return Audioplayer_1595821451_518458a29a_PlaylistManager.getLoadedPlaylist();
    }

    String getManagerPrefix() {
        return Audioplayer_1595821451_518458a29a_PlaylistManager.getActionPrefix();
    }

    String getCacheKey() {
        return "Audioplayer_1595821451_518458a29a.cache";
    }

    private void showTracks() {
        List<Map<String, String>> rows = new ArrayList<>();
        // Runs only after LOADED or EXPANDED, when the manager holds a playlist.
        for (AudioItem item : getPlaylist().items) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        // The "title" and "description" keys go to text1 and text2 of each row.
        this.listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void play(int position) {
        AudioItem item = getPlaylist().items.get(position);
        // A new loader for each tap. Its outcome reaches onTrackLoaded through TrackLoadListener.
        new TrackLoader(this, this.cacheService).load(item, position, new TrackLoadListener(this, item));
    }

    private void showTrackActions(int position) {
        AudioItem item = getPlaylist().items.get(position);
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, (dialog, which) -> onTrackAction(item, which))
                .show();
    }

    /**
     * The cache actions wait for the cache service to be bound.
     */
    private void onTrackAction(AudioItem item, int which) {
        if (which == 0) {
            showTrackInfo(item);
        } else if (which == 1 && this.cacheService != null) {
            // The track's file or URL is its cache key.
            this.cacheService.download(item.file, false, false, null);
        } else if (which == 2 && this.cacheService != null) {
            this.cacheService.deleteItem(item.file);
        }
    }

    /**
     * Only mp3 tracks carry tags; a stream has none to read.
     */
    private void showTrackInfo(AudioItem item) {
        if (!"mp3".equals(item.trackType)) {
            new UntaggedTrackInfo(this, item).run();
            return;
        }
        this.listView.setEnabled(false);
        // The progress dialog stays until the outcome closes it.
        showDialog(3);
        this.tagReader = new Thread(() -> readTags(item));
        this.tagReader.start();
    }

    /**
     * Runs on tagReader's thread and hands the outcome to the main thread, where the dialogs are.
     */
    private void readTags(AudioItem item) {
        Runnable outcome;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form, with empty headers, also reads from URLs.
            retriever.setDataSource(item.file, new HashMap<String, String>());
            TrackInfo trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            retriever.release();
            // Built here but run on the main thread, because it touches views and dialogs.
            outcome = () -> new TrackInfoCallback(this, item).onTrackInfo(trackInfo);
        } catch (IOException | RuntimeException e) {
            // TrackInfoFailure only closes dialog 3 and toasts, so the reader and the list are settled
            // here.
            outcome = () -> {
                clearTagReader(this);
                enableList(this);
                new TrackInfoFailure(this).run();
            };
        }
        runOnUiThread(outcome);
    }

    /**
     * A track without the tag shows it blank rather than "null".
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Passes TrackLoader's result to onTrackLoaded and keeps some messages for the toast.
     */
    static final class TrackLoadListener
    implements TrackLoader.Listener {
        final Audioplayer_1595821451_518458a29a player;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1595821451_518458a29a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            Audioplayer_1595821451_518458a29a.onTrackLoaded(this.player, this.item, trackResult);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only messages with codes -3 or -1 are kept for display; all other codes are ignored.
            if (code == -3 || code == -1) {
                // Overwrites the previous message, so only the most recent matching one is shown.
                this.player.trackLoaderMessage = message;
            }
        }
    }

    /**
     * Fills the info fields from the read tags on the main thread, then shows dialog 2.
     */
    static final class TrackInfoCallback
    implements TrackInfoListener {
        final Audioplayer_1595821451_518458a29a player;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1595821451_518458a29a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never visible together.
            this.player.removeDialog(3);
            Audioplayer_1595821451_518458a29a.clearTagReader(this.player);
            this.player.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            } else {
                // Missing track info blanks the fields instead of keeping values from a previously
                // shown item.
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            // The comment is always cleared because TrackInfo supplies no comment value here.
            this.player.infoComment = "";
            this.player.infoDescription = this.item.description;
            Audioplayer_1595821451_518458a29a.removeInfoDialog(this.player);
            // infoReady is set only after every info field is filled, so readers never see a
            // half-filled set.
            this.player.infoReady = true;
            // The list is enabled again before dialog 2 is shown.
            Audioplayer_1595821451_518458a29a.enableList(this.player);
            this.player.showDialog(2);
        }
    }

    /**
     * Used for tracks other than mp3, straight on the main thread, with no reader thread and no
     * dialog 3.
     */
    static final class UntaggedTrackInfo
    implements Runnable {
        final Audioplayer_1595821451_518458a29a player;
        final AudioItem item;

        UntaggedTrackInfo(Audioplayer_1595821451_518458a29a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback when no track info is available; it fills the same fields as the listener with
            // blank artist, album and genre.
            this.player.removeDialog(3);
            Audioplayer_1595821451_518458a29a.clearTagReader(this.player);
            // Here enableList runs before the fields are set, unlike the listener, which calls it
            // after infoReady.
            Audioplayer_1595821451_518458a29a.enableList(this.player);
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoDescription = this.item.description;
            Audioplayer_1595821451_518458a29a.removeInfoDialog(this.player);
            // Dialog 2 is only shown once this is set.
            this.player.infoReady = true;
            this.player.showDialog(2);
        }
    }

    /**
     * The outcome of a failed tag read, run on the main thread.
     */
    static final class TrackInfoFailure
    implements Runnable {
        final Audioplayer_1595821451_518458a29a player;

        TrackInfoFailure(Audioplayer_1595821451_518458a29a player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The dialog 3 is closed before the toast so the failure message is not hidden behind it.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the playlist once the manager holds it, or has it expanded when nothing was loaded.
     */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both end here, since the manager then holds the playlist.
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    }
}
