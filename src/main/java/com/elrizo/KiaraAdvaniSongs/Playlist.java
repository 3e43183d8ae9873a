/*
 * Playlist holds a playlist's details and tracks, and toJson and fromJson convert them to and from
 * JSON. PlaylistLoader stores that JSON, wrapped with a save time, in a private internal-storage
 * file. Its state is volatile and public, and end() never overwrites CANCELLED. PlaylistExpander
 * is a Playlist that fills its tracks from parallel arrays and then yields an independent Playlist
 * through toJson and fromJson. The loader's cancel is a state value, while the expander's cancel
 * is a separate flag.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file in internal storage is a JSON object with the time it
 * was saved ("timestamp", in milliseconds) and the playlist ("playlist").
 */
public class Playlist {
    public String id;
    public String title;
    public String name;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String source;
    public long creationTimestamp;
    public String category;
    public String author;
    public String thumbnail;
    public String properties;
    public String metadata;
    public String attributes;
    public String extras;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * The name starts equal to the title.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.name = title;
    }

    JSONObject toJson() throws JSONException {
        // Each track becomes an object with name, title, path, description and type, in list
        // order.
        final JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject()
                .put("name", track.name)
                .put("title", track.title)
                .put("path", track.path)
                .put("description", track.description)
                .put("type", track.type));
        }
        // org.json's put drops a key whose value is null, so null fields are left out and fromJson
        // reads them back as null. creationTimestamp is a primitive and is always written.
        return new JSONObject()
            .put("id", id)
            .put("title", title)
            .put("name", name)
            .put("description", description)
            .put("album", album)
            .put("artist", artist)
            .put("year", year)
            .put("source", source)
            .put("creationTimestamp", creationTimestamp)
            .put("category", category)
            .put("author", author)
            .put("thumbnail", thumbnail)
            .put("properties", properties)
            .put("metadata", metadata)
            .put("attributes", attributes)
            .put("extras", extras)
            .put("tracks", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // The constructor copies title into name, but the next line overwrites it, so a JSON
        // object without "name" gives a null name.
        final Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
        p.name = json.optString("name", null);
        p.description = json.optString("description", null);
        p.album = json.optString("album", null);
        p.artist = json.optString("artist", null);
        p.year = json.optString("year", null);
        p.source = json.optString("source", null);
        // optLong gives 0 when the key is missing or not a number.
        p.creationTimestamp = json.optLong("creationTimestamp");
        p.category = json.optString("category", null);
        p.author = json.optString("author", null);
        p.thumbnail = json.optString("thumbnail", null);
        p.properties = json.optString("properties", null);
        p.metadata = json.optString("metadata", null);
        p.attributes = json.optString("attributes", null);
        p.extras = json.optString("extras", null);
        // Unlike the other keys, "tracks" is required: a missing or non-array value throws
        // JSONException.
        final JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject t = items.getJSONObject(i);
            // AudioItem takes path, title, description and type in that order, and name is set
            // separately.
            final AudioItem track = new AudioItem(t.optString("path", null), t.optString("title", null),
                t.optString("description", null), t.optString("type", null));
            track.name = t.optString("name", null);
            p.tracks.add(track);
        }
        return p;
    }

    /**
     * Reads a playlist file, or writes one with the current time. The state becomes CANCELLED when
     * a PlaylistManager cancels the request, and a finished read or write leaves that state alone.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, LOADING, SAVING, EXPANDING, DONE, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        /**
         * When the file read was saved, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file from internal storage. A missing file throws FileNotFoundException,
         * content that is not a playlist file leaves the FAILED state.
         */
        public void readFile(Context context, String filename) throws IOException {
            state = State.LOADING;
            // FAILED stays the outcome unless parsing reaches the last step. Any exception,
            // including an IOException that propagates, ends in FAILED, or leaves CANCELLED as it
            // is.
            State result = State.FAILED;
            try (InputStream in = context.openFileInput(filename)) {
                final JSONObject json = new JSONObject(StorageUtils.readText(in));
                // A missing "timestamp" or "playlist" key is handled the same way as text that
                // cannot be parsed.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                result = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                end(result);
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the playlist that was read, written or given to the constructor, and ignores
            // the context. A failed read leaves the previous value. The no-argument constructor
            // gives null until a read succeeds.
            return playlist;
        }

        /**
         * Writes the playlist to the named file in internal storage, stamped with the current time.
         */
        public void writeFile(Context context, String filename) throws IOException {
            state = State.SAVING;
            State result = State.FAILED;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is set before the write, so a failed write still changes it.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                    .toString().getBytes("UTF-8"));
                result = State.DONE;
            } catch (JSONException e) {
                // Wrapped so writeFile only throws IOException. The finally block records FAILED
                // before the exception propagates.
                throw new IOException(e);
            } finally {
                end(result);
            }
        }

        private void end(State s) {
            if (state != State.CANCELLED) {
                state = s;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            // For a loader, EXPANDING does not count as running.
            return isLoading() || isSaving();
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Expands a playlist into tracks from arrays of files, titles, descriptions and types. The
     * details set on the expander go to the playlist it makes.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Separate from cancelled: a cancel does not change this state, and expand still ends in
         * DONE after stopping early.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * One track per file, with the title, description and type at the same index. A cancel
         * stops the expansion. toPlaylist() then gives the playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.State.EXPANDING;
            // A fresh list on each call, so expanding twice does not append to the first result.
            tracks = new ArrayList<>();
            // The other three arrays must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. With 3 files and 2 titles it fails at index 2.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = PlaylistLoader.State.DONE;
            return this;
        }

        /**
         * A new playlist with this expander's id, title, details and tracks, or null once
         * cancelled.
         */
        public Playlist toPlaylist() {
            if (cancelled) {
                return null;
            }
            try {
                // The JSON round trip copies every detail into a plain Playlist with new AudioItem
                // objects, so later changes to the expander do not reach it.
                return fromJson(toJson());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.EXPANDING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }
}
