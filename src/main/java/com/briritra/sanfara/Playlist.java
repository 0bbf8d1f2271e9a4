/*
 * Keeps a screen's tracks in items and a separate playing order of item indexes; currentIndex is
 * always an item index, and navigation looks up its position in order. PlaylistBuilder creates a
 * Playlist either straight from resource arrays or, off the UI thread, by fetching M3U entries,
 * and build() then applies shuffle and the current track. PlaylistFile stores toJson output under
 * a saved-at time and reads it back through fromJson. readHeader must run before readPlaylist,
 * since the latter only parses the JSON the former kept.
 */
package com.briritra.sanfara;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, its shuffle order and its repeat mode. It is
 * built from a screen's four string arrays, expanded (M3U entries fetched and read into tracks)
 * and kept as a JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: a person asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Identity used by isSamePlaylist; a list with a null id never matches another instance.
     */
    public String id;
    public String title;
    /** The assets sub-folder that asset tracks are read from. */
    public String assetFolder;
    /** The screen that owns the list, reopened from the playback notification. */
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * An index into items, not a position in order; -1 means no current track.
     */
    public int currentIndex = -1;
    /** The player's state while it plays this list, as the service last reported it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in playing order; the identity order unless shuffled. */
    private final List<Integer> order = new ArrayList<Integer>();

    /**
     * The order starts as the identity, e.g. three tracks give [0, 1, 2].
     */
    Playlist(List<AudioItem> tracks) {
        items.addAll(tracks);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Whether a screen's list has entries that must be expanded off the UI thread: M3U playlists
     * whose lines become tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Bounded by the shorter array; only the types are inspected, and the file names just
        // limit how many entries count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its list with the service's; lists need no preparation. */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values become -1, e.g. 5 in a three-track list.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex itself may be -1.
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameItem and returns the first match, so a duplicate track later in
            // the list is never found.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null uri are skipped, and a null argument matches nothing because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back in playing order; before the first track it wraps round to the last. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // With order [2, 0, 1] and current 0, the position is 1, so the step is 0 and track 2
        // becomes current. From track 2 the step is -1 and wraps to track 1. With no current
        // track, indexOf gives -1, so the step is -2 and also wraps to the last.
        int step = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(step < 0 ? order.size() - 1 : step);
    }

    /**
     * Steps on in playing order and returns whether there is a track to play. At the end of a
     * track, ONE_TRACK stays on it, and after the last track only ALL_TRACKS starts again; a
     * person's step always wraps round.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Stays on the track only when one is current; with currentIndex -1 it falls through and
        // picks the first track in order.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, indexOf gives -1, so the step is 0 and the first track in playing
        // order is chosen.
        int step = order.indexOf(currentIndex) + 1;
        if (step >= order.size()) {
            // The false result leaves currentIndex on the last track rather than clearing it.
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = order.get(step);
        return true;
    }

    /** Draws a new playing order; the current track comes first in it. */
    public void shuffle() {
        // Only the playing order is permuted; items keep their positions, so indexes held
        // elsewhere stay valid.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove(Object), taking out the value currentIndex; a
            // plain int would remove by position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Whether the other list is this playlist, in this or another instance. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id makes this false even against an instance with the same tracks; isSameAs
        // catches the same-instance case before calling it.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other object is this list with the same tracks in the same order, at the same current track. */
    public boolean isSameAs(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // Comparing order means the same tracks in a different shuffle count as a different list.
        if (list.size() != size() || list.currentIndex != currentIndex || !list.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the order so a shuffle survives reloading; playbackState is not written. org.json
     * drops keys whose value is null, so null fields are simply absent.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("assetFolder", assetFolder);
        json.put("activityClassName", activityClassName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("order", new JSONArray(order));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // fromJson reads this back with valueOf, which throws IllegalArgumentException, not
            // JSONException, for a name that is no constant.
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            // optString gives "" for an absent key, so a track fields saved as null come back as
            // empty strings.
            AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            tracks.add(item);
        }
        Playlist playlist = new Playlist(tracks);
        // The null default keeps absent top-level keys null instead of turning them into "".
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.assetFolder = json.optString("assetFolder", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        // The saved order is used only when its length matches the track count; otherwise the
        // identity order from the constructor stays.
        if (order.length() == tracks.size()) {
            playlist.order.clear();
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
        }
        // Set after the tracks exist so the range check applies; a missing key gives -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist: on a screen from its four arrays as they are, in a playlist manager with
     * its M3U entries fetched and read into tracks.
     */
    public static class PlaylistBuilder {
        /** The playlist's identity, also the assets sub-folder of its asset tracks. */
        public String assetPath;
        public String title;
        public String activityClassName;
        /**
         * build() does not read this field.
         */
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because expansion runs on a worker thread while other threads
         * poll the state and call cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is ignored, and assetPath and title stay null until assigned, so a list
         * built this way has a null id unless assetPath is set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.assetPath = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four arrays as they are, without fetching anything. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // The loop is bounded by files; titles, descriptions and types must be at least as
            // long, or indexing throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, reading each M3U entry from its URL into the tracks
         * it lists. A list that can't be fetched fails the whole expansion.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is set before anything else, so isPending turns false at once. running is
            // cleared in the finally block even when an entry throws.
            started = true;
            running = true;
            try {
                // A cancel stops the loop between entries; tracks already added stay in the list,
                // but build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    } else if (!addM3uTracks(files[i], descriptions[i])) {
                        failed = true;
                        break;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private boolean addM3uTracks(String url, String description) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Each of connecting and reading may wait up to 10 seconds before failing with an
                // IOException.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    // Any status other than 200, e.g. 404, fails this list without reading a body.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    String trackTitle = null;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        // The title after the first comma applies to the next location line only,
                        // e.g. "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a comma
                        // the title is null, and the line itself is used as the title.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String location = new URL(new URL(url), line).toString();
                            tracks.add(new AudioItem(location, trackTitle != null ? trackTitle : line, description,
                                    isAudioFile(location) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM));
                            trackTitle = null;
                        }
                    }
                    return true;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /** A URL that names an audio file is a remote file; any other is a live stream. */
        private static boolean isAudioFile(String url) {
            String path = url.toLowerCase();
            int query = path.indexOf('?');
            path = query < 0 ? path : path.substring(0, query);
            return path.matches(".*\\.(mp3|ogg|wav|m4a|aac|flac|opus)$");
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            // Even a partly filled track list is discarded when either flag is set.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.id = assetPath;
            playlist.assetFolder = assetPath;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new list's currentIndex is still -1 here, so shuffle does not move the chosen
            // track to the front; setCurrentIndex runs only afterwards.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. The file starts with
     * the time it was saved at, which readHeader gives as timestamp.
     */
    public static class PlaylistFile {
        /**
         * Public and volatile, so one thread can set CANCELLED while another reads or writes.
         */
        public enum LoadState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its saved-at time; throws FileNotFoundException when there is none. */
        public void readHeader(Context context, String filename) throws IOException {
            // Overwrites any earlier state, so a cancel counts only if it is set after reading has
            // begun.
            state = LoadState.READING;
            InputStream in = context.openFileInput(filename);
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel returns with json left unset, so a later readPlaylist throws
                    // FileNotFoundException.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A missing or non-numeric savedAt is a JSONException, which sets FAILED.
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                // On success the state stays READING; only readPlaylist moves it to READ.
                in.close();
            }
        }

        /** The playlist of the file whose header was read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new FileNotFoundException("No playlist file was read");
            }
            try {
                Playlist result = fromJson(json.getJSONObject("playlist"));
                // A cancelled read still returns the parsed list, but the state stays CANCELLED.
                if (!isCancelled()) {
                    state = LoadState.READ;
                }
                return result;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONObject file = new JSONObject();
                file.put("savedAt", System.currentTimeMillis());
                // Needs the constructor that takes a playlist; with the no-argument one, playlist
                // is null and toJson can't be called.
                file.put("playlist", playlist.toJson());
                out.write(file.toString().getBytes("UTF-8"));
                state = LoadState.WRITTEN;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Playlist can't be written", e);
            } finally {
                out.close();
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
