/*
 * Holds the tracks, a current index and the modes; advance and previous walk a play order that is
 * the item order when sequential and a shuffled list of item indexes otherwise. PlaylistBuilder
 * makes a playlist straight from four parallel string arrays, while PlaylistExpander also fetches
 * each FEED entry over the network and splices in its RSS or M3U tracks, so it must run off the
 * main thread. PlaylistLoader saves a playlist as JSON with a timestamp in the app's private files
 * and reads it back; toJson and fromJson define that format, which keeps tracks, modes and the
 * current index but not the shuffle order or playback state.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track, the repeat and shuffle modes that decide which
 * track follows, and the playback state the screens show for it. The id is the playlist's path,
 * which is also the asset folder of its bundled tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** How a playlist is built: from the resource arrays as they are. */
    public enum PlaylistBuildMode { AUTOMATIC }

    public String id = "";
    public String name = "";
    public String description;
    public String artwork;
    public String category;
    public String author;
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffled: indexes of items. */
    private final List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem then returns null; setCurrentIndex stores any
     * value unchecked.
     */
    private int currentIndex = -1;

    /** A playlist needs no check across instances; kept for its callers. */
    public static void validate() {
    }

    /** Whether the track types hold a feed or playlist URL, whose entries come from expanding. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only indexes present in both arrays are checked; a type that names no source throws
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioSource.forType(types[i]) == AudioSource.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Whether the track at the index can be handed to the player. */
    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        // FEED entries are refused, as is a track whose uri is empty.
        return item != null && item.cache != AudioSource.FEED && item.uri.length() > 0;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem's isSameTrack; among duplicates the first wins, and -1 means
            // none.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the uri; the first of duplicate uris wins, and -1 means none.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other is the same playlist, maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Equal ids make two instances the same playlist, e.g. one built from resources and one
        // read back by PlaylistLoader.
        return other != null && id.equals(other.id);
    }

    /** Whether the other is this very instance. */
    public boolean isSameAs(Playlist other) {
        return other == this;
    }

    /** Whether the other plays the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // The shuffle mode counts, so the same tracks sequential and shuffled differ; other must
        // not be null.
        if (other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // Shuffled copies match only if their drawn orders are equal too; one from fromJson has an
        // empty order until playPosition draws one.
        return shuffleMode == ShuffleMode.SEQUENTIAL || shuffleOrder.equals(other.shuffleOrder);
    }

    /** Draws a new play order for shuffle mode, starting at the current track. */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // A new Random per call, so every shuffle draws a fresh order.
        Collections.shuffle(shuffleOrder, new Random());
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value rather than the element at that
            // position; e.g. current 2 and drawn [3, 2, 0, 1] become [2, 3, 0, 1], so play carries
            // on from the current track.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The position of the current track in the play order. */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        // The order is redrawn whenever its size no longer matches the items, e.g. after tracks
        // change or after fromJson leaves it empty.
        if (shuffleOrder.size() != items.size()) {
            shuffle();
        }
        // -1 when currentIndex is not in the order, as with no current track, so advance then goes
        // to play position 0.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int atPlayPosition(int position) {
        // Turns a play position into an item index; in shuffle mode the position must lie within
        // the order.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : shuffleOrder.get(position);
    }

    /**
     * Moves to the track that follows. At the end of a track, ONE_TRACK repeats it, and past the
     * last track only ALL_TRACKS starts over; a listener's skip always goes round. Returns false
     * when no track follows.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps currentIndex and reports true; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = playPosition() + 1;
        // Example with three items: from position 2 next is 3; a track ending with repeat OFF
        // stops with false, any other case wraps to position 0.
        if (next >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = atPlayPosition(next);
        return true;
    }

    /** Moves to the track before, going round from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Ignores the repeat mode; from position 0, or with no current track (position -1),
            // the step lands below zero and wraps to the last position, e.g. 2 of three items.
            int position = playPosition() - 1;
            currentIndex = atPlayPosition(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Saves items, modes and the current index, not the shuffle order or playback state; org.json
     * drops a key whose value is null, so a null description, artwork, category or author is left
     * out.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("source", item.cache.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("artwork", artwork).put("category", category).put("author", author).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.name = json.getString("name");
        // optString with a null fallback turns keys left out by toJson back into null.
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.folder = json.getString("folder");
        // A name that matches no constant throws IllegalArgumentException from valueOf, which is
        // not a JSONException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Restored unchecked; an index past the tracks makes getCurrentItem return null.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                    track.getString("description"), AudioSource.valueOf(track.getString("source")));
            item.artist = track.getString("artist");
            item.album = track.getString("album");
            item.year = track.getString("year");
            playlist.items.add(item);
        }
        return playlist;
    }

    /** Builds a screen's playlist from its path, modes and resource arrays. */
    public static class PlaylistBuilder {

        public String path = "";
        public PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that shows the playlist. */
        public String className;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds a track per entry of the four parallel arrays of files, titles, descriptions and types. */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            // Each call appends to the tracks, in call order.
            Resources res = context.getResources();
            addTracks(tracks, res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            // The name is what follows the last slash, e.g. "music/titanic" gives "titanic"; a
            // path without a slash is its own name.
            playlist.name = path.substring(path.lastIndexOf('/') + 1);
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            // Shuffled while currentIndex is still -1, so no track is forced to the front of the
            // drawn order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static void addTracks(List<AudioItem> tracks, String[] files, String[] titles, String[] descriptions, String[] types) {
        // The files array sets the count; titles, descriptions and types must be at least as long,
        // or indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioSource.forType(types[i])));
        }
    }

    /**
     * Builds a playlist from the resource arrays, fetching each feed or playlist URL among them
     * and putting its entries in its place as remote tracks.
     */
    public static class PlaylistExpander {

        public String description;
        public String artwork;
        public String category;
        public String author;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses PlaylistLoader's states; volatile so a cancel from another thread is seen by the
         * expanding thread.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending expander becomes RUNNING; a cancelled one stays cancelled and returns
            // before its first entry.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            List<AudioItem> listed = new ArrayList<>();
            addTracks(listed, files, titles, descriptions, types);
            for (AudioItem item : listed) {
                // Checked before each entry, so a cancel takes effect between fetches, not during
                // one.
                if (isCancelled()) {
                    return this;
                }
                if (item.cache == AudioSource.FEED) {
                    try {
                        // A feed's entries take the FEED entry's place, keeping the arrays' order;
                        // one unreachable feed fails the whole expansion.
                        tracks.addAll(readFeed(fetch(item.uri)));
                    } catch (IOException e) {
                        state = PlaylistLoader.State.FAILED;
                        return this;
                    }
                } else {
                    tracks.add(item);
                }
            }
            // Only a run not cancelled in the meantime becomes DONE.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // FAILED, CANCELLED or never run all give null; unlike PlaylistBuilder, the modes keep
            // their defaults, sequential with repeat off.
            if (state != PlaylistLoader.State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.author = author;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Reads the whole body without a status check; for an error status getInputStream throws, so
     * the IOException reaches the caller.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return readText(in);
        } finally {
            connection.disconnect();
        }
    }

    /** The stream's whole text, as UTF-8. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        // Bytes are gathered first and decoded once, so a multi-byte character split across two
        // buffers still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Non-greedy with DOTALL, so each match stops at the nearest closing tag and may span lines.
     */
    private static final Pattern RSS_ITEM = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
    private static final Pattern RSS_TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    /**
     * Takes a double-quoted url attribute from the first enclosure tag; single quotes do not
     * match.
     */
    private static final Pattern RSS_ENCLOSURE = Pattern.compile("<enclosure[^>]*url=\"([^\"]*)\"");

    /**
     * The tracks of an RSS feed (each item's title and enclosure) or of an M3U playlist (each URL,
     * titled by the #EXTINF line before it).
     */
    static List<AudioItem> readFeed(String text) {
        List<AudioItem> tracks = new ArrayList<>();
        // Any text that contains "<rss" is read as RSS; everything else is read as M3U.
        if (text.contains("<rss")) {
            Matcher item = RSS_ITEM.matcher(text);
            while (item.find()) {
                Matcher enclosure = RSS_ENCLOSURE.matcher(item.group(1));
                Matcher title = RSS_TITLE.matcher(item.group(1));
                // Items without an enclosure url are skipped and a missing title becomes empty;
                // titles are kept as written, so CDATA markers or entities stay in them.
                if (enclosure.find()) {
                    tracks.add(new AudioItem(enclosure.group(1), title.find() ? title.group(1).trim() : "", "", AudioSource.REMOTE));
                }
            }
            return tracks;
        }
        String title = "";
        // Splits on LF or CRLF.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                // Example: "#EXTINF:123,Artist - Song" gives "Artist - Song"; with no comma
                // indexOf is -1, so the whole line, "#EXTINF:" included, becomes the title.
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // Each URL line uses and then clears the pending title, so a URL without its own
                // #EXTINF gets an empty one; other # lines are skipped.
                tracks.add(new AudioItem(line, title, "", AudioSource.REMOTE));
                title = "";
            }
        }
        return tracks;
    }

    /** Reads a playlist saved in the app's files, or writes one there with the time it was saved. */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while open reads.
         */
        public volatile State state = State.PENDING;

        /** When the playlist read was saved, in milliseconds. */
        public long timestamp;

        /**
         * The playlist write saves; null for a loader that only reads.
         */
        private final Playlist playlist;
        /**
         * Set only by a successful open; read needs that first, or it meets a null value.
         */
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the saved file and its timestamp; a missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                String text = readText(in);
                // A cancel during the read returns without error, leaving state CANCELLED and
                // nothing parsed.
                if (isCancelled()) {
                    return;
                }
                saved = new JSONObject(text);
                // The timestamp key is required; a file without it fails like malformed JSON.
                timestamp = saved.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                // Wrapped as IOException so callers handle a single exception type.
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Parses on every call, so each call returns a new Playlist.
                return fromJson(saved.getJSONObject("playlist"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is the write time in milliseconds since the epoch, which open
                // reads back; the no-argument loader has no playlist to write.
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
