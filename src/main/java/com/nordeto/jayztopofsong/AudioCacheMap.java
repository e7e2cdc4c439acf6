/*
 * Keeps one CacheItem per track address in a concurrent map. Entries are created on first write
 * through item(), while reads through getItem never add any. The setters change items in place,
 * and only setState reports a change, to the playlist listener in callback. readFrom and writeTo
 * turn the whole map into and from a JSON array in a private app file, and mergeFrom folds a
 * loaded map into this one, telling listener of each file it deletes.
 */
package com.nordeto.jayztopofsong;

import android.content.Context;
import android.os.Environment;

import com.nordeto.jayztopofsong.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The cache's map from a track's web address to what is known of it, kept in a file of the app.
public class AudioCacheMap {
	public interface Listener {
		void onFileDeleted(String fileName, String fullPath, boolean isDeleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile Listener listener;
	public volatile PlaylistLoader.Listener callback;
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(Listener listener) {
		this.listener = listener;
	}

	/**
	 * putIfAbsent followed by get means two threads creating the same entry both end up holding
	 * the one CacheItem that was stored first.
	 */
	private CacheItem item(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			items.putIfAbsent(fileName, new CacheItem());
			item = items.get(fileName);
		}
		return item;
	}

	/**
	 * A missing or null address gives the shared empty item, so the getters return its defaults
	 * (not cached, NONE, empty path) without adding an entry.
	 */
	public CacheItem getItem(String fileName) {
		CacheItem item = fileName != null ? items.get(fileName) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean contains(String fileName) {
		return fileName != null && items.containsKey(fileName);
	}

	public boolean isCached(String fileName) {
		return getItem(fileName).cached;
	}

	public void setCached(String fileName, boolean cached) {
		item(fileName).cached = cached;
	}

	public CacheState getState(String fileName) {
		return getItem(fileName).state;
	}

	public void setState(String fileName, CacheState state) {
		CacheItem item = item(fileName);
		// Only a real change is reported. callback is read once into a local, so another thread
		// setting it to null between the check and the call cannot cause a NullPointerException.
		if (item.state == state)
			return;
		item.state = state;
		PlaylistLoader.Listener changed = callback;
		if (changed != null)
			changed.onStatusChanged(fileName, state);
	}

	public String getPath(String fileName) {
		return getItem(fileName).filePath;
	}

	public void setPath(String fileName, String path) {
		item(fileName).filePath = path;
	}

	public void setProgress(String fileName, int progress) {
		item(fileName).progress = progress;
	}

	// Where downloaded tracks are kept.
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getPath();
	}

	// A file in the cache directory for a track, named after the end of its address.
	public String createPath(String fileName) {
		String name = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getDirectory() + "/" + Integer.toHexString(fileName.hashCode()) + "_" + name;
	}

	// Takes in the other map's tracks; where both keep a file of a track, the other's stays and ours goes.
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem ours = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			// A file we keep wins over an entry of theirs that keeps none. Otherwise theirs
			// replaces ours, and our file is deleted only when its path differs from theirs;
			// listener hears whether the delete worked.
			if (ours != null && ours.cached && !theirs.cached)
				continue;
			if (ours != null && ours.cached && !ours.filePath.equals(theirs.filePath)) {
				boolean deleted = new File(ours.filePath).delete();
				if (listener != null)
					listener.onFileDeleted(entry.getKey(), ours.filePath, deleted);
			}
			items.put(entry.getKey(), theirs);
		}
	}

	void writeTo(Context context, String fileName) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("cached", item.cached)
						.put("state", item.state.name()).put("path", item.filePath).put("progress", item.progress));
			}
			// MODE_PRIVATE replaces the file's old content. A JSONException is rethrown as
			// IOException, so callers handle one failure type.
			Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
			try {
				writer.write(array.toString());
			} finally {
				writer.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
		// openFileInput sits outside the try, so a missing file escapes as FileNotFoundException,
		// which the loader and the updater tell apart from other errors. A missing field or an
		// unknown state name becomes a plain IOException instead.
		String text = Playlist.readAll(context.openFileInput(fileName));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = map.item(entry.getString("uri"));
				item.cached = entry.getBoolean("cached");
				item.state = CacheState.valueOf(entry.getString("state"));
				item.filePath = entry.getString("path");
				item.progress = entry.getInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
