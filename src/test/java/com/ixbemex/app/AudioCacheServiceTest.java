/*
 * Exercises the cache service inside the test process. setUp starts a local HTTP server that
 * returns seeded random bytes for .mp3 paths and a small HTML page for anything else, with status
 * 404 for paths under /missing. It also registers a receiver that records every cache broadcast in
 * arrival order, and binds through ServiceHost to reach the live service. Tests send actions as
 * start intents and then run until quiet, so assertions see finished effects. They check
 * broadcasts by action and extra through received, files on disk, the service's item state, and
 * the text of saved maps.
 */
package com.ixbemex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for action, broadcast and extra names; start and received add the suffix.
     */
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Never cleared, which is fine because JUnit builds a new instance for every test method, so
     * counts start at zero in each test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final byte[] audio = new byte[150_000];
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Seed 7 makes each run serve the same bytes, which assertArrayEquals compares with the
        // downloaded file.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The two failures differ: /missing.mp3 is audio with status 404, while /page.html is
            // HTML with status 200.
            byte[] body = path.endsWith(".mp3") ? audio : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Passing the body length gives a fixed-length response that matches the bytes written
            // below.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE is listened for alongside the per-event broadcasts, so tests can check the
        // sequence of states.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The cast assumes the bind returns a ServiceBinder wrapping the service. getService then
        // gives the live object, so tests can call its methods and read its items directly.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host.bind(new Intent(app, AudioCacheService.class));
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name/value pairs, for example ("FILENAME", "x", "ONLY_IF_CHANGED", true).
     * Booleans are put as booleans and every other value is cast to String, so an odd count or a
     * value of another type throws.
     */
    private void start(String action, Object... extras) throws InterruptedException {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        host.start(intent);
        // Running until quiet after each start lets downloads, saves and broadcasts finish before
        // the caller asserts.
        host.runUntilQuiet();
    }

    /**
     * The given extra of each broadcast of that name, in order.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                // getStringExtra gives null when the extra is absent or not a String, so such
                // broadcasts add a null entry.
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndPinsIt() throws Exception {
        // The name chosen here is the one the SAVED broadcasts report below.
        service.switchToFile("download-test", false);
        String url = url("/a.mp3");
        start("DOWNLOAD", "FROM_URI", url);

        assertEquals(List.of(url), received("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(service.getFilePath(url)), received("DOWNLOADED", "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // Once the download finishes, no partial file is left.
        assertFalse(new File(service.getPartialPath(url)).exists());
        assertTrue(service.isCached(url));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));

        start("DOWNLOAD", "FROM_URI", url);
        // A second request for a cached URL is answered with ALREADY_IN_CACHE, and no new download
        // starts.
        assertEquals(List.of(url), received("ALREADY_IN_CACHE", "FROM_URI"));
        // The end of the last download saves the cache, once a download is in the cache too.
        start("DOWNLOAD", "FROM_URI", url("/a2.mp3"));
        assertEquals(List.of("download-test", "download-test"), received("SAVED", "FILENAME"));
    }

    @Test
    public void failedDownloadsGiveErrorAndNoFile() throws Exception {
        // One URL fails on its HTTP status and the other on its content type. Both must end in
        // ERROR with no file on disk.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            start("DOWNLOAD", "FROM_URI", url);
            assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(service.isCached(url));
        }
        // Each failure sends exactly one ERROR broadcast, and neither sends DOWNLOADED.
        assertEquals(2, received("ERROR", "FILE").size());
        assertTrue(received("DOWNLOADED", "FROM_URI").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception {
        String url = url("/b.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        String path = service.getFilePath(url);
        start("DELETE", "FROM_URI", url);

        assertEquals(List.of(path), received("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Delete removes the file but keeps the item tracked, now in READY and unpinned.
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        String url = url("/c.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        start("SAVE_CACHE", "FILENAME", "save-test");

        assertEquals(List.of("save-test"), received("SAVED", "FILENAME"));
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("save-test").toPath()), StandardCharsets.UTF_8);
        // The saved line starts with the URL, the state and the pinned flag, separated by tabs.
        // Only those three fields are checked.
        assertTrue(saved, saved.startsWith(url + "\tDOWNLOADED\ttrue\t"));

        start("SAVE_CACHE", "FILENAME", "save-test", "ONLY_IF_CHANGED", true);
        // Nothing changed since the last save, so ONLY_IF_CHANGED writes nothing and the count
        // stays at 1.
        assertEquals(1, received("SAVED", "FILENAME").size());

        // A change made after the saver wrote the file, before its result arrives, is saved later.
        host.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "save-test"));
        // The next service start recorded by the shadow application is started by hand.
        host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Only loopers whose thread name ends in [AudioCacheSaver] are idled, so the write runs
        // while other queued work waits.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().endsWith("[AudioCacheSaver]")) {
                shadowOf(looper).idle();
            }
        }
        // Sleeping advances the clock by a millisecond, so the change below is timed after the
        // write.
        SystemClock.sleep(1);
        service.setState(url, CacheItem.State.QUEUED);
        host.runUntilQuiet();
        start("SAVE_CACHE", "FILENAME", "save-test", "ONLY_IF_CHANGED", true);
        // There are three saves: the forced one at the top, the one started by hand, and this one,
        // which writes because of the QUEUED change.
        assertEquals(3, received("SAVED", "FILENAME").size());
        saved = new String(Files.readAllBytes(app.getFileStreamPath("save-test").toPath()), StandardCharsets.UTF_8);
        // The file now records the change made while the earlier save was in flight.
        assertTrue(saved, saved.startsWith(url + "\tQUEUED\t"));
    }

    @Test
    public void switchingToASavedFileLoadsItAndAMissingFileIsAnError() throws Exception {
        service.switchToFile("load-test", true);
        host.runUntilQuiet();
        // No map has been saved under this name yet, so switching with true gives one ERROR.
        assertEquals(1, received("ERROR", "FILE").size());

        String url = url("/d.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        start("SAVE_CACHE");
        // A new process starts with no map registered.
        AudioCacheService.registerMap("load-test", null);
        service.switchToFile("other-file", false);
        host.runUntilQuiet();
        // Switching to another file leaves the downloaded item out of the current map.
        assertFalse(service.isTracked(url));

        service.switchToFile("load-test", true);
        host.runUntilQuiet();
        // Switching back with true loads the saved file once and restores the pinned item.
        assertEquals(List.of("load-test"), received("LOADED", "FILENAME"));
        assertTrue(service.isCached(url));

        start("LOAD_CACHE", "FILENAME", "never-saved");
        // The count covers every ERROR sent since the test began, including the one for the
        // never-saved file.
        assertEquals(3, received("ERROR", "FILE").size());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheFileItStartedFor() throws Exception {
        service.switchToFile("update-a", false);
        host.runUntilQuiet();
        String url = url("/e.mp3");
        // No run until quiet here, so the download is still in progress when the map is switched.
        host.start(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        String path = service.getFilePath(url);
        service.switchToFile("update-b", false);
        host.runUntilQuiet();

        // The new map does not track the URL, but the download still completes, and its result is
        // written to the file it started for.
        assertFalse(service.isTracked(url));
        assertEquals(List.of(path), received("DOWNLOADED", "TO_PATH"));
        assertTrue(new File(path).exists());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("update-a").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.startsWith(url + "\tDOWNLOADED\ttrue\t"));
    }

    @Test
    public void setItemAndBoundCallsChangeTheItem() throws Exception {
        String url = url("/f.mp3");
        // STATUS is passed as the state's name.
        start("SET_ITEM", "FROM_URI", url, "STATUS", "QUEUED");
        // The STATUS_CHANGE broadcast carries the URL in its FILE extra.
        assertEquals(List.of(url), received("STATUS_CHANGE", "FILE"));
        assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
        assertTrue(service.isTracked(url));
        assertFalse(service.isCached(url));

        service.setPinned(url, true);
        service.setProgressState(url, 40, CacheItem.State.DOWNLOADING);
        host.runUntilQuiet();
        // Pinning alone is enough for isCached here, even though the state is DOWNLOADING.
        assertTrue(service.isCached(url));
        assertEquals(40, service.getItem(url).progress);
        // setPinned adds no status to this list; only the two state changes appear.
        assertEquals(List.of("QUEUED", "DOWNLOADING"), received("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedUnpinnedItems() throws Exception {
        service.setPinned("pinned", true);
        // Both unpinned items are older than all the fillers, so they are the least recently used.
        service.setState("deletable", CacheItem.State.READY);
        service.setState("undeletable", CacheItem.State.READY);
        new File(service.getCacheDirPath()).mkdirs();
        new File(service.getFilePath("pinned")).createNewFile();
        new File(service.getFilePath("deletable")).createNewFile();
        // A folder that holds a file can't be deleted.
        new File(service.getFilePath("undeletable"), "inside").mkdirs();
        // Fillers 3 through N+1 are N−1 items, and with the three above that makes N+2 items, two
        // over a size of N. The two oldest unpinned items are dropped, and the pinned one stays.
        for (int i = 3; i <= AudioCacheService.defaultCacheSize() + 1; i++) {
            service.setState("filler" + i, CacheItem.State.QUEUED);
        }
        host.runUntilQuiet();

        assertTrue(service.isTracked("pinned"));
        assertFalse(service.isTracked("deletable"));
        assertFalse(service.isTracked("undeletable"));
        // Only the file that could be deleted is reported as DELETED.
        assertEquals(List.of(service.getFilePath("deletable")), received("DELETED", "TO_PATH"));
        assertFalse(new File(service.getFilePath("deletable")).exists());
        // The failed delete is reported last, with the formatted unable_to_delete_file message
        // naming the folder's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, service.getFilePath("undeletable")),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeFromKeepsTheItemsTheMapHas() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setPinned("kept", true);
        map.setState("kept", CacheItem.State.DOWNLOADED);
        other.setState("kept", CacheItem.State.ERROR);
        other.setState("added", CacheItem.State.QUEUED);
        // On a URL both maps hold, the receiving map keeps its own state and pin. Items only the
        // other map has are copied in.
        map.mergeFrom(other);

        assertEquals(CacheItem.State.DOWNLOADED, map.getItem("kept").state);
        assertTrue(map.isCached("kept"));
        assertEquals(CacheItem.State.QUEUED, map.getItem("added").state);
    }
}
