package com.garnevia.laguadabandoffline;

/**
 * A stream server's status, as the line of its SHOUTcast-style 7.html page gives it: current
 * listeners, status (1 online), peak, max and unique listeners, bitrate and song title.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no status".
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page, markup stripped;
     * the song title may hold commas. Other text throws IllegalArgumentException.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + page);
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
