/*
 * Loads, expands and saves the current playlist on one IntentService worker thread, one intent at
 * a time, and reports each outcome as a local broadcast. LOAD reads a PlaylistFile and checks its
 * age. EXPAND rebuilds the static current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main thread. Every
 * step records a PlaylistStatus both in a field and in shared preferences, and EXPAND and SAVE
 * need a current playlist set by LOAD, an earlier EXPAND or setCurrentPlaylist.
 */
package com.ixbemex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class PlaylistManager extends IntentService {
    /**
     * Every action string carries this prefix; onStartCommand and onHandleIntent match actions by
     * exact equality.
     */
    private static final String ACTION_PREFIX = "com.sampleowner.app.Audioplayer_1607233230_28358611e8" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * CANCEL takes effect in onStartCommand and is ignored in onHandleIntent; the other three
     * actions are handled only on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The shared preferences file that holds the last status under KEY_STATUS, which getStatus
     * reads back.
     */
    private static final String PREFS_NAME = "com.sampleowner.app.Audioplayer_1607233230_28358611e8.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.sampleowner.app.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A LOAD extra: files older than this are STALE, and zero or less turns the check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * EXPAND extras naming four string-array resources that are read as parallel arrays: files,
     * titles, descriptions and track types.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * With a non-empty EXTRA_FILENAME, EXPAND saves the expanded playlist to that file after
     * broadcasting it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ACTION_PREFIX = "com.sampleowner.app.Audioplayer_1607233230_28358611e8" + ".PlaylistManager.broadcast.";
    /**
     * Receivers get the filename and playlist id, and read the playlist itself through
     * getCurrentPlaylist.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when LOAD found no fresh playlist and wasn't cancelled; EXTRA_STATUS says why, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS and, where known, the filename or playlist id.
     */
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String KEY_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN for each instance; the persisted copy in shared preferences is what
     * getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Private and only ever set to true, by CANCEL. Once it is set, every later LOAD, and every
     * EXPAND that has a current playlist, handled by this instance reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * This is static, so it outlives each service instance. EXPAND and SAVE work on whatever the
     * last LOAD or EXPAND broadcast stored here.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is still idle or running is marked cancelled when the service goes away.
        // This is skipped while SAVING, so a save in progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.state == Playlist.PlaylistFile.FileStatus.IDLE || fileLoader.state == Playlist.PlaylistFile.FileStatus.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
        }
        // The builder is cancelled whatever the status, so a running addTracks loop stops and
        // build then returns null.
        if (expander != null &&
                (expander.state == Playlist.PlaylistBuilder.FileStatus.IDLE || expander.state == Playlist.PlaylistBuilder.FileStatus.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent runs intents one at a
     * time. A CANCEL queued behind a running LOAD would otherwise only be seen after that load
     * ends. The intent still goes to super, so it is also queued, and onHandleIntent then ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // LOAD checks this after loading, and EXPAND checks it before building.
                cancelled = true;
                if (fileLoader != null) {
                    // Setting the volatile state directly makes PlaylistFile.load's track loop
                    // stop at its next check and keeps load from marking itself DONE.
                    fileLoader.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once. broadcastError leaves the filename extra out
                // when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On FRESH, loadPlaylist has already passed the playlist to AudioService, before
                // the cancel check below can drop it.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation takes priority over a successful load: the loaded playlist is
                // dropped and CANCELLED_LOADING is reported.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The status stays FRESH, and the broadcast also makes this playlist current.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
                    // NOT_FOUND.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and isSavingOrExpanding report true
                // for the whole step.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND only works on the static current playlist. With none set, it reports
                // ERROR_EXPANDING with no playlist id.
                final Playlist cachedPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (cachedPlaylist != null) {
                    // The id is kept for the error broadcasts below, so failures after this point
                    // name the playlist.
                    playlistId = cachedPlaylist.id;
                    // All four array ids must be supplied. A missing extra defaults to 0, which is
                    // not a valid resource id.
                    final int filesRes =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes =
                            intent.getIntExtra
                                    (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes =
                            intent.getIntExtra
                                    (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name gets through
                    // here, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL already received by this instance ends EXPAND here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each EXPAND puts a new builder in the field, so CANCEL and onDestroy
                            // reach the one now running. It stays there afterward, so LOAD's
                            // cancel check also consults it.
                            expander =
                                    new Playlist.PlaylistBuilder(cachedPlaylist.id,
                                            cachedPlaylist.title);
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, and this method doesn't catch it.
                            String[] audioFiles = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesRes);
                            // The venue fields and date are copied so the expanded playlist keeps
                            // the cached playlist's metadata.
                            expander.venueSlug = cachedPlaylist.venueSlug;
                            expander.venueName = cachedPlaylist.venueName;
                            expander.venueId = cachedPlaylist.venueId;
                            expander.date = cachedPlaylist.date;
                            // build returns null when a cancel arrived during addTracks.
                            expandedPlaylist =
                                    expander.addTracks(audioFiles, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }

                    // When no builder was created, the outcome depends only on whether an expanded
                    // playlist exists.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before receivers hear of it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // This also replaces currentPlaylist with the expanded one, so a later
                            // SAVE writes the expanded tracks.
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread after the expanded
                                // broadcast, so status moves on to SAVING, then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Reached whenever the builder is cancelled. This includes a CANCEL that
                        // arrives after build has returned, since onStartCommand cancels the
                        // builder whatever its state; the built playlist is then dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist, nothing is built and no id is known.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when there is nothing to save; savePlaylist then moves
                // it on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist cachedPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds. If it is null, the result is
                // ERROR_SAVING and an error broadcast.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is cancelled, failed, stale or missing, with the status set to
     * match. It returns a playlist only on FRESH.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A fresh PlaylistFile for each load lets CANCEL and onDestroy target the load now
        // running.
        fileLoader = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            final long now = System.currentTimeMillis();
            // load throws FileNotFoundException for a missing file and IOException for an
            // unreadable one, including one with no timestamp.
            fileLoader.load(this, filename);
            // After a normal return, load has left DONE or CANCELLED. A cancelled load sets no
            // status here, so it stays LOADING until onHandleIntent reports CANCELLED_LOADING.
            if (!fileLoader.isCancelled() &&
                    fileLoader.state != Playlist.PlaylistFile.FileStatus.FAILED) {
                final long age = now - fileLoader.timestamp;
                // With maxAge 86400000, a file 90000000 ms old is STALE. A timestamp in the
                // future gives a negative age and is also STALE, unless the age check is off.
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    // The new Playlist copies the loaded one's fields and tracks.
                    playlist = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileLoader.state == Playlist.PlaylistFile.FileStatus.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * This always ends with exactly one broadcast, either SAVED or ERROR. A null playlist or a
     * null or empty name goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Needed when EXPAND saves, because it arrives here with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces fileLoader, so a CANCEL during the save marks the saver as
            // cancelled.
            fileLoader = new Playlist.PlaylistFile(playlist);
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException from save also ends here, after save has set its own PlaylistFile state
        // to FAILED.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is also persisted so the static getters can read it from other components, even
     * after this service has stopped.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy's SAVING check, and the persisted copy
        // feeds the static getters.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a reader that calls getStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status written, which stays after the service stops. A stored name must
     * match an enum constant, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Because of the contains check, the default passed to getString is never what gets
        // returned.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND counts here even when it won't save, since the status alone doesn't show whether
     * saving will follow.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, final String filename) {
        // An explicit intent for this service carrying the LOAD action, so it reaches the LOAD
        // branch of onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers can read it through
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        // The id is sent so receivers can match it against getCurrentPlaylist.
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, as in broadcastPlaylistLoaded, so receivers see the expanded
        // playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * This reads the status field, so callers must call setStatus before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed, for example ERROR_SAVING versus
        // CANCELLED_LOADING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        // Exposes the prefix that the private action constants share.
        return ACTION_PREFIX;
    }
}
