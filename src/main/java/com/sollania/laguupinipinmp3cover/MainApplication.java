package com.sollania.laguupinipinmp3cover;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context, at start, to the helpers that have none of their own.
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity, service or receiver is created, so both statics are set
        // before those read them.
        NetworkUtils.context = this.getApplicationContext();
        AudioCacheMap.directory = new File(this.getCacheDir(), "audio").getPath();
    }
}
