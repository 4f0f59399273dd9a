/*
 * Keeps an ordered list of AudioItems, a current index and a play order, and moves through them
 * according to the repeat and shuffle settings. PlaylistBuilder makes a list from parallel
 * resource arrays. PlaylistExpander makes one from the same arrays, with FEED entries fetched over
 * the network. PlaylistLoader writes a list to, and reads it from, a JSON file in app storage.
 * order is made by shuffle() or read back from a saved file and is used only while shuffleMode is
 * SHUFFLE; positions in play order map to item indexes through indexAt.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A list of AudioItems with a current index and a play order. The items keep their list order
 * (rows and indexes use it); in SHUFFLE mode next and previous follow a random play order, made
 * with the list and anew by shuffle().
 */
public class Playlist {

	/* The enum names are stored in preferences: do not rename them. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum PlaylistCreation { AUTOMATIC, MANUAL }
	/** MANUAL: the user asked for the next track. AUTOMATIC: the track ended. */
	public enum PlaylistTrigger { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist and created on first use by checkState, which is synchronized so
	 * two threads cannot both create one.
	 */
	private static Random random;

	/** The source key: lists with the same id come from the same source. */
	public String id;
	public String name;
	public String title;
	public String description;
	public String link;
	public String imageUrl;
	public String author;
	public String fileFilter;
	public String titleFilter;
	public String descriptionFilter;
	public String trackTypeFilter;
	public String ownerClassName;
	/** The asset folder; "" or null is the assets root. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistCreation creation;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * A private copy of the list passed in, so later changes to the caller's list do not reach it.
	 */
	private final List<AudioItem> items;
	/** order[position] is the index of the item played at that position in SHUFFLE mode. */
	private int[] order;
	private int currentIndex;

	/** A list of the given items; the first one is current when there is one, and first in play order. */
	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<AudioItem>(items);
		// -1 for an empty list; shuffle() below then puts item 0 first in play order.
		this.currentIndex = this.items.isEmpty() ? -1 : 0;
		// Runs even though the mode is still SEQUENTIAL, so order is ready if shuffle mode is
		// switched on later.
		shuffle();
	}

