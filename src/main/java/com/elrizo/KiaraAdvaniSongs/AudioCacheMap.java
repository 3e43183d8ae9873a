/*
 * Keeps the cache entries in a LinkedHashMap in insertion order, so the first-added entry is the
 * eldest, and any put that takes the count past maxSize evicts that entry and deletes its
 * downloaded file. Setters create missing entries through obtain, while getters fall back to
 * CacheItem.empty() without adding one. Every access to items happens under this object's lock.
 * The status listener is called after that lock is released, but the delete listener runs inside
 * it during an evicting put.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of the audio cache, keyed by URL, oldest first. Past the size it is given, the
 * oldest entry goes and its downloaded file is deleted. A cache file in internal storage is a JSON
 * array of the entries.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from_uri, String filepath, boolean deleted);
    }

    /**
     * With a limit of 0, any entry put into it is evicted by that same put, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before use, so another thread may
     * replace or clear them at any time.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion. With maxSize 3, the fourth
                // distinct key makes size() 4, so the first-inserted entry is removed and its file
                // deleted.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        final DeleteListener listener = deleteListener;
        // Only a downloaded entry with a non-empty path has a file to delete, and the listener
        // also hears about a delete that failed.
        if (item.downloaded && item.filePath.length() > 0) {
            final boolean deleted = new File(item.filePath).delete();
            if (listener != null) {
                listener.onDeleted(item.url, item.filePath, deleted);
            }
        }
    }

    /**
     * Callers must hold the lock. Inserting a missing key can evict the eldest entry and delete
     * its file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener hears the change, if it is one.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // Setting the status an entry already has returns early and notifies nobody.
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        final AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatusAt(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).statusPosition = position;
        }
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setSize(String key, long size) {
        obtain(key).size = size;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * A file in the cache directory for the URL: the hash of the URL, then its last segment.
     */
    public String createFilePath(String url) {
        final String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
    }

    public String getTempPath(String key) {
        final String path = getFilePath(key);
        return path.length() > 0 ? FileDownloader.getTempPath(path) : "";
    }

    /**
     * The app's audio folder on external storage.
     */
    public String getDirectory() {
        // For this package it resolves to <external
        // storage>/Android/data/com.elrizo.KiaraAdvaniSongs/files/Music.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    private synchronized List<CacheItem> entries() {
        // The copy is taken under the lock, so callers can iterate after releasing it while other
        // threads change the map.
        return new ArrayList<>(items.values());
    }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock, and this map's lock is taken once
        // per item, so the two locks are never held together. Items are shared by reference, and
        // each put may evict this map's eldest entry.
        for (CacheItem item : other.entries()) {
            synchronized (this) {
                if (!items.containsKey(item.url)) {
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Writes the entries to the named file in internal storage.
     */
    void save(Context context, String filename) throws IOException {
        // Entries are written eldest first, so load re-inserts them in the same order and keeps
        // the eviction order. Each status is stored by its enum name.
        final JSONArray json = new JSONArray();
        try {
            for (CacheItem item : entries()) {
                json.put(new JSONObject()
                    .put("url", item.url)
                    .put("filePath", item.filePath)
                    .put("size", item.size)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("statusPosition", item.statusPosition));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the named file from internal storage. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map gets the default size, so a file with more entries than that evicts its earliest
        // ones during the load and deletes their files, with no listener to hear it.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A missing file makes openFileInput throw FileNotFoundException, which the catch below
        // does not take, so it reaches the caller unchanged.
        try (InputStream in = context.openFileInput(filename)) {
            final JSONArray json = new JSONArray(StorageUtils.readText(in));
            for (int i = 0; i < json.length(); i++) {
                final JSONObject o = json.getJSONObject(i);
                final CacheItem item = map.obtain(o.getString("url"));
                item.filePath = o.getString("filePath");
                item.size = o.getLong("size");
                item.downloaded = o.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.statusPosition = o.getInt("statusPosition");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
