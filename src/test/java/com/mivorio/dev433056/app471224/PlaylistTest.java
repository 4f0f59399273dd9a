/*
 * Checks the Playlist navigation rules under each repeat and shuffle mode, the AudioItem parcel
 * round trip and equality helpers, building a playlist from the shipped resource arrays, and
 * saving and loading through PlaylistLoader, including cancellation. Most tests start from the
 * playlist(count) helper, so any two lists it builds hold equal items in the same order under the
 * same id. Robolectric supplies Parcel, the resources, the assets and the app's file storage.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Playlist and AudioItem rules the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int count) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			items.add(new AudioItem("http://host/" + i + ".mp3", "Track " + i, null, AudioItem.TrackType.REMOTE));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = "source";
		return playlist;
	}

	@Test
	public void moveNextAndPreviousFollowRepeatModes() {
		Playlist list = playlist(3);
		assertEquals(0, list.getCurrentIndex());
		// OFF: a track that ends moves on and stops at the end; the user wraps.
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertFalse(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		// A MANUAL move from the last track wraps to 0 even with repeat OFF, but previous() at 0
		// neither wraps nor moves.
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK: a track that ends repeats; the user still moves on.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// In ONE_TRACK mode true means "play again": the index stays at 0.
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(0, list.getCurrentIndex());

		// ALL_TRACKS: the end wraps, the start does not.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertFalse(list.previous());
		list.setCurrentIndex(2);
		// In ALL_TRACKS mode an automatic move from the last index (2) wraps to 0.
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());

		// A new empty list each time: no move is possible, and getCurrentItem gives null rather
		// than throwing.
		assertFalse(playlist(0).moveNext(Playlist.PlaylistTrigger.MANUAL));
		assertNull(playlist(0).getCurrentItem());
	}

	@Test
	public void shuffleKeepsCurrentItemAndPlaysEveryTrackOnce() {
		Playlist list = playlist(10);
		Playlist sequential = playlist(10);
		// Before any shuffle, two helper lists compare equal, so hasSameTracks looks at order as
		// well as content, as the false result after shuffle() shows.
		assertTrue(list.hasSameTracks(sequential));
		list.setCurrentIndex(4);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist.checkState();
		// The current index 4 survives the shuffle. A random order that happened to come out
		// sequential would make the next assertion fail, which with ten tracks is rare.
		list.shuffle();
		assertEquals(4, list.getCurrentIndex());
		assertFalse(list.hasSameTracks(sequential));
		// SHUFFLE set without shuffle(), as the screens do after an expansion: the order is random too.
		Playlist expanded = playlist(10);
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(0, expanded.getCurrentIndex());
		assertFalse(expanded.hasSameTracks(sequential));

		Set<Integer> played = new HashSet<>();
		// Nine automatic moves from index 4 visit the nine other indexes once each and never 4
		// again. The tenth returns false because repeat is still OFF, and the manual wrap lands on
		// 4, the start of the shuffled order.
		for (int i = 0; i < 9; i++) {
			assertTrue(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
			played.add(list.getCurrentIndex());
		}
		assertEquals(9, played.size());
		assertFalse(played.contains(4));
		assertFalse(list.moveNext(Playlist.PlaylistTrigger.AUTOMATIC));
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(4, list.getCurrentIndex());

		// Back in sequential mode the list order rules again.
		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// getCurrentIndex is a position in the list, not in the shuffled order, so once back in
		// sequential mode the next manual move from 4 goes to 5.
		assertTrue(list.moveNext(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(5, list.getCurrentIndex());

		assertTrue(list.hasSameSource(sequential));
		assertFalse(list.hasSameSource(null));
		// The item comes from another playlist, so indexOf matches on equal content, not on the
		// same instance. The empty item matches nothing and gives -1.
		assertEquals(7, list.indexOf(sequential.getItem(7)));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
	}

	@Test
	public void audioItemParcelRoundTrip() {
		AudioItem item = new AudioItem("song.wav", "Song", "About it", AudioItem.TrackType.ASSET);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The read must start where the write began; without rewinding to 0 it would start past
		// the written data.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();

		// The copy is a new object, yet areEqual and matches both hold for it.
		assertTrue(copy != item && AudioItem.areEqual(item, copy) && copy.matches(item));
		assertEquals("About it", copy.description);
		assertEquals("Artist", copy.artist);
		assertEquals("Album", copy.album);
		assertEquals("1999", copy.year);
		assertEquals(AudioItem.TrackType.ASSET, copy.type);
		assertTrue(copy.isAsset() && !copy.isRemote() && !copy.isCacheable());

		// matches is false for two empty items, while areEqual treats two nulls as equal and a
		// null and an item as unequal.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
		assertTrue(AudioItem.areEqual(null, null));
		assertFalse(AudioItem.areEqual(item, null));
	}

	@Test
	public void fromResourcesReadsShippedArrays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The raw files array is read separately so each built item's uri can be compared with it
		// by position.
		String[] files = app.getResources().getStringArray(R.array.Audio63685_track_files);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio63685/playlist_471224_433056_63685";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist list = builder.fromResources(app, R.array.Audio63685_track_files, R.array.Audio63685_track_titles,
				R.array.Audio63685_track_descriptions, R.array.Audio63685_track_types).build();

		assertEquals(builder.id, list.id);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		assertEquals(files.length, list.size());
		Set<AudioItem.TrackType> types = new HashSet<>();
		for (int i = 0; i < list.size(); i++) {
			AudioItem item = list.getItem(i);
			assertEquals(files[i], item.uri);
			types.add(item.type);
			if (item.isAsset()) {
				// Every asset item must open from the app's assets and yield at least one byte.
				// Every other item must report itself remote.
				try (InputStream in = app.getAssets().open(item.uri)) {
					assertTrue(in.read() >= 0);
				}
			} else {
				assertTrue(item.isRemote());
			}
			// Only the STREAM type reports isLiveStream.
			assertEquals(item.type == AudioItem.TrackType.STREAM, item.type.isLiveStream());
		}
		assertTrue(types.contains(AudioItem.TrackType.ASSET) && types.contains(AudioItem.TrackType.STREAM)
				&& types.contains(AudioItem.TrackType.FEED));
		// isExpandable takes the types array before the files array, the reverse of the order
		// fromResources uses.
		assertTrue(Playlist.isExpandable(app, R.array.Audio63685_track_types, R.array.Audio63685_track_files));
	}

	@Test
	public void loaderStopsWhenCancelled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist first = playlist(2);
		// x.json now holds the two-track list. The cancelled save below must leave it in place, as
		// the last load proves.
		new Playlist.PlaylistLoader(first).save(app, "x.json");

		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist(5));
		saver.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		try {
			// A save in CANCELLED mode throws InterruptedIOException instead of returning
			// normally.
			saver.save(app, "x.json");
			fail("a cancelled save must not report success");
		} catch (InterruptedIOException expected) {
			assertTrue(saver.isCancelled());
		}

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		// A cancelled load has finished by the time load returns: the loader is not running and
		// yields no playlist.
		loader.load(app, "x.json");
		assertTrue(loader.isCancelled() && !loader.isRunning());
		assertNull(loader.getPlaylist(app));

		loader = new Playlist.PlaylistLoader();
		loader.load(app, "x.json");
		// A fresh loader reads back the two tracks of the first save with a positive savedTime,
		// showing the five-track cancelled save wrote nothing over them.
		assertTrue(first.hasSameTracks(loader.getPlaylist(app)));
		assertTrue(loader.savedTime > 0 && !loader.hasFailed());
	}
}
