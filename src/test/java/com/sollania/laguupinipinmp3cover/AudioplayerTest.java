/*
 * Robolectric tests that start the player activities, run by hand the intents they queue for their
 * playlist managers, then play, describe, download and delete tracks through the shadowed
 * MediaPlayer, metadata retriever and network. The helpers share state through fields. `start`
 * stores the shown activity, `run` stores the AudioService it builds, and `playStopAndLeave` needs
 * both, so it must follow a `start` in the same test. Static playlists, saved playlist files and
 * the broadcast manager are reset before each test, so every test begins with lists built from
 * arrays.
 */
package com.sollania.laguupinipinmp3cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The players as the dashboard starts them: the intents they queue are run in turn,
 * the cache service is bound, and the tracks are served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * URL of the first track on the local server; it is the key for shadowed metadata, for the
     * cache path and for `isCached`.
     */
    private static final String UPIN1 = LocalHttpServer.url("/upin1.mp3");
    private static final Class<Audioplayer_1595821451_518458a29a> PLAYER = Audioplayer_1595821451_518458a29a.class;
    private Application app;
    private AudioCacheService cache;
    /**
     * Controller of the player that `start` opened last; `playStopAndLeave` taps, clicks the menu
     * and pauses through it.
     */
    private ActivityController<? extends Audioplayer_1595821451_518458a29a> shown;
    /**
     * AudioService built by the latest `run`; `playStopAndLeave` hands it the stop intent, so a
     * `run` must come first.
     */
    private AudioService audio;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // A new instance, so the players of earlier tests get no broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without clearing the in-memory and saved playlists, a player would resume the playlist
        // an earlier test saved instead of listing its arrays.
        Audioplayer_1595821451_518458a29a_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1595820850_23956b7e20_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        this.app.deleteFile("Audioplayer_1595821451_518458a29a.playlist");
        this.app.deleteFile("Audioplayer_1595820850_23956b7e20.playlist");
        // The service is created here and its binder is registered for its component, so the
        // players' bindService reaches this instance, which the tests then query for paths and
        // cache state.
        this.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioCacheService.class), this.cache.onBind(null));
    }

    @Test
    public void playerListsTracksFromArraysThenFromSavedPlaylist() {
        // A first start sends its manager two intents; the restart below, which finds a saved
        // playlist, sends one.
        Audioplayer_1595821451_518458a29a player = start(PLAYER, 2);
        assertLists(player, "Upin Ipin 1", "Upin Ipin 2", "Upin Ipin Radio");
        assertTrue(list(player).getAdapter().getItem(0).toString().contains("First song"));
        // Plays track 1 for 300 ms before leaving, so the saved playlist holds index 1 and
        // position 300, which `assertResumes` expects.
        playStopAndLeave(1);
        // Dropping the loaded playlist from memory makes the restart read it back from the saved
        // file.
        Audioplayer_1595821451_518458a29a_PlaylistManager.setLoadedPlaylist(null);
        assertLists(start(PLAYER, 1), "Upin Ipin 1", "Upin Ipin 2", "Upin Ipin Radio");
        assertResumes(Audioplayer_1595821451_518458a29a_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void secondPlayerListsAndPlaysItsOwnTracks() {
        start(Audioplayer_1595820850_23956b7e20.class, 2);
        playStopAndLeave(1);
        Audioplayer_1595820850_23956b7e20_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595821451_518458a29a player = start(Audioplayer_1595820850_23956b7e20.class, 1);
        assertLists(player, "Ipin Upin 1", "Ipin Upin Radio");
        // The second player's intents go only to its own manager, so the first player's playlist
        // is never loaded.
        assertNull(Audioplayer_1595821451_518458a29a_PlaylistManager.getLoadedPlaylist());
        assertResumes(Audioplayer_1595820850_23956b7e20_PlaylistManager.getCurrentPlaylist());
        // Position 1 of this list is the radio entry, whose PLAY carries the stream URL instead of
        // an mp3 file.
        assertEquals(Uri.parse(LocalHttpServer.url("/stream2")), tap(player, 1).getData());
    }

    @Test
    public void tapPlaysTrackThroughAudioService() {
        Intent play = tap(start(PLAYER, 2), 1);
        assertEquals(Uri.parse(LocalHttpServer.url("/upin2.mp3")), play.getData());
        ShadowMediaPlayer mediaPlayer = run(play);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        // The service takes its index from the tapped position.
        assertEquals(1, AudioService.playlist.currentIndex);
    }

    /**
     * A track that is neither cached nor on the network shows the -1 message and plays nothing.
     */
    @Test
    public void trackThatCantLoadShowsItsMessage() {
        Audioplayer_1595821451_518458a29a player = start(PLAYER, 2);
        // Item 0 is swapped for a file that is neither served nor cached, so tapping it cannot
        // resolve a source.
        Audioplayer_1595821451_518458a29a_PlaylistManager.getLoadedPlaylist().items.set(0, new AudioItem("lost.mp3", "Lost", "", "audio"));
        list(player).performItemClick(null, 0, 0);
        assertEquals(player.getString(R.string.unable_to_load_track, "Lost"), ShadowToast.getTextOfLatestToast());
        // No service was started, so nothing plays.
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void trackInfoShowsTagsAfterProgressDialog() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(UPIN1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Upin");
        ShadowMediaMetadataRetriever.addMetadata(UPIN1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Musim 1");
        ShadowMediaMetadataRetriever.addMetadata(UPIN1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Kids");
        Audioplayer_1595821451_518458a29a player = start(PLAYER, 2);
        // Info on position 0; while the tag thread runs, dialog 3 is a progress dialog.
        action(player, 0, 0);
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
        readTags(player);
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals("Upin Ipin 1", info(player).getTitle().toString());
        // Fields are artist, album, genre and the item's description, in the order the message
        // resource takes them.
        assertInfo(player, "Upin", "Musim 1", "Kids", "First song");
    }

    @Test
    public void trackInfoFallsBackForStreamAndToastsWhenReadingFails() throws Exception {
        // The retriever throws for track 1's URL, which drives the failure branch.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LocalHttpServer.url("/upin2.mp3")), new IllegalArgumentException());
        Audioplayer_1595821451_518458a29a player = start(PLAYER, 2);
        action(player, 2, 0);
        // The stream entry starts no reader thread; its info shows at once with empty tags.
        assertNull(player.tagReader);
        assertInfo(player, "", "", "", "Live stream");
        action(player, 1, 0);
        readTags(player);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After a failed read the list is enabled again for taps.
        assertTrue(list(player).isEnabled());
    }

    /**
     * The cached file plays without a network, where an uncached track shows the -3 message.
     */
    @Test
    public void downloadedTrackPlaysOfflineUntilDeleted() throws Exception {
        Audioplayer_1595821451_518458a29a player = start(PLAYER, 2);
        // The server answers only inside this block, with 3 bytes for the first track, so the
        // download must finish before it closes.
        try (LocalHttpServer server = new LocalHttpServer().serve("/upin1.mp3", "audio/mpeg", new byte[] {1, 2, 3})) {
            action(player, 0, 1);
            // The FileDownloader intent queued by the download action is handled directly on this
            // thread; `idle` then runs whatever it posted back.
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
            idle();
        }
        File file = new File(this.cache.getItemPath(UPIN1));
        assertEquals(3, file.length());
        ConnectivityManager connectivity = this.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The old network is kept so it can be restored; a null active network makes the player
        // treat itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent play = tap(player, 0);
        // A cached track plays from its file URI, not from the URL.
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals(ShadowMediaPlayer.State.STARTED, run(play).getState());
        list(player).performItemClick(null, 1, 0);
        assertEquals(player.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // AsyncTasks now run inline, so the delete task started by action 2 finishes before `idle`
        // runs its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        action(player, 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(UPIN1));
    }

    /**
     * Starts a player and runs the intents that its PlaylistManager gets, which must be as many as
     * managerIntents; the other services it starts are dropped.
     */
    private <T extends Audioplayer_1595821451_518458a29a> T start(Class<T> cls, int managerIntents) {
        // `setup` runs create, start, resume and visible, so the player has queued its manager
        // intents by the time they are counted.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        this.shown = controller;
        assertEquals(managerIntents, runManagers());
        return controller.get();
    }

    /**
     * Runs the intents that the PlaylistManagers got, and counts them; the other services started
     * are dropped.
     */
    private int runManagers() {
        int count = 0;
        // After each intent the main looper is idled, so work a manager posts runs before the next
        // intent is fetched; the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(this.app).getNextStartedService()) != null; idle()) {
            if (i.getComponent().getClassName().equals(Audioplayer_1595821451_518458a29a_PlaylistManager.class.getName())) {
                // A fresh manager is built for each intent, so managers keep no instance state
                // between intents.
                Robolectric.buildService(Audioplayer_1595821451_518458a29a_PlaylistManager.class).create().get().onHandleIntent(i);
                count++;
            } else if (i.getComponent().getClassName().equals(Audioplayer_1595820850_23956b7e20_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audioplayer_1595820850_23956b7e20_PlaylistManager.class).create().get().onHandleIntent(i);
                count++;
            }
        }
        return count;
    }

    /**
     * Plays the track at position for 300 ms, stops it from the menu and leaves the player, whose
     * SAVE is then run.
     */
    private void playStopAndLeave(int position) {
        run(tap(this.shown.get(), position));
        // Advancing the paused clock by 300 ms moves the shadow player's position to 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Menu item 0 stops playback; it queues an intent for AudioService, which is delivered by
        // hand with start id 2.
        shadowOf(this.shown.get()).clickMenuItem(0);
        this.audio.onStartCommand(next(AudioService.class), 0, 2);
        // Pausing and stopping the activity sends the one manager intent counted below.
        this.shown.pause().stop();
        assertEquals(1, runManagers());
    }

    private static void assertResumes(Playlist playlist) {
        assertEquals(1, playlist.currentIndex);
        assertEquals(300, playlist.position);
    }

    private Intent next(Class<?> cls) {
        Intent i;
        // Intents for other components are dequeued and dropped; if none for `cls` is queued, `i`
        // ends up null and the test fails on it.
        do {
            i = shadowOf(this.app).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(cls.getName()));
        return i;
    }

    /**
     * Taps a track; returns the PLAY that it sends AudioService.
     */
    private Intent tap(Audioplayer_1595821451_518458a29a player, int position) {
        list(player).performItemClick(null, position, 0);
        Intent play = next(AudioService.class);
        assertEquals("com.sollania.laguupinipinmp3cover.AudioService.action.PLAY", play.getAction());
        return play;
    }

    private ShadowMediaPlayer run(Intent play) {
        // The shadow player only knows registered sources; this one is 1000 ms long and prepares
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.app, play.getData()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is started with the PLAY intent as start id 1 and kept for later stop
        // commands.
        this.audio = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        // Idling lets the prepared callback run, so the player reaches STARTED.
        idle();
        // The player is private to the service and is read by reflection.
        ShadowMediaPlayer mediaPlayer = shadowOf((MediaPlayer) ReflectionHelpers.getField(this.audio, "mediaPlayer"));
        assertEquals(DataSource.toDataSource(this.app, play.getData()), mediaPlayer.getDataSource());
        return mediaPlayer;
    }

    /**
     * Long-presses a track and picks an action: 0 info, 1 download, 2 delete.
     */
    private void action(Audioplayer_1595821451_518458a29a player, int position, int which) {
        // The long-click listener is called directly, and its choice dialog is the latest alert
        // dialog.
        list(player).getOnItemLongClickListener().onItemLongClick(list(player), null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private void readTags(Audioplayer_1595821451_518458a29a player) throws InterruptedException {
        // Waits for the reader thread, then idles so its posted result dismisses the progress
        // dialog and clears `tagReader`.
        player.tagReader.join();
        idle();
        assertNull(player.tagReader);
    }

    private void assertInfo(Audioplayer_1595821451_518458a29a player, String... fields) {
        // The expected text is built from the same resource the player formats.
        assertEquals(player.getString(R.string.track_info_message, (Object[]) fields), info(player).getMessage().toString());
    }

    private static ShadowAlertDialog info(Audioplayer_1595821451_518458a29a player) {
        // Dialog 2 is the info dialog shown once the tags are read.
        return shadowOf((AlertDialog) shadowOf(player).getDialogById(2));
    }

    private static void assertLists(Audioplayer_1595821451_518458a29a player, String... titles) {
        // Each title need only appear within the entry's text, since an entry's string also holds
        // other fields such as the description.
        assertEquals(titles.length, list(player).getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(list(player).getAdapter().getItem(i).toString().contains(titles[i]));
        }
    }

    private static ListView list(Audioplayer_1595821451_518458a29a player) {
        return player.findViewById(android.R.id.list);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
