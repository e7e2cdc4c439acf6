/*
 * Holds a track's display fields, address and type. The address and type decide whether the track
 * is an asset, a web file, or one that can be cached, and the item is passed between components as
 * a Parcelable.
 */
package com.nordeto.jayztopofsong;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: a bundled asset, a web file, a live stream or an expandable playlist file.
public class AudioItem implements Parcelable {
	public enum TrackType {
		ASSET, WEB, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// The type named in a screen's track types array ("asset", "web", "stream", "playlist").
		static TrackType fromName(String name, String uri) {
			for (TrackType type : values())
				if (type.name().equalsIgnoreCase(name))
					return type;
			return isWebUri(uri) ? WEB : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isWebUri(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean hasWebUri() {
		return isWebUri(uri);
	}

	// Only whole files from the web can be kept in the cache.
	public boolean isCacheable() {
		return hasWebUri() && !trackType.isLiveStream();
	}

	/**
	 * Only type, address and title are compared; description, artist, album and year may differ.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && trackType == other.trackType && same(uri, other.uri) && same(title, other.title);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal; a null and an item are not.
		return a == b || a != null && a.isSameAs(b);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in the order createFromParcel reads them back, so changing one side
		// alone shifts every later field.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is passed as null and set after the three extra strings, since it comes
			// last in the parcel; an unknown name throws from valueOf.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
