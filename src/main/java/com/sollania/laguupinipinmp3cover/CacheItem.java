package com.sollania.laguupinipinmp3cover;

/**
 * One entry of an AudioCacheMap: where its download stands, how much it is worth keeping, and the
 * file that holds it.
 */
public class CacheItem
{
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item starts READY, not cached, with priority 0 and no file name.
     */
    State state = State.READY;
    int priority;
    boolean cached;
    String fileName = "";

    /**
     * A new item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
