/*
 * Streams one HTTP resource into a file. download sends an optional Accept header and checks the
 * status and content type, then tells the Callback the announced size and copies the body in 8 KiB
 * chunks. It reports progress each time at least the threshold has built up since the last report,
 * and a true answer stops the copy.
 */
package com.garnevia.laguadabandoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class UrlDownloader {

    /**
     * download calls setTotalBytes once, before the body is read, then getUpdateThreshold after
     * every chunk.
     */
    interface Callback {
        /**
         * How many bytes go between two progress reports.
         */
        int getUpdateThreshold();

        /**
         * The size the server announced, or 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true when the download is to stop
         */
        boolean reportProgress(long totalBytesTransferred);
    }

    private UrlDownloader() {
    }

    /**
     * Copies the URL to destination. An HTTP status other than 200, or a content type among
     * unacceptableMimeTypes, fails with an IOException before anything is written.
     */
    static void download(String fromUri, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters and spaces are dropped and case is ignored: "audio/mpeg; charset=x"
                // is compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Refused content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown, which is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a threshold of 100000: 12 reads of 8192 make 98304, which is not
                    // reported; the 13th makes 106496 and is. A tail smaller than the threshold is
                    // never reported.
                    if (total - reported >= callback.getUpdateThreshold()) {
                        reported = total;
                        if (callback.reportProgress(total)) {
                            // Bytes already written stay in destination; the finally blocks still
                            // close both streams and disconnect.
                            return;
                        }
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
