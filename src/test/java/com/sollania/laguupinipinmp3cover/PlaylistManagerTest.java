/*
 * Drives both PlaylistManager services directly and checks the local broadcasts they send, the
 * playlist each keeps, AudioService.playlist, and the status each stores in shared preferences.
 * setUp clears the playlists and registers one receiver for both managers' broadcasts. The
 * receiver records each broadcast as its last action segment plus any STATUS extra. run hands a
 * batch of intents to a fresh service, drains the main looper so the queued broadcasts arrive, and
 * returns and resets the record.
 */
package com.sollania.laguupinipinmp3cover;

import static com.sollania.laguupinipinmp3cover.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both PlaylistManagers, driven by the intents that the players send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both prefixes end in a dot: act appends "action." to them, and readersReportTheStoredStatus
     * strips that last character.
     */
    private static final String P1 = Audioplayer_1595821451_518458a29a_PlaylistManager.getActionPrefix();
    private static final String P2 = Audioplayer_1595820850_23956b7e20_PlaylistManager.getKeyPrefix();
    /**
     * U begins each item in show's output, so TRACKS is the first player's three array items as
     * show renders them, at LocalHttpServer's port.
     */
    private static final String X1 = "com.sollania.laguupinipinmp3cover.PlaylistManager.extra.",
            X2 = "com.example.laguupinipinmp3cover.PlaylistManager.extra.", F = "test.playlist", U = "|http://localhost:47801/";
    private static final String TRACKS = U + "upin1.mp3,Upin Ipin 1,First song,mp3"
            + U + "upin2.mp3,Upin Ipin 2,Second song,mp3" + U + "stream1,Upin Ipin Radio,Live stream,stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        // The playlists are reached through static accessors and outlive a test, so a leftover one
        // would break the null and NOT_FOUND expectations.
        set1(null);
        set2(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(P1 + "broadcast." + b);
            filter.addAction(P2 + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                // The sending manager is told by the action prefix, and each manager uses its own
                // extra prefix.
                String s = intent.getStringExtra((a.startsWith(P1) ? X1 : X2) + "STATUS");
                // For example, P1 + "broadcast.ERROR" carrying ERROR_SAVING is recorded as
                // "ERROR:ERROR_SAVING", and a broadcast without a status as just
                // "PLAYLIST_LOADED".
                got.add(a.substring(a.lastIndexOf('.') + 1) + (s != null ? ":" + s : ""));
            }
        }, filter);
    }

    /** Runs the intents on the first one's manager; answers the broadcasts. */
    private List<String> run(Intent... intents) {
        // The first intent picks the manager class, so one batch must not mix the two managers.
        boolean first = intents[0].getAction().startsWith(P1);
        IntentService manager = Robolectric.buildService((Class<? extends IntentService>) (first
                ? Audioplayer_1595821451_518458a29a_PlaylistManager.class : Audioplayer_1595820850_23956b7e20_PlaylistManager.class)).create().get();
        for (Intent intent : intents) {
            // CANCEL takes the started-service path through onStartCommand. Other actions call
            // onHandleIntent directly and finish before the loop moves on, which is why the cancel
            // tests put CANCEL first.
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else if (first) {
                ((Audioplayer_1595821451_518458a29a_PlaylistManager) manager).onHandleIntent(intent);
            } else {
                ((Audioplayer_1595820850_23956b7e20_PlaylistManager) manager).onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The record is swapped out, so the next run starts empty.
        List<String> sent = this.got;
        this.got = new ArrayList<>();
        return sent;
    }

    private Intent act(boolean first, String name) {
        return new Intent((first ? P1 : P2) + "action." + name, null, app, first
                ? Audioplayer_1595821451_518458a29a_PlaylistManager.class
                : Audioplayer_1595820850_23956b7e20_PlaylistManager.class).putExtra((first ? X1 : X2) + "FILENAME", F);
    }

    private Intent load1(long maxAge) {
        // A maximum age of 0 accepts a save of any age. With 30000, a save a minute old or a
        // minute ahead is rejected as STALE.
        return Audioplayer_1595821451_518458a29a_PlaylistManager.createLoadIntent(app, F).putExtra(X1 + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent load2() {
        return Audioplayer_1595820850_23956b7e20_PlaylistManager.newLoadIntent(app, F);
    }

    /** As the player's expandPlaylist sends it. */
    private Intent expand(boolean first) {
        String x = first ? X1 : X2;
        Intent intent = act(first, "EXPAND").putExtra(x + "SAVE_AFTER_EXPANDING", true);
        for (String a : asList("files", "titles", "descriptions", "track_types")) {
            // getIdentifier returns 0 for a missing name. For the first player and "files", the
            // name is "Audioplayer_1595821451_518458a29a_files", sent under X1 + "FILES_RES_ID".
            intent.putExtra(x + a.toUpperCase() + "_RES_ID", app.getResources().getIdentifier("Audioplayer_15958"
                    + (first ? "21451_518458a29a_" : "20850_23956b7e20_") + a, "array", app.getPackageName()));
        }
        return intent;
    }

    private void set1(Playlist playlist) {
        Audioplayer_1595821451_518458a29a_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private void set2(Playlist playlist) {
        Audioplayer_1595820850_23956b7e20_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Playlist loaded1() {
        return Audioplayer_1595821451_518458a29a_PlaylistManager.getLoadedPlaylist();
    }

    private Playlist loaded2() {
        return Audioplayer_1595820850_23956b7e20_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status1() {
        return Audioplayer_1595821451_518458a29a_PlaylistManager.readStatus(app);
    }

    private PlaylistStatus status2() {
        return Audioplayer_1595820850_23956b7e20_PlaylistManager.readStatus(app);
    }

    private static String show(Playlist p) {
        // The fields are joined by slashes, then one "|file,title,description,type" per item. For
        // example, AudioItem("f", "t", "d", "mp3") adds "|f,t,d,mp3".
        String s = p.id + "/" + p.name + "/" + p.currentIndex + "/" + p.shuffleMode + "/" + p.repeatMode + "/" + p.position;
        for (AudioItem i : p.items) {
            s += "|" + i.file + "," + i.title + "," + i.description + "," + i.trackType;
        }
        return s;
    }

    private static Playlist oneTrack() {
        return new Playlist("p", "n", asList(new AudioItem("f", "t", "d", "mp3")));
    }

    @Test
    public void expandSavesAndLoadReadsItBack() {
        Playlist base = oneTrack();
        base.currentIndex = 2;
        base.shuffleMode = 1;
        base.repeatMode = 2;
        base.position = 5000;
        set1(base);
        // Expanding keeps the base's id, name, index, modes and position, but replaces its one
        // item with the array tracks.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(true)));
        assertEquals("p/n/2/1/2/5000" + TRACKS, show(loaded1()));
        // The manager hands the very same object to AudioService, not a copy.
        assertSame(loaded1(), AudioService.playlist);

        set1(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load1(0)));
        assertEquals(FRESH, status1());
        assertEquals("p/n/2/1/2/5000" + TRACKS, show(loaded1()));
        assertSame(loaded1(), AudioService.playlist);

        // SAVE writes the playlist as playback left it
        loaded1().currentIndex = 1;
        assertEquals(asList("PLAYLIST_SAVED"), run(act(true, "SAVE")));
        set1(null);
        run(load1(0));
        assertEquals(1, loaded1().currentIndex);
    }

    @Test
    public void failuresAndStaleSaves() throws Exception {
        // With no save file and no playlist, each action reports its own failure status.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load1(0)));
        assertEquals(asList("ERROR:ERROR_SAVING"), run(act(true, "SAVE")));
        assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand(true)));
        set1(oneTrack());
        run(act(true, "SAVE"));
        set1(null);
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(F), "rw")) {
            // saved a minute ago, and a minute ahead
            for (long ago : new long[] {60000, -60000}) {
                file.seek(0);
                // These 8 bytes hold the save time. With ago = -60000 it lies a minute ahead, and
                // STALE then shows the age check applies in both directions.
                file.writeLong(System.currentTimeMillis() - ago);
                assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load1(30000)));
                assertNull(loaded1());
                assertNull(AudioService.playlist);
            }
            // no maximum age accepts a save of any age
            assertEquals(asList("PLAYLIST_LOADED"), run(load1(0)));

            // Cutting the file keeps the time but drops the rest, which yields ERROR_LOADING
            // rather than NOT_FOUND.
            file.setLength(20);
            assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(load1(0)));
        }
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        set1(oneTrack());
        run(act(true, "SAVE"));
        set1(null);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(act(true, "CANCEL"), load1(0)));
        assertNull(loaded1());

        Playlist base = oneTrack();
        set1(base);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), run(act(true, "CANCEL"), expand(true)));
        assertEquals(CANCELLED_EXPANDING, status1());
        // A cancelled expansion leaves the existing playlist untouched.
        assertSame(base, loaded1());
    }

    @Test
    public void readersReportTheStoredStatus() {
        assertEquals(UNKNOWN, status1());
        assertEquals(UNKNOWN, status2());
        for (PlaylistStatus s : values()) {
            // named as its prefix without the dot
            for (String p : asList(P1, P2)) {
                // commit writes synchronously, so the readers below see the value at once.
                app.getSharedPreferences(p.substring(0, p.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
            }
            boolean x = s == EXPANDING;
            // The booleans join with no separator. EXPANDING gives "EXPANDING truetruetrue",
            // LOADING gives "LOADING truefalsefalse", SAVING gives "SAVING falsefalsetrue", and
            // every other status gives three falses.
            String want = s + " " + (x || s == LOADING) + x + (x || s == SAVING);
            // The first manager's isLoading and isSaving must answer like the second's
            // isLoadingOrExpanding and isSavingOrExpanding: both count EXPANDING.
            assertEquals(want, status1() + " " + Audioplayer_1595821451_518458a29a_PlaylistManager.isLoading(app)
                    + Audioplayer_1595821451_518458a29a_PlaylistManager.isExpanding(app) + Audioplayer_1595821451_518458a29a_PlaylistManager.isSaving(app));
            assertEquals(want, status2() + " " + Audioplayer_1595820850_23956b7e20_PlaylistManager.isLoadingOrExpanding(app)
                    + Audioplayer_1595820850_23956b7e20_PlaylistManager.isExpanding(app) + Audioplayer_1595820850_23956b7e20_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void secondExpandsSavesAndLoads() {
        set2(oneTrack());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(false)));
        assertSame(loaded2(), AudioService.playlist);

        set2(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load2()));
        assertEquals(FRESH, status2());
        // The second player's arrays give two items, and the base's zeroed fields are kept.
        assertEquals("p/n/0/0/0/0" + U + "ipin1.mp3,Ipin Upin 1,First song,mp3" + U + "stream2,Ipin Upin Radio,Live stream,stream",
                show(loaded2()));
    }

    @Test
    public void secondLoadsAnEmptySaveAndCancelsExpanding() {
        // it asks hasFailed where the first asks isEmpty
        set2(new Playlist.PlaylistBuilder("e", "n").build());
        // The saved playlist has no items, yet loading it still reports success with its id and
        // name.
        run(act(false, "SAVE"));
        assertEquals(asList("PLAYLIST_LOADED"), run(load2()));
        assertEquals("e/n/0/0/0/0", show(loaded2()));

        // This EXPAND carries no resource ids, but the preceding cancel still makes it report
        // CANCELLED_EXPANDING.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), run(act(false, "CANCEL"), act(false, "EXPAND")));
        assertEquals(CANCELLED_EXPANDING, status2());
    }
}
