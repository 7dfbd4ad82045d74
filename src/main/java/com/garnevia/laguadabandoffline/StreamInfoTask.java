package com.garnevia.laguadabandoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its 7.html status page. A failed query is reported to
 * onStatus with the stream URL before onResult gets null.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    interface TrackCallback {
        void onResult(StreamInfo result);

        /**
         * code -1: the server could not be reached or refused the page; -3: the page holds no
         * status line.
         */
        void onStatus(String message, int code);
    }

    private final TrackCallback callback;
    private String url;
    private int failure;

    StreamInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The servers send the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                in.close();
            } finally {
                connection.disconnect();
            }
            return StreamInfo.parse(page.toString("ISO-8859-1"));
        } catch (IOException e) {
            failure = -1;
        } catch (IllegalArgumentException e) {
            failure = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onStatus(url, failure);
        }
        callback.onResult(info);
    }
}
