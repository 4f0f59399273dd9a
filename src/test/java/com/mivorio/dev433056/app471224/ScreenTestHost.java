package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests share: a real AudioService bound to the screens, this machine's podcast
 * server on 127.0.0.1, the screens' playlist managers run as the system would, and the list, menus
 * and dialogs of the screen of type A.
 */
abstract class ScreenTestHost<A extends Activity> {
	/**
	 * Prefix of the broadcast actions ("broadcast.") and extras ("extra.") built by broadcast().
	 */
	static final String P = "com.mivorio.dev433056.app471224.";

	final Application app = RuntimeEnvironment.getApplication();
	private final Class<A> type;
	AudioService service;
	ActivityController<? extends A> controller;
	/**
	 * The current screen instance. recreate() replaces it, so earlier references go stale.
	 */
	A screen;
	HttpServer server;
	// What the server answers: each feed's episode count (the newest first) and code, and the live stream's /7.html page.
	volatile int episodes = 2;
	volatile int feedCode = 200;
	volatile int pageCode = 200;
	volatile String pageType = "text/html";
	volatile String pageBody = "";
	/**
	 * Incremented on the server thread for each /7.html request; tests read it to count
	 * status-page fetches.
	 */
	volatile int pageRequests;

	ScreenTestHost(Class<A> type) {
		this.type = type;
	}

