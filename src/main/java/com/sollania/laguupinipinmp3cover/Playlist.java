package com.sollania.laguupinipinmp3cover;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of AudioItems with the playback state that is saved along with it: the current
 * track, the shuffle and repeat modes and the position within the current track.
 */
public class Playlist {
    final String id;
    final String name;
    /**
     * currentIndex and position are taken as given, and nothing here checks them against items.
     */
    int currentIndex;
    int shuffleMode;
    int repeatMode;
    int position;
    /**
     * PlaylistStore saves and reloads the tracks in this list's order.
     */
    final List<AudioItem> items;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // items is kept as passed, not copied. build() passes in a fresh copy.
        this.items = items;
    }

    /**
     * Builds a playlist from the players' string arrays. The flags are volatile because a
     * PlaylistManager cancels from the main thread while its worker thread expands.
     */
    static class PlaylistBuilder {
        final String id;
        final String name;
        int currentIndex;
        int shuffleMode;
        int repeatMode;
        int position;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per file. The other arrays are read at the same index, and a missing entry
         * becomes "", so a shorter array does not drop tracks. A cancel stops the expansion early.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.expanding = true;
            // files must not be null, though the other arrays may be. cancelled is read before
            // each item, and items already added stay.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            this.expanding = false;
            return this;
        }

        Playlist build() {
            this.building = true;
            // This is a copy, so a later expand does not change a playlist already built. A
            // cancelled builder still builds what it expanded.
            Playlist playlist = new Playlist(this.id, this.name, new ArrayList<>(this.items));
            playlist.currentIndex = this.currentIndex;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.position = this.position;
            this.building = false;
            return playlist;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isExpanding() {
            return this.expanding;
        }

        boolean isBuilding() {
            return this.building;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        private static String entry(String[] values, int index) {
            // For example, with two titles for three files, the third title is "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }

    /**
     * Saves a playlist to a file in the app's files folder and reads it back in two steps: open
     * reads the header (when it was saved and how many tracks it holds), so a caller can judge the
     * file's age before load parses the rest.
     */
    static class PlaylistStore {
        enum LoadMode { IDLE, LOADING, PARSING, SAVING, DONE, FAILED, CANCEL }

        /**
         * Volatile because a PlaylistManager sets CANCEL from the main thread while its worker
         * thread reads or writes.
         */
        volatile LoadMode mode = LoadMode.IDLE;
        /**
         * Set by open(), and 0 until then.
         */
        long savedAtMillis;
        private final Playlist playlist;
        private DataInputStream input;
        private int trackCount;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        void save(Context context, String filename) throws IOException {
            this.mode = LoadMode.SAVING;
            // MODE_PRIVATE replaces an existing file of this name rather than appending to it.
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The layout is the time, the track count, id, name, four ints, then four strings
                // per track. open and load read it back in this same order.
                output.writeLong(System.currentTimeMillis());
                // The count comes before the tracks, so open can report it without parsing them.
                output.writeInt(this.playlist.items.size());
                // writeUTF throws NullPointerException on null and UTFDataFormatException past
                // 65,535 encoded bytes. Every string written must therefore be non-null and short
                // enough.
                output.writeUTF(this.playlist.id);
                output.writeUTF(this.playlist.name);
                output.writeInt(this.playlist.currentIndex);
                output.writeInt(this.playlist.shuffleMode);
                output.writeInt(this.playlist.repeatMode);
                output.writeInt(this.playlist.position);
                for (AudioItem item : this.playlist.items) {
                    output.writeUTF(item.file);
                    output.writeUTF(item.title);
                    output.writeUTF(item.description);
                    output.writeUTF(item.trackType);
                }
            } catch (IOException e) {
                // The mode becomes FAILED even if a cancel came in.
                this.mode = LoadMode.FAILED;
                throw e;
            }
            // This runs only after the stream has been flushed and closed. An IOException from
            // close also goes to the catch above.
            finish();
        }

        /**
         * A missing file is a FileNotFoundException, which the managers tell apart from a file
         * that can't be read.
         */
        void open(Context context, String filename) throws IOException {
            this.mode = LoadMode.LOADING;
            try {
                // The stream is left open for load(), which closes it. Nothing else here closes it
                // after a successful open.
                this.input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                // A file shorter than the header ends in EOFException, which takes the same
                // failure path.
                this.savedAtMillis = this.input.readLong();
                this.trackCount = this.input.readInt();
            } catch (IOException e) {
                close();
                this.mode = LoadMode.FAILED;
                throw e;
            }
        }

        /**
         * This must follow a successful open(). Otherwise input is null, and the
         * NullPointerException is not caught here.
         */
        Playlist load(Context context) throws IOException {
            this.mode = LoadMode.PARSING;
            try {
                // Arguments are evaluated left to right, so id is read before name, as they were
                // saved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.input.readUTF(), this.input.readUTF());
                builder.currentIndex = this.input.readInt();
                builder.shuffleMode = this.input.readInt();
                builder.repeatMode = this.input.readInt();
                builder.position = this.input.readInt();
                // trackCount comes from the header, so a file holding fewer tracks ends in
                // EOFException.
                for (int i = 0; i < this.trackCount; i++) {
                    builder.items.add(new AudioItem(this.input.readUTF(), this.input.readUTF(), this.input.readUTF(), this.input.readUTF()));
                }
                // The mode is DONE, or still CANCEL, before build. The stream is closed afterwards
                // by the finally block.
                finish();
                return builder.build();
            } catch (IOException e) {
                this.mode = LoadMode.FAILED;
                throw e;
            } finally {
                // This runs on success and failure alike, so the store can be opened again.
                close();
            }
        }

        boolean isEmpty() {
            // This is only meaningful after open(). Before that, trackCount is 0 and this returns
            // true.
            return this.trackCount == 0;
        }

        boolean isLoading() {
            return this.mode == LoadMode.LOADING;
        }

        boolean isParsing() {
            return this.mode == LoadMode.PARSING;
        }

        boolean isSaving() {
            return this.mode == LoadMode.SAVING;
        }

        boolean isCancelled() {
            return this.mode == LoadMode.CANCEL;
        }

        boolean hasFailed() {
            return this.mode == LoadMode.FAILED;
        }

        /**
         * A cancel that came in while the work ran is kept, so the manager still sees it.
         */
        private void finish() {
            if (this.mode != LoadMode.CANCEL) {
                this.mode = LoadMode.DONE;
            }
        }

        private void close() {
            if (this.input != null) {
                try {
                    // A failed close is ignored. input is cleared either way, so close() can run
                    // twice.
                    this.input.close();
                } catch (IOException ignored) {
                }
                this.input = null;
            }
        }
    }
}
