package com.sollania.laguupinipinmp3cover;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file with an HTTP GET, reporting progress to a callback that can stop it.
 */
public class DownloadHelper
{
    public interface ProgressCallback
    {
        int getProgressIntervalBytes();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * A failed answer (not 2xx) or one whose type is in badMimeTypes is an IOException and leaves
     * no file. Neither does a transfer that breaks off (an IOException) or that the callback stops.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> badMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails before the file is opened, so an existing file is
            // left as it was.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            // Parameters such as "; charset=utf-8" don't change the type.
            String type = connection.getContentType();
            if (type != null && badMimeTypes != null && badMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " from " + url);
            }
            // getContentLength gives -1 when the length is unknown or past Integer.MAX_VALUE, and
            // the callback gets that value as is.
            callback.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes once at least one interval is written. For example, with
                // an interval of 20,000 and full 8,192-byte reads, the first report is at 24,576
                // and the next is due at 44,576.
                long nextReport = callback.getProgressIntervalBytes();
                // Stopping is checked before each read, so a stopped transfer reads nothing more.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + callback.getProgressIntervalBytes();
                        stopped = callback.onProgress(progressBytes);
                    }
                }
            } catch (IOException e) {
                // The partial file is removed before the error goes on to the caller.
                file.delete();
                throw e;
            }
            // A stopped transfer returns normally. Only the missing file shows the caller it
            // stopped.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
