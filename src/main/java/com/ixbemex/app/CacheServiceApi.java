/*
 * Declares the per-URL operations a bound client uses: starting, queuing and deleting downloads,
 * and reading or setting the fields that AudioCacheMap and CacheItem hold, such as pin, progress,
 * state and paths.
 */
package com.ixbemex.app;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on AudioCacheService.
 */
public interface CacheServiceApi {
    boolean download(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent waitingIntent);

    boolean deleteCachedFile(String uri);

    String getCacheDirPath();

    CacheItem getItem(String url);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    void setPinned(String uri, boolean pinned);

    void setProgress(String uri, int progress);

    void setState(String uri, CacheItem.State state);

    void setProgressState(String uri, int progress, CacheItem.State state);

    String getFilePath(String uri);

    String getPartialPath(String uri);
}
