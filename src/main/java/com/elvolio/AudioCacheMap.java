package com.elvolio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the URI they were downloaded from. The service
 * uses it on the main thread while the saver, loader and updater use it on their own threads, so
 * every access holds the map's lock; the listeners are called after it is released.
 *
 * File form: plain UTF-8 text, one item a line, with the fields key, path, cached and status
 * separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Told when the map itself deletes a cached file (see mergeFrom).
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String name, boolean deleted);
    }

    /** A map that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "AudioCache";
    private static final String TEMP_SUFFIX = ".tmp";

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new LinkedHashMap<String, CacheItem>(capacity);
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of another map, whose entries are the newer ones. Where it has the key
     * cached, its entry wins; if this map had the key cached at another file, that file is
     * deleted and reported to deleteListener. Where it has the key uncached, an entry cached here
     * is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<String[]> deletions = new ArrayList<String[]>();
        Map<String, CacheItem> newer = other.snapshot();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                String key = entry.getKey();
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(key);

                if ((mine != null) && mine.cached) {
                    if (!item.cached) {
                        continue;
                    }
                    if (!mine.path.equals(item.path) && new File(mine.path).exists()) {
                        deletions.add(new String[] { key, mine.path });
                    }
                }
                items.put(key, item);
            }
        }

        for (String[] deletion : deletions) {
            boolean deleted = new File(deletion[1]).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(deletion[0], deletion[1], deleted);
            }
        }
    }

    /**
     * Copies of all entries.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem clone = new CacheItem();
            clone.path = item.path;
            clone.cached = item.cached;
            clone.status = item.status;
            clone.progress = item.progress;
            copy.put(entry.getKey(), clone);
        }
        return copy;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry of the key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the status, creating the entry if needed, and tells statusListener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The file for a URI in the cache directory: the hash of the whole URI keeps URIs that end
     * alike apart, the last path segment keeps the name readable.
     */
    public String buildPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = String.format("%08x", uri.hashCode());
        if ((segment != null) && (segment.length() > 0)) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The cache directory on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The file that a download of the key is written to before it becomes its path; empty when
     * the key has no path.
     */
    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        return (path.length() > 0) ? tempPath(path) : "";
    }

    /**
     * The temp file of a cache file (used by FileDownloader).
     */
    static String tempPath(String path) {
        return path + TEMP_SUFFIX;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Writes the map to the app file of the given name.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
            StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t"
                    + item.status.name() + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map from the app file of the given name. Throws FileNotFoundException when there is
     * no such file, and IOException when a line is not in the file form.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
            StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Bad line in " + filename + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.Status.valueOf(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad status in " + filename + ": " + line);
                }
                map.items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        return map;
    }
}
