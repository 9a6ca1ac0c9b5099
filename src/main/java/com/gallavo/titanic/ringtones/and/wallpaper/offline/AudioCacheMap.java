/*
 * Maps each source URI to its CacheItem: path, downloaded flag, progress and state. The setters
 * create entries on demand, while the getters leave the map unchanged. toJson and fromJson convert
 * the map to and from one JSON object, and that same JSON string is what goes into a Parcel. This
 * is how AudioCacheSaver and AudioCacheLoader pass the index between services and the private
 * file. Only setStatus notifies the listener.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: a CacheItem per source URI. It travels to and from the saver and loader
 * services as a Parcelable, and is stored as JSON.
 */
public class AudioCacheMap implements CacheCallback, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the source URIs exactly as passed in, so two spellings of one URI are two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Only one listener at a time; setting a new one replaces the old. It is never written to JSON
     * or to a Parcel.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an entry for an unknown URI, so any setter call makes contains(fromUri)
     * true afterwards.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Unlike item(), this adds nothing for an unknown URI; it returns CacheItem.empty()
        // instead.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getAudioCacheDir() {
        // Depends on AndromoApplication.getInstance() being set, which holds once the Application
        // has been constructed.
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Changes only the progress value and does not notify the listener.
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is stored before setStatus, so a listener called from there already sees the
        // new progress.
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        item(fromUri).state = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Both conditions are needed: an entry counts as cached only if it is marked downloaded
        // and has a non-empty path.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        // Appends ".tmp" to the stored path, so the temporary file sits next to the final one.
        return getPath(fromUri) + ".tmp";
    }

    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // For a URI whose last segment is song.mp3, this gives audio_cache/<current
        // millis>_song.mp3 under the app's files directory. A URI with no path segment uses
        // "track". The time prefix keeps repeated downloads of one name apart.
        return new File(getAudioCacheDir(), System.currentTimeMillis() + "_" + (name != null ? name : "track")).getAbsolutePath();
    }

    /** The index as JSON: each URI with its path, downloaded flag, progress and state. */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each URI maps to an object with path, downloaded, progress and state, and state is
            // stored as the enum constant's name.
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                    .put("progress", item.progress).put("state", item.state.name()));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        // Every field is required: getString, getBoolean and getInt throw JSONException when one
        // is missing. valueOf accepts only names of existing CacheState constants.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole index goes into the Parcel as one JSON string. Any serialization failure
            // is rethrown unchecked, because writeToParcel cannot declare JSONException.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
