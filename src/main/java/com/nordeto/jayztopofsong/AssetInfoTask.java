/*
 * Reads the tags of one bundled track on a background thread from the first asset descriptor it is
 * given, then hands the result, or null when reading fails, to the listener on the main thread.
 */
package com.nordeto.jayztopofsong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

// Reads the tags of a bundled track.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try {
			return TrackInfo.read(files[0].createInputStream());
		} catch (IOException e) {
			return null;
		} finally {
			// The descriptor is closed in every case, whether or not the tags could be read.
			try {
				files[0].close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
