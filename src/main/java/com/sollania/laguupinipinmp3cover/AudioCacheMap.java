package com.sollania.laguupinipinmp3cover;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The items of one audio cache by URL key. Every state change goes to statusListener. Past its
 * capacity the map drops its lowest-priority items and deletes their files, reporting each through
 * deleteCallback. write() and read() are the cache file format of the saver, loader and updater.
 * Synchronized, because those services use a map on their worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0. trim spares the key being added, so each new key drops the ones before it,
     * leaving at most one item. A merge then empties it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The app's folder for cached files, set by MainApplication at start. */
    static String directory;
    public AudioCacheListener.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /**
     * Counts items, not bytes.
     */
    private final int capacity;
    /** In order of adding, so the oldest of equal priority is dropped first. */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private CacheItem addItem(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            // Only a new key can drop items. Changing an existing item never trims.
            this.trim(key);
        }
        return item;
    }

    /**
     * Drops the lowest-priority items until the map fits, but never keptKey, the item being
     * added.
     */
    private void trim(String keptKey) {
        while (this.items.size() > this.capacity) {
            String lowest = null;
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                if (!Objects.equals(entry.getKey(), keptKey) && (lowest == null || entry.getValue().priority < this.items.get(lowest).priority)) {
                    lowest = entry.getKey();
                }
            }
            // Only keptKey is left, which happens when capacity is 0.
            if (lowest == null) {
                return;
            }
            // Read before the removal, because getPath looks the item up and would give ""
            // afterwards.
            String path = this.getPath(lowest);
            this.items.remove(lowest);
            File file = new File(path);
            // A file already gone counts as deleted. So does an item with no file name: its path
            // "" names no existing file.
            boolean success = file.delete() || !file.exists();
            if (this.deleteCallback != null) {
                // Runs while this map's lock is held, since every caller is synchronized.
                this.deleteCallback.onDeleted(lowest, path, success);
            }
        }
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An unknown key gives CacheItem.empty(), never null, and the getters never add the key.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem.State getState(String key) {
        return this.getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        this.addItem(key).state = state;
        if (this.statusListener != null) {
            // Runs on every call, even when the state is unchanged, and under the map's lock.
            this.statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setPriority(String key, int priority) {
        this.addItem(key).priority = priority;
    }

    public synchronized void setPriorityAndState(String key, int priority, CacheItem.State state) {
        // Priority first, so the item already has its priority when the listener hears the new
        // state.
        this.setPriority(key, priority);
        this.setState(key, state);
    }

    public synchronized boolean isCached(String key) {
        return this.getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        this.addItem(key).cached = cached;
    }

    public synchronized String getFileName(String key) {
        return this.getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        this.addItem(key).fileName = fileName;
    }

    /**
     * "" for an item with no file name yet.
     */
    public synchronized String getPath(String key) {
        String fileName = this.getFileName(key);
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The same name for the same URL, so a file that another cache already fetched into the shared
     * folder is found again; the URL's extension is kept for players that go by it.
     */
    public String createFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Integer.toHexString gives 1 to 8 unsigned hex digits, so a hashCode of -1 becomes
        // "ffffffff". A URL ending in ".mp3" adds ".mp3", and one without an extension adds
        // nothing. URLs with equal hashCode and extension share one name.
        return Integer.toHexString(url.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Takes in the items of other, which are newer, except where only this map's item is cached:
     * its file is not forgotten.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = this.items.get(entry.getKey());
            // The existing item stays only when it is cached and other's is not.
            if (item == null || entry.getValue().cached || !item.cached) {
                // other's CacheItem objects are put in directly, so both maps then hold the same
                // objects.
                this.items.put(entry.getKey(), entry.getValue());
                if (this.statusListener != null) {
                    this.statusListener.onStatusChanged(entry.getKey(), entry.getValue().state);
                }
            }
        }
        // trim(null) spares no key, so items just merged in can be dropped too, each reported
        // through deleteCallback.
        this.trim(null);
    }

    /**
     * The file format: the item count, then for each item its key, file name, cached flag and
     * priority. The state is not kept: read() makes a cached item DOWNLOADED and any other READY,
     * since a QUEUED or DOWNLOADING read back would be stale.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // writeUTF throws UTFDataFormatException for a key or file name over 65535 encoded bytes.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeBoolean(entry.getValue().cached);
            out.writeInt(entry.getValue().priority);
        }
        out.flush();
    }

    /**
     * Adds the items of a file that write() made, as they were saved: nothing is dropped here.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A count of 0 or less reads nothing. A file cut short throws EOFException, and the items
        // read before it stay in the map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.priority = in.readInt();
            item.state = item.cached ? CacheItem.State.DOWNLOADED : CacheItem.State.READY;
            // Replaces any item with the same key, without notifying statusListener and without
            // trimming.
            this.items.put(key, item);
        }
    }
}
