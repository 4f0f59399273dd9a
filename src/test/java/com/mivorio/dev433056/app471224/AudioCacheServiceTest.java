/*
 * Tests AudioCacheService by sending it the same intents other code sends and collecting every
 * cache broadcast it makes. Robolectric records startService calls without running them, so pump()
 * delivers each recorded intent to one lasting instance per service class, creating that instance
 * on first use. waitFor() repeats the pumping, with main-looper idling, until a condition holds. A
 * local HttpServer on a free port serves the audio, HTML and slow responses each test registers.
 * Broadcasts are kept in arrival order in received, and actions() turns them into short names so
 * tests can compare whole sequences.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through the intents the screens send. Robolectric only records
 * startService, so pump() hands each recorded intent to one instance of its service, as the
 * system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev433056.app471224.";
    /**
     * Prefix of every cache broadcast action; actions() strips it off.
     */
    private static final String CACHE = P + "AudioCache.broadcast.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * One instance per service class name, kept across starts so state carries from one intent to
     * the next, as in a single running service.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Goes up with each delivered intent, so every onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "STATUS_CHANGE", "ERROR")) {
            filter.addAction(CACHE + name);
        }
        // An intent matches only if all its categories are in the filter, so this also lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are delivered on the main looper, so entries arrive only when waitFor
                // or a test idles it.
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Calls onDestroy on each instance pump built, so every service gets its teardown.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private void start(String action, String extra, String value) {
        // The explicit component lets pump find the class name on the recorded intent.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra." + extra, value));
        pump();
    }

    private void pump() {
        Intent intent;
        // Loops until nothing is left, so intents a service starts from inside onStartCommand are
        // delivered in the same pump.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    // The class comes from the recorded name, so any service the cache starts is
                    // built and created the same way.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s; each round delivers pending intents and drains the main
        // looper before testing the condition.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out; received " + actions());
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring(CACHE.length());
            // A status change is written as "~" plus its status, so a QUEUED status gives
            // "~QUEUED", and statuses and events sort into one ordered list.
            list.add(action.equals("STATUS_CHANGE") ? "~" + intent.getStringExtra(P + "extra.STATUS") : action);
        }
        return list;
    }

    private boolean got(String action) {
        return actions().contains(action);
    }

    @Test
    public void downloadStoresTheFileAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        // The i*7 pattern, wrapped to a byte, gives 20000 varied bytes, so a truncated or
        // reordered file fails the byte comparison.
        final byte[] body = new byte[20000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        // hits counts requests, showing when the cache answers without a fetch; accept keeps each
        // request's Accept header.
        final AtomicInteger hits = new AtomicInteger();
        final List<String> accept = new ArrayList<>();
        server.createContext("/song.mp3", exchange -> {
            hits.incrementAndGet();
            accept.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A known length makes the response carry a Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String uri = base + "/song.mp3";

        start("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> got("DOWNLOADED"));
        AudioCacheService cache = cache();
        File file = new File(cache.getPath(uri));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The .part path has to be gone once the download completes.
        assertFalse(new File(file + ".part").exists());
        assertTrue(cache.isComplete(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        // The item queues and then downloads, and each status change comes just before its
        // matching event.
        assertEquals(Arrays.asList("~QUEUED", "~DOWNLOADING", "DOWNLOADING", "~DOWNLOADED", "DOWNLOADED"), actions());
        assertEquals("audio/*", accept.get(0));

        received.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> got("ALREADY_IN_CACHE"));
        // Answering from the cache leaves the item READY, and the server sees no second request.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
        assertEquals(1, hits.get());

        // A complete item whose file has gone is fetched again.
        assertTrue(file.delete());
        start("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> got("DOWNLOADED"));
        assertEquals(2, hits.get());
        assertTrue(file.exists());

        start("DELETE", "FROM_URI", uri);
        waitFor(() -> got("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isComplete(uri));
        // After a delete the item is still known, as READY, but no longer complete.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // The service may go before a delete ends: the file still goes, and nothing fails.
        received.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> got("DOWNLOADED"));
        start("DELETE", "FROM_URI", uri);
        // start() has already pumped the delete, so it is under way when the service is destroyed.
        cache.onDestroy();
        waitFor(() -> got("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        String uri = base + "/page";

        start("DOWNLOAD", "FROM_URI", uri);
        // A 200 answer with an HTML content type ends as an error, leaving neither the file nor
        // its .part.
        waitFor(() -> got("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(uri));
        assertFalse(cache().isComplete(uri));
        String path = cache().getPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // release holds the server after the first 1000 bytes, so the download is seen running
        // when it is cancelled.
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, with no known length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                // Once released the server writes 20 more blocks; if the client has closed, the
                // writes throw and are ignored.
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                }
                out.close();
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        String uri = base + "/long.mp3";

        start("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> cache().getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        // The screens call this on the bound service.
        cache().cancelDownload(uri);
        // Delivers any intents the cancel started.
        pump();
        // Releasing the server lets its response go on, so the download's pending read can return
        // and end.
        release.countDown();
        waitFor(() -> cache().getStatus(uri) == CacheItem.CacheState.CANCELLED);
        String path = cache().getPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache().isComplete(uri));
    }

    @Test
    public void saveThenLoadGivesBackTheItems() throws Exception {
        // START is sent so that pump creates the service; the items are then set on it directly.
        start("START", "FILENAME", null);
        AudioCacheService cache = cache();
        cache.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        cache.setComplete("a", true);
        cache.setPath("a", "/x/a.mp3");
        cache.setProgress("a", 1234);
        cache.setStatus("b", CacheItem.CacheState.PLAYING);
        cache.setStatus("c", CacheItem.CacheState.DOWNLOADING);

        start("SAVE_CACHE", "FILENAME", "one.dat");
        waitFor(() -> got("SAVED"));
        // d is added after the save, so loading the saved index must drop it.
        cache.setStatus("d", CacheItem.CacheState.ERROR);
        start("LOAD_CACHE", "FILENAME", "one.dat");
        waitFor(() -> got("LOADED"));
        assertFalse(cache.contains("d"));
        assertTrue(cache.isComplete("a"));
        assertEquals("/x/a.mp3", cache.getPath("a"));
        assertEquals(1234, cache.getItem("a").progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus("a"));
        // What ran when the index was saved does not run any more.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("b"));
        // c was DOWNLOADING when saved and comes back NONE, while b, PLAYING then, comes back
        // STOPPED.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("c"));

        // The map travels between the services as a Parcelable.
        Parcel parcel = Parcel.obtain();
        // loadedCache is the static map the last load produced; writing it out and reading it back
        // checks that paths and states survive the parcel.
        AudioCacheMap.loadedCache.writeToParcel(parcel, 0);
        // Rewinds to the start before reading what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("/x/a.mp3", copy.getPath("a"));
        assertEquals(CacheItem.CacheState.STOPPED, copy.getStatus("b"));

        // The loaded map still reports status changes; queueFile saves it before loading another.
        received.clear();
        cache.setStatus("e", CacheItem.CacheState.QUEUED);
        // Idling the main looper delivers the status broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("~QUEUED"), actions());
        cache.queueFile("two.dat");
        waitFor(() -> got("LOADED"));
        // The current map, holding e, is saved and then two.dat is loaded; a is absent because
        // two.dat never held it.
        assertEquals(Arrays.asList("~QUEUED", "SAVED", "LOADED"), actions());
        assertFalse(cache.contains("a"));
        cache.queueFile("one.dat");
        // The second switch adds SAVED at index 3 and LOADED at 4 after ~QUEUED, SAVED and LOADED,
        // so waiting for LOADED at 4 waits for this load.
        waitFor(() -> actions().lastIndexOf("LOADED") == 4);
        // e comes back from one.dat, so the earlier save wrote the map to that file; its QUEUED
        // state, like DOWNLOADING, loads as NONE.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("e"));
        assertTrue(cache.contains("e"));

        // A corrupt index is refused and the loaded one stays.
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // These bytes do not form a valid index.
            out.write(new byte[] {0, 0, 0, 1, 0, 2, 'x'});
        }
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        waitFor(() -> got("ERROR"));
        assertTrue(cache.contains("e"));
    }
}
