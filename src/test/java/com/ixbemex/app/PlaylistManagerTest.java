/*
 * Drives PlaylistManager's SAVE, LOAD, EXPAND and CANCEL intents through ServiceHost. It then
 * checks the local broadcasts, the current playlist left behind, the one handed to AudioService
 * and the recorded status. Each test starts from the one-track playlist set in setUp. Each intent
 * is run until the app is quiet, so the broadcasts list holds them in the order they were sent.
 */
package com.ixbemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built from the manager's own prefix, but the extras prefix is written out in
     * full here, so any change to PlaylistManager's extra names must be made here as well.
     */
    private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
    private static final String EXTRA = "com.sampleowner.app.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This field is created with the test instance, before setUp runs. Its constructor therefore
     * clears the old LocalBroadcastManager before the receiver below registers with a new one.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Each broadcast as its name and its STATUS, FILENAME and PLAYLIST_ID extras.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; anything else the manager sends is not
        // collected.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.BROADCAST_ACTION_PREFIX + name);
        }
        // An intent matches a filter only if every one of its categories is in the filter, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra prints as null and an empty one as nothing. An empty filename
                // therefore reads as ERROR ERROR_LOADING, then two spaces, then null.
                broadcasts.add(intent.getAction().substring(PlaylistManager.BROADCAST_ACTION_PREFIX.length())
                        + " " + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "FILENAME")
                        + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
        // venue-1 is the playlist id that later broadcasts carry as PLAYLIST_ID.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("venue-1", "First night");
        builder.venueName = "Hall";
        builder.date = "2020-12-06";
        // Set directly, without the service, so every test starts with this playlist unless the
        // test clears it.
        PlaylistManager.setCurrentPlaylist(
                builder.addTracks(new String[] {"one.mp3"}, new String[] {"One"}, new String[] {"First"}, new String[] {"song"}).build());
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class);
    }

    private void run(Intent intent) throws InterruptedException {
        host.start(intent);
        // start only hands over the intent; runUntilQuiet waits until the worker thread,
        // AsyncTasks and broadcasts are done, before the test checks anything.
        host.runUntilQuiet();
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(app);
    }

    @Test
    public void savedPlaylistLoadsAndGoesToThePlayer() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        // Cleared so the assertions can pass only if LOAD reads the file back. The loaded playlist
        // must then match the saved one, down to venue name and track description.
        PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved"));

        // SAVE reports the filename but no playlist id, while LOAD reports both.
        assertEquals(List.of("PLAYLIST_SAVED null saved null", "PLAYLIST_LOADED null saved venue-1"), broadcasts);
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Hall", loaded.venueName);
        assertEquals("First", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsStaleMissingAndEmptyNames() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The 5 ms wait makes the saved file older than the 1 ms MAX_AGE_MILLISECS of the next
        // LOAD, which then reports STALE and loads nothing.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        run(PlaylistManager.createLoadIntent(app, "old"));
        // A name with no file gives NOT_FOUND, while an empty name is reported as an ERROR_LOADING
        // error.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "absent"));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));

        assertEquals(List.of("PLAYLIST_SAVED null old null", "PLAYLIST_NOT_LOADED STALE old null",
                "PLAYLIST_LOADED null old venue-1", "PLAYLIST_NOT_LOADED NOT_FOUND absent null",
                "ERROR ERROR_LOADING  null"), broadcasts);
    }

    @Test
    public void expandGivesTheTracksAndSavesWhenAsked() throws Exception {
        // The framework arrays serve only as string lists. Their entries become the files, titles,
        // descriptions and track types; the test expects the fourth title to come from
        // TITLES_RES_ID.
        run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // EXPAND's broadcast carries the playlist id but no filename. SAVE_AFTER_EXPANDING then
        // saves under FILENAME, leaving the status SAVED and nothing still loading or expanding.
        assertEquals(List.of("PLAYLIST_EXPANDED null null venue-1", "PLAYLIST_SAVED null expanded null"), broadcasts);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[3], expanded.tracks.get(3).title);
        // Fields not taken from the resources, such as the date, stay as the builder set them.
        assertEquals("2020-12-06", expanded.date);
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing"));

        // With no current playlist, SAVE reports ERROR_SAVING with the filename and writes no
        // file.
        assertEquals(List.of("ERROR ERROR_SAVING nothing null"), broadcasts);
        assertFalse(app.getFileStreamPath("nothing").exists());
    }

    /**
     * The service's thread is held while a LOAD and then an EXPAND wait on it, so CANCEL comes
     * while each is running.
     */
    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "cancelled"));
        for (Intent job : new Intent[] {intent("LOAD").putExtra(EXTRA + "FILENAME", "cancelled"), intent("EXPAND")}) {
            // Binding creates the service, and with it its worker thread, before the job starts,
            // so the thread's looper can be found and paused first.
            host.bind(job);
            Looper worker = null;
            // If the first job's service stopped itself, runUntilQuiet destroyed it and bind made
            // a new one. So only a thread still alive is taken, and the last one found wins.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().startsWith("IntentService[") && looper.getThread().isAlive()) {
                    worker = looper;
                }
            }
            // While the worker is paused the started job waits on it, so CANCEL is started while
            // that job is still pending.
            shadowOf(worker).pause();
            host.start(job);
            host.start(intent("CANCEL"));
            shadowOf(worker).unPause();
            host.runUntilQuiet();
        }

        assertEquals(List.of("PLAYLIST_SAVED null cancelled null", "ERROR CANCELLED_LOADING cancelled null",
                "ERROR CANCELLED_EXPANDING null venue-1"), broadcasts);
        // The status keeps the outcome of the last job, the cancelled EXPAND.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
