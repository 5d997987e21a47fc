package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for classes that have no context of their own; MainApplication hands over the
 * application context at start.
 */
public class NetworkUtils
{
    static Context context;

    public static boolean isAvailable() {
        // This throws NullPointerException if it is called before MainApplication.onCreate has set
        // the context.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