	/** The player service the screens bind to (the system would create it). */
	@Before
	public void bindService() {
		// create() runs onCreate. The binder from onBind is then handed to every bindService for
		// this component.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	@After
	public void stopServer() {
		// server stays null in tests that never start it. stop(0) releases the port at once, so
		// the next test can bind 8089.
		if (server != null) server.stop(0);
	}

	/** Serves the playlists' feeds, remote files and stream status page on localhost:8089. */
	void startServer() throws Exception {
		startServer(8089);
	}

	void startServer(int port) throws Exception {
		// Other builds on this machine may hold the port for a while: wait for it.
		for (long end = System.currentTimeMillis() + 60000; server == null; ) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/feed/", exchange -> {
			StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Podcast</title>");
			// Episodes are listed newest first: with episodes = 2 the feed holds Episode 2 with
			// enclosure /files/e2.mp3, then Episode 1 with /files/e1.mp3. The enclosure URLs
			// always name port 8089, whatever port the server was given.
			for (int i = episodes; i >= 1; i--)
				rss.append("<item><title>Episode ").append(i).append("</title><description>Episode ").append(i)
						.append(" of the podcast</description><enclosure url=\"http://localhost:8089/files/e")
						.append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
			// feedCode changes only the status; the RSS body is sent with any code.
			reply(exchange, feedCode, "application/rss+xml", rss.append("</channel></rss>").toString());
		});
		// Every remote file is a short spoken track from the app's assets.
		server.createContext("/files/", exchange -> reply(exchange, 200, "audio/wav",
				Files.readAllBytes(Paths.get("src/main/assets/a63685_1.wav"))));
		server.createContext("/7.html", exchange -> {
			pageRequests++;
			reply(exchange, pageCode, pageType, pageBody);
		});
		server.start();
	}

	private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The body length is sent as the response length. For the empty default pageBody this is
		// 0, which HttpExchange takes as a chunked reply, and close() then ends it with no data.
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		// close() ends the exchange after the body is written; without it the client would keep
		// waiting.
		exchange.close();
	}

	private final List<Runnable> heldTasks = new ArrayList<>();

	/** Keeps the screen's background tasks waiting until runTasks(), as on a slow device. */
	void holdTasks() {
		// From here on, AsyncTask.execute only queues the task into heldTasks instead of running
		// it.
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	void runTasks() {
		while (!heldTasks.isEmpty()) heldTasks.remove(0).run();
		idle();
	}

	static void idle() {
		// Runs every message due on the main looper, which Robolectric does not run on its own.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen and lets its playlist manager do what it asks; returns its first load or expand. */
	Intent open() {
		return open(type);
	}

	Intent open(Class<? extends A> type) {
		// setup() takes the activity through create, start, postCreate, resume and visible. The
		// idle lets posted work finish before the manager requests are run.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		idle();
		return runManager();
	}

	/** Recreates the screen, as a configuration change does. */
	void recreate() {
		controller.recreate();
		screen = controller.get();
		idle();
	}

	/** Opens the screen and asks for a row's track info; recreates it while the fetch waits, then lets the list load and the fetch end. */
	void recreateWhileTrackInfoIsFetched(int row) {
		// Holding tasks first keeps the track-info fetch (entry group 6) waiting until after the
		// recreate. runManager then delivers the list load to the new instance, and runTasks
		// finally lets the fetch end.
		holdTasks();
		open();
		choose(row, 6);
		recreate();
		// The platform shows the progress dialog again before the list loads; Robolectric leaves it to the test.
		screen.showDialog(3);
		runManager();
		runTasks();
	}

	/** Runs the requests sent to the playlist managers, as the system would; returns the first load or expand. */
	Intent runManager() {
		Intent first = null;
		// Drains every recorded start request. Those not meant for a playlist manager are consumed
		// and dropped, so runService will not see them afterwards. SAVE requests never count as
		// the first.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (runManager(intent) && first == null && !intent.getAction().endsWith("SAVE")) first = intent;
		return first;
	}

	/** Hands the request to a new instance of the playlist manager it names; false if it names another service. */
	boolean runManager(Intent intent) {
		String name = intent.getComponent().getClassName();
		// A new instance for each request, so no manager field survives from one request to the
		// next. onHandleIntent runs synchronously on the test thread.
		if (name.equals(Audio63685_PlaylistManager.class.getName()))
			Robolectric.buildService(Audio63685_PlaylistManager.class).create().get().onHandleIntent(intent);
		else if (name.equals(Audio63686_PlaylistManager.class.getName()))
			Robolectric.buildService(Audio63686_PlaylistManager.class).create().get().onHandleIntent(intent);
		else if (name.equals(Audio63687_PlaylistManager.class.getName()))
			Robolectric.buildService(Audio63687_PlaylistManager.class).create().get().onHandleIntent(intent);
		else
			return false;
		idle();
		return true;
	}

	/** Hands the screen's next request for the player service to it; returns the request. */
	Intent runService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Always passes flags 0 and start id 1, and takes the oldest start request not yet
		// consumed by runManager.
		service.onStartCommand(intent, 0, 1);
		idle();
		return intent;
	}

	/** The screen's list, laid out at phone size. */
	RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The 2000 px height lets many rows bind. row(position) works only for rows laid out in
		// that height, since findViewHolderForAdapterPosition returns null for the others.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return text(row(position), R.id.row_title);
	}

	String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		idle();
	}

	/** The options menu as the screen fills and prepares it. */
	Menu optionsMenu() {
		// The PopupMenu serves only to obtain an empty Menu for the screen to fill; its null
		// anchor is never shown.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Builds a row's long-press menu as the window does and chooses the entry of the group. */
	void choose(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Asks the row view to fill the menu as a long press would. The first entry whose group id
		// equals group is chosen, and no match raises AssertionError.
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		throw new AssertionError("no entry " + group + " on row " + row);
	}

	void broadcast(String action, String key, Object value) {
		// Every category on an intent must appear in a receiver's filter, so the screens'
		// receivers must list the default category to get these broadcasts.
		Intent intent = new Intent(P + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
		// The value must be an Integer or a String; any other type fails the String cast.
		if (value instanceof Integer) intent.putExtra(P + "extra." + key, (Integer) value);
		else intent.putExtra(P + "extra." + key, (String) value);
		app.sendBroadcast(intent);
		idle();
	}

	String sharedText() {
		// Reads the text extra of the next activity the screen started, or null if that activity
		// carries none.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Sets whether the app may write system settings (an AppOpsManager mode). */
	void setWriteSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	/** Setting a sound needs the user's grant to write settings first, then storage permission: gives both. */
	void grantWriteSettingsThenStorage() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.mivorio.dev433056.app471224", settings.getDataString());
		// The op must be allowed before the result arrives, since the screen checks the grant when
		// it handles the result. Only then does it ask for storage permission.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grants in the shadow app first, so a later permission check by the screen agrees with
		// the result delivered here.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
	}
}
