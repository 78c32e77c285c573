/*
 * Tracks per-URL download records in an access-ordered LinkedHashMap capped at a capacity. When
 * the map grows past it, the least recently touched unpinned records are evicted and their files
 * deleted through FileDeleteTask. Every method that goes through get or obtain counts as an access
 * and moves the URL to the most recent end, while containsKey does not. write and read round-trip
 * the map as lines in recency order, and mergeFrom copies records between maps. State changes go
 * to statusListener and eviction deletions to deleteListener.
 */
package com.ixbemex.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of a cache file by URL, in least recently used order. The service, the loader and the
 * updater use a map from several threads, so every call holds its lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder under the app's cache directory that holds the downloaded files; AudioCacheService
     * sets it in onCreate.
     */
    static String cacheDir = "";

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument true makes iteration run from least to most recently accessed, which both
     * put's eviction scan and the order of write's lines rely on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * The file of a URL in the cache folder: a hash of the whole URL, so two URLs never share a
     * file, then the URL's last path segment.
     */
    static String pathFor(String url) {
        // With no slash the whole URL is used, and characters other than letters, digits, dot,
        // underscore and hyphen become underscores. So "a b.mp3" turns into "a_b.mp3", and a URL
        // ending in a slash gives an empty name.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, Integer.toHexString(url.hashCode()) + "-" + name).getPath();
    }

    /**
     * The downloader writes the URL's file here first and moves it when it is complete.
     */
    public static String createPartialPath(String url) {
        return pathFor(url) + ".part";
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * A finished download pins its item and a delete unpins it.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    public synchronized String getFilePath(String url) {
        return pathOf(url, items.get(url));
    }

    private static String pathOf(String url, CacheItem item) {
        // getFilePath therefore never returns an empty string, even for a URL that isn't tracked.
        return item != null && item.filePath.length() > 0 ? item.filePath : pathFor(url);
    }

    public synchronized String getPartialPath(String url) {
        CacheItem item = items.get(url);
        // Unlike getFilePath there is no fallback here, so an untracked URL gives an empty string.
        return item != null ? item.partialPath : "";
    }

    public synchronized void setFilePath(String url, String path) {
        obtain(url).filePath = path;
    }

    public synchronized void setPartialPath(String url, String path) {
        obtain(url).partialPath = path;
    }

    public synchronized void setPinned(String url, boolean pinned) {
        obtain(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setProgressState(String url, int progress, CacheItem.State state) {
        obtain(url).progress = progress;
        // The lock is reentrant, so calling setState while holding it is allowed, and progress is
        // already stored when the listener hears of the state.
        setState(url, state);
    }

    /**
     * The status listener hears of every change of state.
     */
    public synchronized void setState(String url, CacheItem.State state) {
        CacheItem item = obtain(url);
        if (item.state != state) {
            item.state = state;
            // Reading the volatile field once means a concurrent change to null can't land between
            // the check and the call; the listener runs while this map's lock is held.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    }

    /**
     * Adds the other map's items that this one lacks; items already here are kept as they are.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Only one lock is held at a time, so two maps merging into each other at once can't
        // deadlock on lock order.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = new CacheItem();
                    item.state = entry.getValue().state;
                    item.filePath = entry.getValue().filePath;
                    item.partialPath = entry.getValue().partialPath;
                    item.pinned = entry.getValue().pinned;
                    item.progress = entry.getValue().progress;
                    // Entries arrive in the other map's recency order, so the copied items keep
                    // their relative order and may evict unpinned items already here.
                    put(entry.getKey(), item);
                }
            }
        }
    }

    /**
     * One line an item: URL, state, pinned, progress, file path and partial path, tab separated.
     */
    public synchronized void write(Writer writer) throws IOException {
        // Iterating the entry set is not an access, so writing leaves the recency order as it was,
        // and the file lists items least recent first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t" + item.progress
                    + "\t" + item.filePath + "\t" + item.partialPath + "\n");
        }
    }

    /**
     * Reads what write wrote, adding the items that this map lacks.
     */
    public synchronized void read(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields: a line ending in two tabs gives six fields
            // with it but four without, so an item with an empty partial path would otherwise be
            // skipped.
            String[] fields = line.split("\t", -1);
            // Lines of the wrong shape and URLs already present are skipped silently, so existing
            // items win over the file.
            if (fields.length != 6 || items.containsKey(fields[0])) {
                continue;
            }
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.State.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
            item.pinned = Boolean.parseBoolean(fields[2]);
            item.filePath = fields[4];
            item.partialPath = fields[5];
            put(fields[0], item);
        }
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    /**
     * Past the capacity the least recently used unpinned items, other than the one just added,
     * are dropped and their files deleted.
     */
    private void put(String url, CacheItem item) {
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: capacity 2 holds unpinned A and pinned B; adding C removes A and the scan stops
        // at size 2. If A were pinned too, the scan ends with all three kept, so pinned items can
        // push the size past capacity.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(url)) {
                iterator.remove();
                deleteFile(entry.getKey(), pathOf(entry.getKey(), entry.getValue()));
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // A file that doesn't exist is skipped, so the item is still dropped from the map but
        // deleteListener hears nothing for it.
        if (!new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }
}
