package com.sollania.laguupinipinmp3cover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store helpers: which store this build targets, its links, and the share intent.
 */
public class AppUtils {

    enum Market { GOOGLE_PLAY, AMAZON, CUSTOM }

    /** The store this build targets. */
    static Market market = Market.GOOGLE_PLAY;

    /** The custom market's base URL, to which a sublink is appended; empty when there is none. */
    static String customMarketBaseUrl = "";

    public static boolean isAmazonMarket() {
        return market == Market.AMAZON;
    }

    public static boolean usesCustomMarket() {
        return market == Market.CUSTOM;
    }

    /**
     * Returns the value of the sublink's asin parameter, or "" when it has none.
     */
    public static String extractAsin(String sublink) {
        // Without a '?' indexOf gives -1, so the whole sublink is scanned. For example
        // "x?a=1&asin=B0" gives "B0". Only the first asin parameter counts.
        for (String param : sublink.substring(sublink.indexOf('?') + 1).split("&")) {
            if (param.startsWith("asin=")) {
                return param.substring("asin=".length());
            }
        }
        return "";
    }

    public static String resolveMarketUrl(Context context, String sublink) {
        // Without a base URL the result is "" rather than the bare sublink.
        return customMarketBaseUrl.isEmpty() ? "" : customMarketBaseUrl + sublink;
    }

    /**
     * Views url, or fallbackUrl when no installed app takes url (e.g. a market:// link without a
     * store app).
     */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // fallbackUrl is used as it is, without a check that any app takes it.
            intent.setData(Uri.parse(fallbackUrl));
        }
        // Outside an activity there is no task to start the viewer in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createShareIntent(Context context) {
        // The shared text links to the Play store page whatever market is set.
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/"
                        + context.getString(R.string.Googleplay_1595821980_943ca7e7a4_sublink));
    }
}
