/*
 * A mutable record of one URL's download (state, file and partial paths, pin flag and progress),
 * read and written by its AudioCacheMap under the map's lock.
 */
package com.ixbemex.app;

/**
 * One URL tracked by an AudioCacheMap. An empty filePath means the file named from the URL in the
 * cache folder.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public State state = State.READY;
    public String filePath = "";
    public String partialPath = "";
    public boolean pinned;
    public int progress;

    /**
     * This stands for a URL that is not tracked; changing it changes no map.
     */
    public static CacheItem empty() {
        // A new instance each call, so no two callers share it.
        return new CacheItem();
    }
}
