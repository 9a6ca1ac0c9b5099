/*
 * Holds one playlist track: its text fields and its AudioSource. The source decides whether the
 * uri is read as an asset name or as a URL. Instances travel between components as a Parcelable
 * made of a single string array.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a bundled track the uri is the file's name in the playlist's asset
 * folder; otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

    public String title = "";
    public String description = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * New items default to ASSET, so the no-argument constructor and empty() describe a bundled
     * track.
     */
    public AudioSource cache = AudioSource.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, AudioSource source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.cache = source;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return cache == AudioSource.ASSET;
    }

    /** Whether the track can be downloaded to the cache. */
    public boolean isCacheable() {
        return cache == AudioSource.REMOTE;
    }

    /** Whether the track's URL is worth showing to others. */
    public boolean showsUri() {
        return cache != AudioSource.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Two items are the same track only if both the source and the uri match; title and other
        // text are not compared. For example, a cached copy and the asset with the same uri are
        // different tracks.
        return other != null && cache == other.cache && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Returns false when either argument is null.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order must match the indexes read in createFromParcel.
        dest.writeStringArray(new String[] { title, description, uri, artist, album, year, cache.name() });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String[] fields = source.createStringArray();
            // Index 2 holds the uri and indexes 0 and 1 hold title and description, following the
            // order written in writeToParcel. The source name at index 6 must be an AudioSource
            // constant.
            AudioItem item = new AudioItem(fields[2], fields[0], fields[1], AudioSource.valueOf(fields[6]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
