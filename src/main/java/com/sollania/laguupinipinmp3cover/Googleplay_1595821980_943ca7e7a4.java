/*
 * Opens the store page named by a string resource and logs each opened link to Analytics. On the
 * Amazon market it extracts an ASIN and opens the Amazon app link with a web fallback, or shows a
 * toast when no ASIN is found. With a custom market it opens the resolved URL as both targets.
 * Otherwise it opens a market-scheme link with a Google Play web fallback.
 */
package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1595821980_943ca7e7a4 {
    public void runIntent(Context pContext) {
        String subFile = pContext.getApplicationContext().getResources().getString(R.string.Googleplay_1595821980_943ca7e7a4_sublink);
        if (AppUtils.isAmazonMarket()) {
            String asin = AppUtils.extractAsin(subFile);
            if (asin.length() > 0) {
                String playUrl = "amzn://apps/" + asin;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + asin;
                AppUtils.openUrl(pContext, playUrl, webUrl);
                Analytics.logEvent("Market", playUrl, null);
            } else {
                Toast.makeText(pContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AppUtils.usesCustomMarket()) {
            String subUrl = AppUtils.resolveMarketUrl(pContext, subFile);
            // A null or empty resolved URL opens nothing and logs nothing, and no message is
            // shown.
            if (subUrl != null && !subUrl.equals("")) {
                AppUtils.openUrl(pContext, subUrl, subUrl);
                Analytics.logEvent("Market", subUrl, null);
            }
        } else {
            String playUrl = "market://" + subFile;
            String webSubFile;
            // The web fallback depends on how the path starts: details? and developer? go under
            // the apps path, dev? also goes there but over HTTPS, and any other path goes under
            // the store root.
            if (subFile.startsWith("details?") || subFile.startsWith("developer?")) {
                webSubFile = "http://play.google.com/store/apps/" + subFile;
            } else if (subFile.startsWith("dev?")) {
                webSubFile = "https://play.google.com/store/apps/" + subFile;
            } else {
                webSubFile = "http://play.google.com/store/" + subFile;
            }
            AppUtils.openUrl(pContext, playUrl, webSubFile);
            Analytics.logEvent("Market", playUrl, null);
        }
    }
}
