/*
 * Runs an Android service that holds the in-memory AudioCacheMap for the selected cache file. It
 * drives separate downloader, saver, loader and updater services: it starts them with intents and
 * reacts to the local broadcasts they send back. Requests come in either through onStartCommand
 * actions or through direct calls on the bound instance. Each item status change stamps
 * lastChangeTime and is rebroadcast as STATUS_CHANGE. Downloads in flight are tracked in
 * activeUrls and activeDownloadCount under one foreground notification; when the count reaches
 * zero, unsaved changes are saved and foreground mode ends. The pendingSaveFile and
 * pendingLoadFile markers drop duplicate requests, and queuedLoadFile holds a load until the
 * running save reports back.
 */
package com.ixbemex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Name of the SharedPreferences file written by markNotFound. Its keys are
     * PREF_NOT_FOUND_PREFIX plus a cache filename, so the file "library" gives the key
     * "notfound_library".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * First constructor argument for every AudioCacheMap this class creates, so the field
     * initializer, onCreate and switchToFile all build maps the same way.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    
    /**
     * Static registry shared by every instance of this service in the process, keyed by cache
     * filename. It stays null until the first registerMap call, and findMap returns null until
     * then. ConcurrentHashMap rejects null values, which is why registerMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set from pendingSaveTime only when the saver reports SAVED, so a cancelled or failed save
     * leaves hasUnsavedChanges true.
     */
    private long lastSaveTime;
    /**
     * Stamped by mapStatusListener on every item status change, and by both LOADED paths so the
     * next save writes the loaded or merged data.
     */
    private long lastChangeTime;
    /**
     * Start time of the save in flight; it becomes lastSaveTime once that save completes.
     */
    private long pendingSaveTime;
    /**
     * Cache file that backs cacheMap; empty until switchToFile sets it. SAVE_CACHE and LOAD_CACHE
     * fall back to it, and it decides whether a downloader broadcast belongs to the current file.
     */
    String currentFilename = "";
    /**
     * File whose load is in flight, or empty. startLoader drops a repeat request for the same file
     * until a loader result broadcast clears the marker.
     */
    private String pendingLoadFile;
    /**
     * File whose save is in flight, or empty. startSaver drops a repeat request for it, and the
     * saver receiver accepts results only for this name.
     */
    private String pendingSaveFile;
    /**
     * URLs with a download in flight. The set is created lazily and set back to null each time a
     * removal empties it, so null and empty mean the same thing.
     */
    private Set<String> activeUrls;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * Incremented once per download started in foreground and decremented by the result handlers.
     * It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;

    private NotificationManager notificationManager;
    /**
     * One builder shared by the foreground start and progress updates, so each progress call
     * changes the same notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra listener; when non-null, mapStatusListener calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;
    /**
     * Load waiting for the running save to report back. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader or a matching LOADED clears it.
     */
    private String queuedLoadFile = "";

    /**
     * Turns deletions reported by the map into a DELETED broadcast on success, or an ERROR
     * broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed. onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY, then attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Attached to every map that becomes current. Each change makes hasUnsavedChanges true and is
     * sent as a STATUS_CHANGE broadcast carrying the state's enum name and the item URI.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.app.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.app.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance wrapped in a ServiceBinder, so they can call the public
        // methods below directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent; every broadcast
        // in this class goes through it and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the
        // channel id used in getNotificationBuilder, or those notifications are not shown on such
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Sets a static field on AudioCacheMap, so the path (the app cache directory plus "audio")
        // applies to every map, including ones already in the registry.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Without this listener, status changes in the starting map would not be rebroadcast or
        // counted as unsaved.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters the
        // receivers and nulls the fields, so a later onCreate registers fresh ones instead of
        // duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            // The broadcast helpers below add CATEGORY_DEFAULT, and Android matches an intent only
            // if the filter lists all of the intent's categories, so each filter declares it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with an empty marker means no save counts as in flight, so the first
            // startSaver call is not dropped.
            pendingSaveFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            pendingLoadFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each call adds one to the count and posts the shared notification id as the foreground
     * notification; repeat calls replace that same notification.
     */
    private void startForegroundDownload(Notification n) {
        activeDownloadCount += 1;

        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves cacheMap under currentFilename only when a status changed after the last completed
     * save. An empty currentFilename makes startSaver return without saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed; SAVE_CACHE uses
     * it directly unless ONLY_IF_CHANGED is set.
     */
    final void saveFile(String fromFile) {
        startSaver(fromFile, cacheMap);
    }

    /**
     * Returns silently for an empty name, a null map, or a file that is already being saved. The
     * intent carries only the filename, so the map is registered under that name before the saver
     * starts, and the start time is kept for lastSaveTime.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0 || map == null || file.equals(pendingSaveFile)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        registerMap(file, map);
        intent.putExtra("com.example.app.extra.FILENAME", file);
        pendingSaveFile = file;
        pendingSaveTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Same duplicate guard as startSaver, keyed on pendingLoadFile. Unlike the saver, the loader
     * is started with plain startService. A matching queued load is cleared because it is now
     * running.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(pendingLoadFile)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        pendingLoadFile = filename;
        startService(intent);
        if (filename.equals(queuedLoadFile))
            queuedLoadFile = "";
    }

    /**
     * Ignores an empty filename; a null map unregisters that filename.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown file.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * If no map is registered for newFile, a fresh empty map is registered under that name and a
     * loader is started for it. If a map is registered, it gets this service's listeners and
     * becomes current; with needLoad set and a different old map, the old map's items are merged
     * into it. Example: switching from "a" to an unregistered "b" registers an empty map as "b",
     * starts loading "b" and sets currentFilename to "b".
     */
    final void switchToFile(String newFile, boolean needLoad) {
        AudioCacheMap oldMap = cacheMap;
        AudioCacheMap newMap = findMap(newFile);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(newFile, cacheMap);
            startLoader(newFile);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;
            if (needLoad && oldMap != null && newMap != oldMap) {
                newMap.mergeFrom(oldMap);
            }
            cacheMap = newMap;
        }
        currentFilename = newFile;
    }

    // True when an item status changed after the last completed save.
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 100 ms, a status changes at 150 ms, and SAVED arrives;
        // lastSaveTime becomes 100, so 150 > 100 still reports changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The ArraySet is created on first use and ignores a URL that is already present.
     */
    private void addActive(String url) {
        if (activeUrls == null) {
            activeUrls = new ArraySet<>();
        }
        activeUrls.add(url);
    }

    /**
     * Null-safe; false while no download is active, because activeUrls is then null.
     */
    final boolean isActive(String url) {
        return activeUrls != null && url != null && activeUrls.contains(url);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; the onCreate setup is all it needs.
        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaver ignores the request.
            String targetFile = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((targetFile == null || targetFile.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                targetFile = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a status changed after the start of
            // the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(targetFile);
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE, and a load already pending for that file is dropped by
            // startLoader.
            String targetFile = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((targetFile == null || targetFile.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                targetFile = currentFilename;

            startLoader(targetFile);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // STATUS must be the exact name of a CacheItem.State constant; valueOf throws
            // IllegalArgumentException for any other text and NullPointerException when the extra
            // is missing.
            setState(intent.getStringExtra("com.example.app.extra.FROM_URI"),
                    CacheItem.State.valueOf(intent.getStringExtra("com.example.app.extra.STATUS")));
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and sent after a
            // completed download when AUTOPLAY is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");

            // The boolean result of deleteCachedFile is not reported back to the sender.
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Built once, on the "audio_cache" channel created in onCreate, as an ongoing notification
     * that alerts only the first time it is posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Same as DOWNLOAD with no overwrite, no autoplay and no pending intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, when it is cached and its file exists, or
     * when a download was started. Returns false for a missing map or URL, or when there is no
     * connectivity.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent waitingIntent) {
        if (isActive(url)) {
            return true;
        }
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // When the map reports the item as cached but its file is missing, the code falls through
        // and downloads it again instead of announcing it as present.
        if (!overwrite && cacheMap.isCached(url)) {
            String path = cacheMap.getFilePath(url);
            // A cached file that exists is marked READY and announced as ALREADY_IN_CACHE; no
            // download or notification starts.
            if (new File(path).exists()) {
                cacheMap.setState(url, CacheItem.State.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }

        // Offline, the method returns false without changing the item state.
        if (ConnectivityCheck.isConnected()) {
            cacheMap.setState(url, CacheItem.State.QUEUED);
            // The cache directory is created before the partial path is chosen and recorded, so
            // both exist before the downloader starts.
            new File(cacheMap.getCacheDir()).mkdirs();

            String partialPath = cacheMap.createPartialPath(url);
            cacheMap.setPartialPath(url, partialPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.app.extra.FROM_URI", url);
            // The downloader receives the final file path; the partial path is kept only in the
            // map.
            intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(url));
            intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
            // The current cache filename travels with the download and comes back in the result
            // broadcasts, where it sets isCurrent.
            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (waitingIntent != null) {
                intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", waitingIntent);
            }
            // The overwrite argument only decides whether the cache check above runs; the
            // downloader always receives false.
            intent.putExtra("com.example.app.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Foreground mode starts, and the count is incremented, before the downloader service
            // starts. The URL is marked active only after the download has started.
            startForegroundDownload(getNotificationBuilder()
                .setContentText("")
                .build());
            startService(intent);
            addActive(url);
            return true;
        }

        return false;
    }

    /**
     * Returns false without a map or URI, without connectivity, or when the item is not cached.
     * Otherwise it returns true at once, even though the file deletion runs later and may still
     * fail.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!ConnectivityCheck.isConnected() || !cacheMap.isCached(uri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File fileToDelete = new File(path);
            // A file that no longer exists is only unpinned and set READY, and no DELETED
            // broadcast is sent.
            if (fileToDelete.exists()) {
                // FileDeleteTask deletes in the background. On success its callback unpins the
                // item, sets it READY and broadcasts DELETED; on failure it sends an error message
                // naming the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cacheMap.setPinned(uri, false);
                            cacheMap.setState(uri, CacheItem.State.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setPinned(uri, false);
                cacheMap.setState(uri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * This and the delegating methods below return empty, false or CacheItem.empty() once
     * onDestroy has set cacheMap to null, and the setters then do nothing.
     */
    public final String getCacheDirPath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDir();
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setState(String uri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setProgressState(String uri, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(uri, progress, state);
        }
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        } else {
            return "";
        }
    }

    public final String getPartialPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPartialPath(uri);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles the downloader's broadcasts. isCurrent is true when the download was started for
     * currentFilename; a download for another cache file is still handled if its URL is an item in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // The download has actually started: the item becomes DOWNLOADING, the URL is marked
            // active, and the event is rebroadcast with its path as the service's own DOWNLOADING.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setState(url, CacheItem.State.DOWNLOADING);
                    addActive(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    // Do Nothing
                } else {
                    if (!isCurrent && !cacheMap.hasItem(url)) {
                        // Do Nothing
                    } else {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // A finished download is pinned and marked DOWNLOADED. When autoplay was
                        // requested, the stored PendingIntent is sent, and a cancelled one is
                        // ignored.
                        cacheMap.setPinned(url, true);
                        cacheMap.setState(url, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Computed before the URL leaves activeUrls, because after the removal
                        // isActive would always return false.
                        boolean shouldDecrementActive = isCurrent || isActive(url);
                        if (activeUrls != null) {
                            activeUrls.remove(url);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // Only downloads this service counted are subtracted. The last one to
                        // finish saves any unsaved changes and ends foreground mode, and true also
                        // removes the notification.
                        if (shouldDecrementActive) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }


                    // Downloads for another cache file are recorded in that file by the updater service.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The updater runs only when the filename, URL and path are all non-empty.
                        // It gets every downloader extra plus explicit file, key and path extras.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.app.extra.KEY", url);
                            updaterIntent.putExtra("com.example.app.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification. The file name shown is the part after the
            // last '/' or, failing that, the last '\\': "/x/audio/a.mp3" shows "a.mp3", and a path
            // with neither separator is shown whole.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url == null || url.length() <= 0) { return; }
                if (!isCurrent && !cacheMap.hasItem(url)) { return; }

                long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                String target = intent.getStringExtra("com.example.app.extra.TO_PATH");
                String name = "";
                if (target != null) {
                    int sepIndex = target.lastIndexOf('/');
                    if (sepIndex < 0) sepIndex = target.lastIndexOf('\\');
                    if (sepIndex >= 0) {
                        name = target.substring(sepIndex + 1);
                    } else {
                        name = target;
                    }
                }

                // The long byte counts are cast to int, so values above 2147483647 wrap around.
                Notification n = getNotificationBuilder()
                    .setContentText(name)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();

                // Posting under the foreground notification id replaces that notification instead
                // of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, n);
            }

            // A cancelled download becomes CANCELLED. The active set and count change only for
            // downloads this service counted, and the last one saves and leaves foreground mode.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url == null || url.length() <= 0) { return; }
                if (!isCurrent && !cacheMap.hasItem(url)) { return; }

                cacheMap.setState(url, CacheItem.State.CANCELLED);
                boolean shouldDecrementActive = isCurrent || isActive(url);
                if (shouldDecrementActive) {
                    if (activeUrls != null) {
                        activeUrls.remove(url);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // An error with a message is rebroadcast with that message and the URL. Without one,
            // broadcastError sends an ERROR with an empty FILE. The bookkeeping then matches
            // CANCELLED.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (url == null || url.length() <= 0) { return; }
                if (!isCurrent && !cacheMap.hasItem(url)) { return; }

                cacheMap.setState(url, CacheItem.State.ERROR);
                String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.example.app.extra.FILE", url);

                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                boolean shouldDecrementActive = isCurrent || isActive(url);
                if (shouldDecrementActive) {
                    if (activeUrls != null) {
                        activeUrls.remove(url);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads made for a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0) { return; }

                String path = intent.getStringExtra("com.example.app.extra.PATH");

                // Autoplay is honoured here too, because this broadcast carries the downloader's
                // extras that were copied into the updater intent.
                if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                    PendingIntent playPending = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if (playPending != null) {
                        try { playPending.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // DOWNLOADED is broadcast in both branches. Only a key still marked active is
                // removed from the active set and subtracted from the count.
                if (!isActive(key)) {
                    broadcastDownloaded(key, path);
                } else {
                    if (activeUrls != null) {
                        activeUrls.remove(key);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A cancelled update only releases the key's active slot; nothing is broadcast.
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0) { return; }

                if (isActive(key)) {
                    if (activeUrls != null) {
                        activeUrls.remove(key);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                    }

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // An updater error is not rebroadcast. Only an active key frees its slot, which may
            // end foreground mode.
            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0) { return; }
                if (!isActive(key)) { return; }
                
                if (activeUrls != null) {
                    activeUrls.remove(key);
                    if (activeUrls.isEmpty()) {
                        activeUrls = null;
                    }
                }

                activeDownloadCount -= 1;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles saver results. Only results for pendingSaveFile count, so results for other files
     * leave every field unchanged. Every accepted outcome clears the marker and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // The save is stamped with its start, so hasUnsavedChanges stays true for a
                    // status change made while it was in flight.
                    lastSaveTime = pendingSaveTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.app.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);

                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }

            // Failed saves send the generic ERROR broadcast, which names no file.
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE marks a load whose map is to be combined with the
     * current one instead of replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging a file into itself is skipped, with no broadcast.
                        if (filename.equals(currentFilename)) {
                            return;
                        }

                        // Merge the loaded cache into the current one, then drop the loaded file.
                        AudioCacheMap mapToMerge = findMap(filename);
                        // With no registered map for the loaded file, nothing happens and no
                        // LOADED is broadcast.
                        if (mapToMerge != null) {
                            mapToMerge.deleteListener = mapListener;
                            mapToMerge.statusListener = mapStatusListener;
                            // The registered map becomes current after the old current map is
                            // merged into it, and it is then registered under currentFilename as
                            // well.
                            if (mapToMerge != cacheMap && cacheMap != null) {
                                mapToMerge.mergeFrom(cacheMap);
                            }
                            cacheMap = mapToMerge;
                            registerMap(currentFilename, cacheMap);
                            // The loaded file is looked up in the app's private files directory
                            // and deleted in the background; the deletion result is ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {}
                                }).execute(path);
                            }
                            // The file is flagged as not found in preferences and removed from the
                            // registry, so findMap no longer returns it.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only when it is still the current file.
                        // switchToFile then adopts the registered map and merges the previous
                        // current map into it. A load for a file that is no longer current only
                        // clears the pending marker.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFile = "";
                        } else if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                    }
                }
            }
            // Cancellation is reported only for the load this service is waiting on.
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }

            // In merge mode, a missing file is only flagged in preferences. Otherwise, a missing
            // file for the pending load is reported as the generic error.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }

            // Loader errors in merge mode are dropped, and for normal loads only the pending
            // file's error is reported.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * This and the helpers below send local broadcasts with CATEGORY_DEFAULT, which any receiver
     * filter for them has to declare.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.app.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.example.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent instead of DOWNLOADED when enqueueDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.example.app.extra.FROM_URI", url);
        alreadyInCacheIntent.putExtra("com.example.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.app.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.app.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.app.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.example.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.app.extra.FILE", "");

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same action as broadcastError, but names the file or URI and gives a readable message.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.example.app.extra.FILE", file);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Ignores an empty filename. apply writes the flag asynchronously and reports no result.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
            editor.apply();
        }
    }
}
