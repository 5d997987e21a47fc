package com.sollania.laguupinipinmp3cover;

/**
 * What an audio cache tells those who follow it: an item's status has changed.
 */
public interface AudioCacheListener
{
    interface StatusListener
    {
        /**
         * Called each time an item's state is set or merged in, with that state.
         */
        void onStatusChanged(String key, CacheItem.State status);
    }
}
