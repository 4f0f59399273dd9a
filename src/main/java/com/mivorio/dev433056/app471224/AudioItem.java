/*
 * Parcelable value for one playlist track: public mutable fields, plus a type that decides how
 * AudioService opens the track and whether it can be cached. There are two comparisons: matches
 * looks at the uri alone, while areEqual looks at uri and title and accepts nulls.
 */
package com.mivorio.dev433056.app471224;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a feed entry (which the
 * PlaylistExpander replaces by the feed's items).
 */
public final class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE, STREAM, FEED;

		/**
		 * Only STREAM counts as live; for it AudioService refuses seeking and reports -1 for
		 * position and duration.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Parses a word of the *_track_types arrays (asset, remote, stream, feed); unknown gives REMOTE. */
		static TrackType fromName(String name) {
			if (name != null) {
				for (TrackType type : values()) {
					// Matching ignores case and surrounding spaces, so " Feed " gives FEED.
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			// Null or an unrecognised word falls back to REMOTE instead of failing.
			return REMOTE;
		}

		String word() {
			return name().toLowerCase(Locale.US);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one shared item without a uri; it matches no item. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both uris are non-null and equal. */
	boolean matches(AudioItem other) {
		// Titles are ignored, and an item with a null uri matches nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri);
	}

	/** Null-safe: true when both are null, or their uri and title are equal. */
	static boolean areEqual(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
	}

	/** A remote file can be downloaded into the cache. */
	boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** The file is assets/&lt;playlist.folder&gt;/&lt;uri&gt;, or assets/&lt;uri&gt; when the folder is empty. */
	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The uri is a web address (shown in the share text). */
	boolean isRemote() {
		// The test is on the uri text and ignores the type: an http STREAM counts as remote, and a
		// REMOTE item with a plain path does not.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order createFromParcel reads: uri, title, description, artist, album,
		// year, then the type name or null.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor arguments are evaluated left to right, so they take the first three
			// strings in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			// A null type comes back as null; an unknown name makes valueOf throw.
			item.type = typeName != null ? TrackType.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