	/** Prepares the shared state (the random source of shuffle). Calling it again does nothing. */
	static synchronized void checkState() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the track types hold a FEED entry, which EXPAND replaces by the feed's items. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array, so types without a matching files entry are not checked; the
		// file names themselves are never read.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for a bad index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Null for a bad index. */
	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** A valid index, or -1 for none; other values are ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 test, isCurrentIndex(-1) would be true whenever no item is current.
		return index != -1 && index == currentIndex;
	}

	/** Null without a current index. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of the first item that matches (same uri), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		// A null uri matches nothing, not even an item whose uri is null.
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts with the current item, which stays current. */
	public void shuffle() {
		checkState();
		final int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		// Fisher–Yates shuffle: each position, from the end, swaps with a random position at or
		// before it, so every permutation is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			swap(newOrder, i, random.nextInt(i + 1));
		}
		// Then the current index is moved to position 0, e.g. order [2,0,1] with current 0 becomes
		// [0,2,1]; with no current item (-1) nothing moves.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				swap(newOrder, 0, i);
			}
		}
		// Assigned whole at the end, so order is never a half-built array.
		order = newOrder;
	}

	private static void swap(int[] values, int i, int j) {
		final int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}

	private int indexAt(int position) {
		// SEQUENTIAL ignores order entirely: position and index are the same.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int index) {
		// A linear search that returns -1 when the index is absent; e.g. order [0,2,1] puts index
		// 1 at position 2.
		for (int position = 0; position < items.size(); position++) {
			if (indexAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Steps forward in play order. The user (MANUAL) and ALL_TRACKS wrap at the end; a track that
	 * ends (AUTOMATIC) under ONE_TRACK stays current and true is returned, so it repeats; under OFF
	 * false is returned at the end.
	 */
	public boolean moveNext(PlaylistTrigger trigger) {
		if (items.isEmpty()) {
			return false;
		}
		// With no current item, the first in play order becomes current, whatever the trigger and
		// repeat mode.
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return true;
		}
		if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example: 3 items in SEQUENTIAL, current 2, gives position 3, past the end; MANUAL or
		// ALL_TRACKS wraps to 0, while AUTOMATIC under OFF returns false and keeps index 2.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Steps back in play order; false at the start. */
	public boolean previous() {
		if (currentIndex == -1) {
			return false;
		}
		// Unlike moveNext there is no wrap: at the first track in play order it returns false and
		// the track stays current.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			return false;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** False for null (callers pass audioService.getPlaylist(), which may be null). */
	public boolean hasSameSource(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/** The same uris in the same play order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < items.size(); position++) {
			// Each list maps positions through its own shuffle mode, so the same items in
			// different modes can compare unequal.
			if (!TextUtils.equals(getItemUri(indexAt(position)), other.getItemUri(other.indexAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from the screens' four parallel resource arrays, or an empty one carrying
	 * only the id and settings (the EXPAND request hands that to the playlist manager).
	 */
	public static class PlaylistBuilder {
		public String id;
		public PlaylistCreation creation;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;

		/**
		 * Collects items across fromResources calls; build passes them to the Playlist
		 * constructor, which copies them.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/** Adds one item per entry of the arrays; returns this builder (an id set before is kept). */
		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			final Resources resources = context.getResources();
			final String[] fileNames = resources.getStringArray(files);
			final String[] trackTitles = resources.getStringArray(titles);
			final String[] trackDescriptions = resources.getStringArray(descriptions);
			final String[] trackTypes = resources.getStringArray(types);
			// The titles, descriptions and types arrays need at least as many entries as files, or
			// an ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < fileNames.length; i++) {
				items.add(new AudioItem(fileNames[i], trackTitles[i], trackDescriptions[i],
						AudioItem.TrackType.fromName(trackTypes[i])));
			}
			return this;
		}

		public Playlist build() {
			// The constructor's shuffle runs while the mode is still SEQUENTIAL; SHUFFLE
			// reshuffles below, and the first item stays first because it is current.
			final Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.creation = creation;
			playlist.ownerClassName = ownerClassName;
			// Null settings keep the Playlist defaults, OFF and SEQUENTIAL.
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
			}
			return playlist;
		}
	}

	/**
	 * Loads or saves one playlist file (JSON, with the time it was saved) in app-private storage.
	 * The main thread may set mode to CANCELLED while load or save runs: both poll it and stop.
	 */
	public static class PlaylistLoader {
		public enum LoaderMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED written by another thread is seen by the loops polling it.
		 */
		public volatile LoaderMode mode = LoaderMode.IDLE;
		/** The save time (ms) stored in the file. */
		public long savedTime;
		/**
		 * Input to save, output of load.
		 */
		private Playlist playlist;

		/** For load. */
		public PlaylistLoader() {
		}

		/** For save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return mode == LoaderMode.FAILED;
		}

		public boolean isCancelled() {
			return mode == LoaderMode.CANCELLED;
		}

		public boolean isReading() {
			return mode == LoaderMode.READING;
		}

		public boolean isRunning() {
			return mode == LoaderMode.READING || mode == LoaderMode.WRITING;
		}

		/** The loaded (or saved) playlist; null when the load failed or was cancelled. */
		public Playlist getPlaylist(Context context) {
			return (hasFailed() || isCancelled()) ? null : playlist;
		}

		/* A cancel written by the main thread is never overwritten. */
		private void setMode(LoaderMode newMode) {
			if (mode != LoaderMode.CANCELLED) {
				mode = newMode;
			}
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is read but does not parse
		 * leaves hasFailed() true.
		 */
		public void load(Context context, String file) throws IOException {
			// If a cancel came before load started, mode stays CANCELLED, the read loop never runs
			// and nothing is parsed.
			setMode(LoaderMode.READING);
			// Cleared so getPlaylist cannot return a playlist from an earlier call.
			playlist = null;
			try {
				final StringBuilder text = new StringBuilder();
				final Reader reader = new InputStreamReader(context.openFileInput(file), "UTF-8");
				try {
					final char[] buffer = new char[8192];
					int count;
					// The cancel check comes before each read, so at most one 8192-char buffer is
					// read after a cancel.
					while (!isCancelled() && (count = reader.read(buffer)) != -1) {
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
				if (!isCancelled()) {
					final JSONObject json = new JSONObject(text.toString());
					// A missing savedTime throws JSONException and marks the load FAILED;
					// savedTime changes only on success.
					final long time = json.getLong("savedTime");
					final Playlist result = fromJson(json);
					// Null only when cancelled during fromJson; mode then stays CANCELLED, not
					// DONE.
					if (result != null) {
						savedTime = time;
						playlist = result;
						setMode(LoaderMode.DONE);
					}
				}
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from valueOf on an unknown enum name; parse
				// failures are swallowed here, while IOExceptions are rethrown.
				setMode(LoaderMode.FAILED);
			} catch (IOException e) {
				setMode(LoaderMode.FAILED);
				throw e;
			}
		}

		/**
		 * Writes the playlist and the save time. A cancel stops it with an InterruptedIOException
		 * and leaves any older file as it was.
		 */
		public void save(Context context, String file) throws IOException {
			setMode(LoaderMode.WRITING);
			try {
				final long time = System.currentTimeMillis();
				// The whole JSON is built in memory before anything is written.
				final JSONObject json = toJson(playlist, time);
				final File target = context.getFileStreamPath(file);
				// Writing to a .part file and renaming it leaves the previous file in place until
				// the new one is complete.
				final File part = new File(target.getPath() + ".part");
				// toJson returns null only when cancelled; the empty data then skips the loop, and
				// the cancel check below throws.
				final byte[] data = (json != null ? json.toString() : "").getBytes("UTF-8");
				final OutputStream out = new FileOutputStream(part);
				try {
					// Written in 8192-byte chunks with a cancel check between them, e.g. 20000
					// bytes go out as 8192, 8192 and 3616.
					for (int offset = 0; offset < data.length && !isCancelled(); offset += 8192) {
						out.write(data, offset, Math.min(8192, data.length - offset));
					}
				} finally {
					out.close();
				}
				if (isCancelled()) {
					part.delete();
					throw new InterruptedIOException("Saving " + file + " was cancelled");
				}
				// When the rename fails, the part file is removed and an IOException reports it.
				if (!part.renameTo(target)) {
					part.delete();
					throw new IOException("Cannot write " + target);
				}
				savedTime = time;
				setMode(LoaderMode.DONE);
			} catch (JSONException e) {
				setMode(LoaderMode.FAILED);
				// JSON errors are rethrown as IOException, so callers handle one exception type.
				throw new IOException(e);
			} catch (IOException e) {
				setMode(LoaderMode.FAILED);
				throw e;
			}
		}

		/* Null when cancelled. */
		private JSONObject toJson(Playlist list, long time) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("savedTime", time);
			// Each field is put even when null; JSONObject.put with a null value removes the key,
			// and text() reads a missing key back as null.
			json.put("id", list.id);
			json.put("name", list.name);
			json.put("title", list.title);
			json.put("description", list.description);
			json.put("link", list.link);
			json.put("imageUrl", list.imageUrl);
			json.put("author", list.author);
			json.put("fileFilter", list.fileFilter);
			json.put("titleFilter", list.titleFilter);
			json.put("descriptionFilter", list.descriptionFilter);
			json.put("trackTypeFilter", list.trackTypeFilter);
			json.put("ownerClassName", list.ownerClassName);
			json.put("folder", list.folder);
			json.put("repeatMode", list.repeatMode.name());
			json.put("shuffleMode", list.shuffleMode.name());
			json.put("creation", list.creation != null ? list.creation.name() : null);
			// currentIndex and order are stored so a reload resumes at the same track in the same
			// play order.
			json.put("currentIndex", list.currentIndex);
			final JSONArray order = new JSONArray();
			final JSONArray items = new JSONArray();
			for (int i = 0; i < list.items.size(); i++) {
				if (isCancelled()) {
					return null;
				}
				final AudioItem item = list.items.get(i);
				final JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("type", item.type != null ? item.type.name() : null);
				items.put(entry);
				// order[i] is written alongside item i, so both arrays have the same length in the
				// file.
				order.put(list.order[i]);
			}
			json.put("items", items);
			json.put("order", order);
			return json;
		}

		/* Null when cancelled. */
		private Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray entries = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < entries.length(); i++) {
				if (isCancelled()) {
					return null;
				}
				final JSONObject entry = entries.getJSONObject(i);
				final String type = text(entry, "type");
				// An unknown type name makes valueOf throw IllegalArgumentException, which load
				// turns into FAILED.
				final AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
						text(entry, "description"), type != null ? AudioItem.TrackType.valueOf(type) : null);
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				items.add(item);
			}
			// The constructor makes a fresh shuffle; the saved order replaces it below.
			final Playlist list = new Playlist(items);
			list.id = text(json, "id");
			list.name = text(json, "name");
			list.title = text(json, "title");
			list.description = text(json, "description");
			list.link = text(json, "link");
			list.imageUrl = text(json, "imageUrl");
			list.author = text(json, "author");
			list.fileFilter = text(json, "fileFilter");
			list.titleFilter = text(json, "titleFilter");
			list.descriptionFilter = text(json, "descriptionFilter");
			list.trackTypeFilter = text(json, "trackTypeFilter");
			list.ownerClassName = text(json, "ownerClassName");
			list.folder = text(json, "folder");
			// getString throws when the key is absent, so both modes are required in the file.
			list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			final String creation = text(json, "creation");
			list.creation = creation != null ? PlaylistCreation.valueOf(creation) : null;
			final JSONArray order = json.getJSONArray("order");
			// Otherwise list.order would overflow, or would keep part of the fresh shuffle.
			if (order.length() != items.size()) {
				throw new JSONException("The play order does not fit the items");
			}
			for (int i = 0; i < order.length(); i++) {
				list.order[i] = order.getInt(i);
			}
			list.currentIndex = json.getInt("currentIndex");
			return list;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true both for a missing key and for JSON null, so both read as null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Makes a playlist from the four resource arrays, each FEED entry fetched (RSS) and replaced by
	 * its enclosures as REMOTE items. The filters are regular expressions (null = none) an item's
	 * uri, title, description and type word must contain a match of.
	 */
	public static class PlaylistExpander {
		/**
		 * Values of state: PENDING until expand starts, RUNNING during it, ENDED after it, whether
		 * or not it succeeded.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int ENDED = 2;
		private static final int TIMEOUT_MILLISECS = 10000;

		public String title;
		public String description;
		public String link;
		public String imageUrl;
		public String author;
		public String fileFilter;
		public String titleFilter;
		public String descriptionFilter;
		public String trackTypeFilter;

		private final String id;
		private final String name;
		/**
		 * volatile, so another thread polling isRunning or calling cancel sees the change.
		 */
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		private Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made and not started. */
		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		/** Null when the expansion failed or was cancelled. */
		public Playlist getPlaylist() {
			return cancelled ? null : playlist;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = RUNNING;
			playlist = null;
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				// A cancel stops the loop between entries; readFeed also checks it between parser
				// events.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						readFeed(files[i], items);
					} else {
						// Items taken straight from the arrays pass through the filters too, not
						// only feed items.
						add(items, new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// A cancelled run leaves playlist null even when all items were read.
				if (!cancelled) {
					final Playlist result = new Playlist(items);
					result.id = id;
					result.name = name;
					result.title = title;
					result.description = description;
					result.link = link;
					result.imageUrl = imageUrl;
					result.author = author;
					result.fileFilter = fileFilter;
					result.titleFilter = titleFilter;
					result.descriptionFilter = descriptionFilter;
					result.trackTypeFilter = trackTypeFilter;
					playlist = result;
				}
			} catch (IOException | XmlPullParserException | PatternSyntaxException e) {
				// A network, XML or bad-filter error is printed and leaves playlist null; the
				// method still returns this, with state ENDED.
				e.printStackTrace();
			} finally {
				state = ENDED;
			}
			return this;
		}

		private void add(List<AudioItem> items, AudioItem item) {
			if (accepts(fileFilter, item.uri) && accepts(titleFilter, item.title)
					&& accepts(descriptionFilter, item.description)
					&& accepts(trackTypeFilter, item.type.word())) {
				items.add(item);
			}
		}

		private static boolean accepts(String filter, String value) {
			// find() accepts a match anywhere in the value, e.g. the filter "mp3" keeps "a.mp3?x";
			// a null value is matched as an empty string, and the pattern is compiled on every
			// call.
			return filter == null || Pattern.compile(filter).matcher(value != null ? value : "").find();
		}

		/* Adds the feed's items that have an enclosure; stops when cancelled. */
		private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			try {
				final int code = connection.getResponseCode();
				// A non-200 answer throws, which ends the whole expansion, not just this feed.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				final InputStream in = connection.getInputStream();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take it from the XML declaration.
					parser.setInput(in, null);
					boolean inItem = false;
					String itemTitle = null;
					String itemDescription = null;
					String enclosure = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
						// Only tags without a namespace count, so, for example, a namespaced title
						// inside an item is ignored.
						final boolean plain = TextUtils.isEmpty(parser.getNamespace());
						if (event == XmlPullParser.START_TAG && plain) {
							final String tag = parser.getName();
							if ("item".equals(tag)) {
								// Each item starts with cleared fields, so values never carry over
								// from the previous item.
								inItem = true;
								itemTitle = null;
								itemDescription = null;
								enclosure = null;
							} else if (inItem && "title".equals(tag)) {
								// nextText reads the element's text and moves to its end tag.
								itemTitle = parser.nextText();
							} else if (inItem && "description".equals(tag)) {
								itemDescription = parser.nextText();
							} else if (inItem && "enclosure".equals(tag)) {
								// Only the url attribute is taken; with several enclosures the
								// last one wins.
								enclosure = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && plain && "item".equals(parser.getName())) {
							inItem = false;
							// Items without an enclosure are dropped; those with one become REMOTE
							// items and must still pass the filters.
							if (enclosure != null) {
								add(items, new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
							}
						}
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}
	}
}
