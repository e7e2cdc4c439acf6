/*
 * Holds a screen's tracks, the current index and, when shuffled, a permutation that next and
 * previous walk through instead of list order. Tracks come from string-array resources through
 * PlaylistBuilder, from a saved JSON file through Loader, or through Expander, which replaces each
 * playlist entry with the tracks its M3U text lists. The builder stores the application context in
 * a static field that Expander uses to open assets, so a builder must exist before an Expander
 * reads asset playlists. readAll, also used by HtmlFetchTask, reads a whole stream as UTF-8.
 */
package com.nordeto.jayztopofsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// A screen's tracks, the current track and the order they play in.
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum ExpandMode { AUTOMATIC }

	// Reads the assets that expandable entries name.
	private static Context appContext;

	/**
	 * isSamePlaylist compares this. It starts as the name, and Loader and Expander set it on their
	 * own.
	 */
	public String id;
	public String name;
	// The folder under the assets that holds the bundled tracks.
	public String folder;
	public String description = "";
	public String genre = "";
	public String author = "";
	public String category = "";
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	/**
	 * PlaylistAdapter reads this to show the playing sign on the current row.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/**
	 * Maps each play position to a track index. It is used only while it holds one entry per
	 * track.
	 */
	private int[] shuffleOrder;
	/**
	 * -1 means no track is current; setCurrentIndex turns any out-of-range index into -1.
	 */
	private int currentIndex = -1;

	/**
	 * The folder is the name up to its last slash: "rock/classics" gives "rock", and a name with
	 * no slash gives "".
	 */
	Playlist(String name, List<AudioItem> items) {
		this.id = name;
		this.name = name;
		int slash = name.lastIndexOf('/');
		this.folder = slash < 0 ? "" : name.substring(0, slash);
		this.items = items;
	}

	public static void checkConsistency() {
		// Nothing to check in a release build.
	}

	// Whether a screen's track arrays hold an entry that expands into tracks.
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// The two arrays are matched by index; a type with no file at its index is passed a null
		// file.
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length; i++)
			if (AudioItem.TrackType.fromName(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.PLAYLIST)
				return true;
		return false;
	}

	private static void addEntries(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
		// files sets the count. A missing title or description becomes "", and a missing type
		// becomes null, which is left to fromName together with the file.
		for (int i = 0; i < files.length; i++)
			items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", files[i],
					AudioItem.TrackType.fromName(i < types.length ? types[i] : null, files[i])));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	// The key the cache knows the track by.
	public String getItemId(int index) {
		// An index out of range gives "" rather than null.
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// The same id means the same playlist even for two objects; isEqualTo asks for the very
		// same object instead.
		return other != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		return other == this;
	}

	public boolean sharesOrderWith(Playlist other) {
		// Two playlists that were never shuffled both hold null and so count as sharing an order.
		return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
	}

	// A new play order, beginning with the current track.
	public void shuffle() {
		// With 4 tracks and current 2, the others 0, 1 and 3 are shuffled, say to 3, 0, 1, and 2
		// is put first, giving 2, 3, 0, 1. With no current track, all indexes are shuffled.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order);
		if (currentIndex != -1)
			order.add(0, currentIndex);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++)
			shuffleOrder[i] = order.get(i);
	}

	private boolean shuffled() {
		// An order built for a different track count is ignored, and list order is used instead.
		return order == PlaylistOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size();
	}

	/**
	 * With no current track, both branches give -1, so next starts at position 0.
	 */
	private int positionOf(int index) {
		if (!shuffled())
			return index;
		for (int i = 0; i < shuffleOrder.length; i++)
			if (shuffleOrder[i] == index)
				return i;
		return -1;
	}

	private int indexAt(int position) {
		return shuffled() ? shuffleOrder[position] : position;
	}

	// Moves to the track that follows; -1 when the playlist ends there.
	public int next(AdvanceReason reason) {
		if (items.isEmpty())
			return -1;
		// One-track repeat returns the same index only when the track ended by itself; a manual
		// skip still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return currentIndex;
		int position = positionOf(currentIndex) + 1;
		// Past the last position, ALL_TRACKS wraps to 0; otherwise next gives -1 and currentIndex
		// is left unchanged.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	public int previous() {
		if (items.isEmpty())
			return -1;
		int position = positionOf(currentIndex) - 1;
		// Before the first position, ALL_TRACKS wraps to the last track and any other mode stays
		// at the first, so a non-empty list never gives -1 here.
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = indexAt(position);
		return currentIndex;
	}

	public static class PlaylistBuilder {
		public String name = "";
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			// Stores the application context, not the screen, in the static field that Expander
			// reads.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			addEntries(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
			return this;
		}

		public Playlist build() {
			// The playlist gets its own copy of the list, so later fromResources calls leave it
			// unchanged.
			Playlist playlist = new Playlist(name, new ArrayList<AudioItem>(items));
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			// This runs while no track is current, so every index is shuffled.
			if (order == PlaylistOrder.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	// Saves a playlist to a file of the app with the time it was saved, and reads it back.
	public static class Loader {
		public enum LoadState { IDLE, LOADING, PARSING, LOADED, CANCELLED, FAILED }

		/**
		 * volatile so that a state set on another thread is seen; load checks for a cancel only
		 * once, after the read.
		 */
		public volatile LoadState state = LoadState.IDLE;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isParsing() {
			return state == LoadState.PARSING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Text that is not JSON, or that has no numeric timestamp, ends in FAILED instead of
		 * throwing; a missing file throws from openFileInput.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			String text = readAll(context.openFileInput(filename));
			if (isCancelled())
				return;
			state = LoadState.PARSING;
			try {
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				state = LoadState.LOADED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
			}
		}

		/**
		 * Gives null until load has parsed an object. A missing field or an unknown track type
		 * also gives null and sets FAILED.
		 */
		public Playlist readPlaylist(Context context) {
			if (json == null)
				return null;
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
							track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
					// Tracks without these keys read as empty strings.
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					items.add(item);
				}
				// The constructor derives id and folder from the name, and the saved values then
				// replace them.
				Playlist result = new Playlist(json.getString("name"), items);
				result.id = json.getString("id");
				result.folder = json.getString("folder");
				result.description = json.optString("description");
				result.genre = json.optString("genre");
				result.author = json.optString("author");
				result.category = json.optString("category");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor, replacing the whole file. The timestamp
		 * written here is the one a later load reads back.
		 */
		public void save(Context context, String filename) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				timestamp = System.currentTimeMillis();
				JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder)
						.put("description", playlist.description).put("genre", playlist.genre)
						.put("author", playlist.author).put("category", playlist.category).put("tracks", tracks);
				// UTF-8, to match readAll, which load uses to read the file back.
				Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(out.toString());
				} finally {
					writer.close();
				}
			} catch (JSONException e) {
				// JSON errors reach the caller as IOException, the same type as write failures.
				throw new IOException(e);
			}
		}
	}

	// Builds a playlist from a screen's track arrays, turning each playlist file (an .m3u in the
	// assets or on the web) into the tracks it lists.
	public static class Expander {
		public String description = "";
		public String genre = "";
		public String author = "";
		public String category = "";
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean done;
		/**
		 * cancel may run on another thread while addTracks loops, so the flag is volatile.
		 */
		private volatile boolean cancelled;
		private boolean failed;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * True only before addTracks begins, while running and done are both still false.
		 */
		public boolean isStarted() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Runs the whole expansion on the calling thread, network reads included. Entries that are
		 * not playlists are kept; a read error marks the expander failed, but the remaining
		 * entries are still read.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			List<AudioItem> entries = new ArrayList<AudioItem>();
			addEntries(entries, files, titles, descriptions, types);
			// A throwaway Playlist derives the folder from the name by the same rule as everywhere
			// else.
			String folder = new Playlist(name, entries).folder;
			for (AudioItem entry : entries) {
				if (cancelled)
					break;
				if (entry.trackType != AudioItem.TrackType.PLAYLIST) {
					items.add(entry);
					continue;
				}
				try {
					InputStream in = entry.hasWebUri() ? openWeb(entry.uri)
							: appContext.getAssets().open(folder.length() > 0 ? folder + "/" + entry.uri : entry.uri);
					readM3u(readAll(in));
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			running = false;
			done = true;
			return this;
		}

		private static InputStream openWeb(String uri) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(uri + ": " + connection.getResponseCode());
			return connection.getInputStream();
		}

		// "#EXTINF:<seconds>,<title>" names the track on the line that follows.
		private void readM3u(String text) {
			String title = null;
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// A line with no comma gives no title, and the track that follows is named by
					// its address.
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					// "#EXTINF:215,Song" followed by "song.mp3" gives a track titled Song at
					// song.mp3. The title applies to that one track and is then cleared.
					items.add(new AudioItem(title != null ? title : line, "", line,
							AudioItem.isWebUri(line) ? AudioItem.TrackType.WEB : AudioItem.TrackType.ASSET));
					title = null;
				}
			}
		}

		public Playlist toPlaylist() {
			// A cancelled or failed expansion gives null rather than a partial playlist.
			if (cancelled || failed)
				return null;
			Playlist playlist = new Playlist(name, new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.category = category;
			return playlist;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, even when a read fails.
	 */
	static String readAll(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0; )
				text.append(buffer, 0, n);
		} finally {
			reader.close();
		}
		return text.toString();
	}
}
