/*
 * Drives three playlist manager services through save, load, expand and cancel jobs sent as
 * intents, using Robolectric ServiceControllers and a local HttpServer that serves an RSS feed.
 * request and expandRequest build intents whose action prefix comes from the manager's class name.
 * run clears broadcasts, starts the command, and drains the manager's worker looper and then the
 * main looper. sent finds a recorded broadcast by its action suffix. Each manager keeps its
 * playlist in static state through static setters and getters, which the tests set before a job
 * and read after it.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The three playlist managers' jobs, run through the service as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.mivorio.dev433056.app471224.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * Three items; the middle one has no enclosure and is dropped. A playlist's single feed entry
	 * therefore becomes two tracks, which is why expanded sizes are the shipped size plus one.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<item><title>One</title><description>First</description>"
			+ "<enclosure url=\"http://localhost:8089/files/one.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Two</title><enclosure url=\"http://localhost:8089/files/two.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private Application app;
	private HttpServer server;
	/**
	 * Counted down when the feed is first requested, so the cancel test knows the worker is inside
	 * the download.
	 */
	private final CountDownLatch feedRequested = new CountDownLatch(1);
	/**
	 * A zero count lets the handler answer at once; the cancel test swaps in a count of 1 to hold
	 * the response back. tearDown counts it down so that a waiting handler thread is always
	 * released.
	 */
	private CountDownLatch feedGate = new CountDownLatch(0);
	/**
	 * Each start gets a new id, increasing over the test.
	 */
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		feedGate.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	private void serveFeed() throws Exception {
		// Backlog 0 lets the system pick the queue length; creating the server fails if the port
		// is already taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/feed/", exchange -> {
			feedRequested.countDown();
			try {
				// Waits at most ten seconds for the gate and answers even when the wait times out.
				feedGate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private Intent request(Class<? extends Service> manager, String action, String filename) {
		// The first ten characters of the class name are the screen prefix, for example
		// Audio63685_PlaylistManager gives Audio63685, and that prefix is put in front of the
		// action.
		String screen = manager.getSimpleName().substring(0, 10);
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/**
	 * Gives the manager the four resource array ids to expand from, and asks it to save to
	 * filename once expanding is done.
	 */
	private Intent expandRequest(Class<? extends Service> manager, String screen, String filename) {
		Intent intent = request(manager, "EXPAND", filename);
		intent.putExtra(EXTRA + "FILES_RES_ID", arrayId(screen + "_track_files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", arrayId(screen + "_track_titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(screen + "_track_descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(screen + "_track_types"));
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private int arrayId(String name) {
		// getIdentifier returns 0 when no array of that name exists.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	/** Starts the job on the manager and waits until its worker thread and the broadcasts are done. */
	private void run(ServiceController<?> manager, Intent intent) {
		shadowOf(app).clearBroadcastIntents();
		start(manager, intent);
		finish(manager);
	}

	private void start(ServiceController<?> manager, Intent intent) {
		manager.withIntent(intent).startCommand(0, ++startId);
	}

	private void finish(ServiceController<?> manager) {
		// The manager's own worker looper, read from its mServiceLooper field, is idled first so
		// the job runs to its end. The main looper is idled next so the broadcasts the job posted
		// are delivered; in the other order they could be missed.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcast whose action ends with the suffix, or null. */
	private Intent sent(String suffix) {
		// Returns the first match only, and requires the default category on it.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().endsWith(".broadcast." + suffix)) {
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				return intent;
			}
		}
		return null;
	}

	private void assertNotLoaded(String status) {
		Intent notLoaded = sent("PLAYLIST_NOT_LOADED");
		assertNotNull(notLoaded);
		assertEquals(status, notLoaded.getStringExtra(EXTRA + "STATUS"));
	}

	private static Playlist builtPlaylist(Application app, String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The id ends in "/playlist", unlike the ids the screens use, so only the tracks of this
		// playlist are meant for comparison.
		builder.id = screen + "/playlist";
		return builder.fromResources(app, app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()),
				app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()),
				app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()),
				app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName())).build();
	}

	@Test
	public void saveThenLoadFreshStaleMissingAndUnreadable() throws Exception {
		ServiceController<Audio63685_PlaylistManager> manager = Robolectric.buildService(Audio63685_PlaylistManager.class).create();
		Playlist original = builtPlaylist(app, "Audio63685");
		// A non-zero current index shows that the saved file keeps the position.
		original.setCurrentIndex(1);
		Audio63685_PlaylistManager.setCurrentPlaylist(original);

		run(manager, request(Audio63685_PlaylistManager.class, "SAVE", "p.json"));
		assertEquals("p.json", sent("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio63685_PlaylistManager.getStatus(app));

		Intent load = request(Audio63685_PlaylistManager.class, "LOAD", "p.json");
		// A one-hour limit, which a file saved a moment ago meets, so it loads as FRESH.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L);
		run(manager, load);
		assertEquals("p.json", sent("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, Audio63685_PlaylistManager.getStatus(app));
		Playlist loaded = Audio63685_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object with the same source and tracks.
		assertTrue(loaded != original && loaded.hasSameSource(original) && loaded.hasSameTracks(original));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(original.getItem(1).type, loaded.getCurrentItem().type);

		// Saved two hours ago: stale for a one-hour limit, loaded when any age will do.
		File file = app.getFileStreamPath("p.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves savedTime back 7200000 ms, two hours, past the 3600000 ms limit, so the same
		// request now gives STALE; a limit of 0 then loads it regardless of age.
		json.put("savedTime", System.currentTimeMillis() - 7200000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		run(manager, load);
		assertNotLoaded("STALE");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		run(manager, load);
		assertNotNull(sent("PLAYLIST_LOADED"));

		// The request for the missing file carries no age limit, and the status is NOT_FOUND.
		run(manager, request(Audio63685_PlaylistManager.class, "LOAD", "missing.json"));
		assertNotLoaded("NOT_FOUND");

		// A file that does not parse loads nothing and keeps the current playlist.
		Playlist current = Audio63685_PlaylistManager.getCurrentPlaylist();
		try (OutputStream out = new FileOutputStream(file)) {
			// JSON cut off after an open array, so parsing fails.
			out.write("{\"savedTime\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		run(manager, load);
		assertNotLoaded("ERROR_LOADING");
		// A failed load must not leave the manager marked as loading.
		assertFalse(Audio63685_PlaylistManager.isLoading(app));
		assertSame(current, Audio63685_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandReplacesFeedByItsItemsThenSaves() throws Exception {
		serveFeed();
		ServiceController<Audio63685_PlaylistManager> manager = Robolectric.buildService(Audio63685_PlaylistManager.class).create();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio63685/playlist_471224_433056_63685";
		// A playlist that has an id and no tracks; the expansion fills it from the arrays named in
		// the intent.
		Audio63685_PlaylistManager.setCurrentPlaylist(builder.build());

		run(manager, expandRequest(Audio63685_PlaylistManager.class, "Audio63685", "e.json"));
		assertEquals(builder.id, sent("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("e.json", sent("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio63685_PlaylistManager.getStatus(app));

		Playlist shipped = builtPlaylist(app, "Audio63685");
		Playlist expanded = Audio63685_PlaylistManager.getCurrentPlaylist();
		assertEquals(builder.id, expanded.id);
		assertEquals(shipped.size() + 1, expanded.size());
		// j walks the expanded playlist while i walks the shipped one; at the feed entry j stands
		// on One and is moved one step further to Two, so later items line up again.
		int j = 0;
		for (int i = 0; i < shipped.size(); i++) {
			AudioItem item = shipped.getItem(i);
			if (item.type == AudioItem.TrackType.FEED) {
				assertEquals("http://localhost:8089/files/one.mp3", expanded.getItemUri(j));
				assertEquals("First", expanded.getItem(j).description);
				assertEquals("Two", expanded.getItem(++j).title);
				// Items taken from the feed are cacheable.
				assertTrue(expanded.getItem(j).isCacheable());
			} else {
				assertTrue(AudioItem.areEqual(item, expanded.getItem(j)));
				assertEquals(item.type, expanded.getItem(j).type);
			}
			j++;
		}

		// Reads the saved file back, to show the save held the expanded tracks.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "e.json");
		assertTrue(expanded.hasSameTracks(loader.getPlaylist(app)));

		// No feed server: the expansion fails and the saved file stays as it was.
		server.stop(0);
		server = null;
		run(manager, expandRequest(Audio63685_PlaylistManager.class, "Audio63685", "e.json"));
		Intent error = sent("ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(builder.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(expanded, Audio63685_PlaylistManager.getCurrentPlaylist());
		assertTrue(app.getFileStreamPath("e.json").exists());
	}

	@Test
	public void cancelStopsRunningExpansion() throws Exception {
		feedGate = new CountDownLatch(1);
		serveFeed();
		ServiceController<Audio63685_PlaylistManager> manager = Robolectric.buildService(Audio63685_PlaylistManager.class).create();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio63685/playlist_471224_433056_63685";
		Playlist before = builder.build();
		Audio63685_PlaylistManager.setCurrentPlaylist(before);

		shadowOf(app).clearBroadcastIntents();
		// Only started: the worker thread blocks in the feed request until the gate opens.
		start(manager, expandRequest(Audio63685_PlaylistManager.class, "Audio63685", "c.json"));
		assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
		// CANCEL arrives while the download is held; opening the gate afterwards lets the worker
		// return and notice the cancel.
		start(manager, new Intent(P + "Audio63685.PlaylistManager.action.CANCEL", null, app, Audio63685_PlaylistManager.class));
		feedGate.countDown();
		finish(manager);

		Intent error = sent("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(builder.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNull(sent("PLAYLIST_EXPANDED"));
		assertSame(before, Audio63685_PlaylistManager.getCurrentPlaylist());
		// A cancelled expansion saves no file and the manager stops itself.
		assertFalse(app.getFileStreamPath("c.json").exists());
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());
	}

	/** Audio63686's and Audio63687's managers have their own load and expand code. */
	@Test
	public void otherManagersExpandSaveAndLoad() throws Exception {
		serveFeed();
		ServiceController<Audio63686_PlaylistManager> manager86 = Robolectric.buildService(Audio63686_PlaylistManager.class).create();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio63686/playlist_471224_433056_63686";
		// This manager's setter is setPlaylist and its status reader readStatus, unlike the other
		// two managers.
		Audio63686_PlaylistManager.setPlaylist(builder.build());
		run(manager86, expandRequest(Audio63686_PlaylistManager.class, "Audio63686", "a.json"));
		assertNotNull(sent("PLAYLIST_SAVED"));
		Playlist expanded = Audio63686_PlaylistManager.getPlaylist();
		assertEquals(builtPlaylist(app, "Audio63686").size() + 1, expanded.size());
		// The second feed track is found after the start of the playlist, not at index 0.
		assertTrue(expanded.indexOfUri("http://localhost:8089/files/two.mp3") > 0);
		run(manager86, request(Audio63686_PlaylistManager.class, "LOAD", "a.json"));
		assertNotNull(sent("PLAYLIST_LOADED"));
		assertTrue(expanded.hasSameTracks(Audio63686_PlaylistManager.getPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audio63686_PlaylistManager.readStatus(app));
		// A lone brace is not valid JSON, so the load fails with ERROR_LOADING.
		Files.write(app.getFileStreamPath("a.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
		run(manager86, request(Audio63686_PlaylistManager.class, "LOAD", "a.json"));
		assertNotLoaded("ERROR_LOADING");

		ServiceController<Audio63687_PlaylistManager> manager87 = Robolectric.buildService(Audio63687_PlaylistManager.class).create();
		// The same builder and the same feed server serve the third manager; only the id changes.
		builder.id = "Audio63687/playlist_471224_433056_63687";
		Audio63687_PlaylistManager.setCurrentPlaylist(builder.build());
		run(manager87, expandRequest(Audio63687_PlaylistManager.class, "Audio63687", "b.json"));
		assertNotNull(sent("PLAYLIST_SAVED"));
		expanded = Audio63687_PlaylistManager.getCurrentPlaylist();
		assertEquals(builtPlaylist(app, "Audio63687").size() + 1, expanded.size());
		run(manager87, request(Audio63687_PlaylistManager.class, "LOAD", "b.json"));
		assertNotNull(sent("PLAYLIST_LOADED"));
		assertTrue(expanded.hasSameTracks(Audio63687_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audio63687_PlaylistManager.getStatus(app));
		Files.write(app.getFileStreamPath("b.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
		run(manager87, request(Audio63687_PlaylistManager.class, "LOAD", "b.json"));
		assertNotLoaded("ERROR_LOADING");
	}

	/** A cancel that comes before an expansion starts: each manager reports that cancel alone. */
	@Test
	public void expandAfterCancelReportsOnlyTheCancel() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Every manager gets its own playlist with this id before any job runs.
		builder.id = "list";
		Audio63685_PlaylistManager.setCurrentPlaylist(builder.build());
		Audio63686_PlaylistManager.setPlaylist(builder.build());
		Audio63687_PlaylistManager.setCurrentPlaylist(builder.build());
		for (Class<? extends Service> type : Arrays.asList(Audio63685_PlaylistManager.class,
				Audio63686_PlaylistManager.class, Audio63687_PlaylistManager.class)) {
			ServiceController<? extends Service> manager = Robolectric.buildService(type).create();
			// The cancel comes with no filename and before any expansion has started.
			start(manager, request(type, "CANCEL", null));
			// run first clears what the CANCEL start recorded, so the ERROR counted below comes
			// from the expansion job. With no feed server running, exactly one ERROR must arrive,
			// and it must carry the cancel's status.
			run(manager, expandRequest(type, type.getSimpleName().substring(0, 10), "x.json"));
			int errors = 0;
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (intent.getAction().endsWith(".broadcast.ERROR")) errors++;
			}
			assertEquals(type.getSimpleName(), 1, errors);
			assertEquals("CANCELLED_EXPANDING", sent("ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}
}
