/*
 * Holds a track's text fields and classifies its url by its prefix: http or https in any letter
 * case is remote, a leading '/' is local, and anything else is an asset name. The same seven
 * fields go out and come back in a fixed order through both JSON and Parcel. equals compares all
 * seven, while hashCode uses only url, so equal items hash alike.
 */
package com.garnevia.laguadabandoffline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its url is a file name in the playlist's asset folder, an absolute
 * local path or a remote http(s) URL; its track type says whether it is a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.AUDIO);
    }

    boolean isRemote() {
        return (url != null) && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset() {
        return (url != null) && !isRemote() && !url.startsWith("/");
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the URL and drops one trailing '/', so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * True when both items play the same source.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Unlike equals, this looks only at url: two items with the same url and different titles
        // count as the same source, and a null url never matches.
        return (a != null) && (b != null) && (a.url != null) && a.url.equals(b.url);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && (trackType == item.trackType)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year);
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        // org.json's put removes a key whose value is null, so unset fields are left out and
        // fromJson reads them back as null through optString(name, null); trackType must be set,
        // since name() is called on it.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("trackType", trackType.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.optString("trackType", TrackType.AUDIO.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR must read in exactly this order; trackType goes out by name, so it must not be
        // null here.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
