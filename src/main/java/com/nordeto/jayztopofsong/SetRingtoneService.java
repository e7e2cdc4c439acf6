/*
 * Handles each request on a worker thread. It reads the track from the assets under the given
 * folder, or from its web address. It writes the track into the public folder for its sound type:
 * notifications, alarms, or ringtones for any other type. It then registers the copy with the
 * media store, flagged for that type only. From Android 10 on, the entry is created by name and
 * the bytes are copied again into the entry's own stream. The new entry's URI becomes the system
 * default for the type.
 */
package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

// Copies a track to the public folder of its sound type, adds it to the media store and makes it
// the default sound of that type; says RINGTONE_SET or ERROR by local broadcast.
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.nordeto.jayztopofsong.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Ringtone is used when no type is given.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Only a caught IOException changes this to ERROR.
		String result = "RINGTONE_SET";
		try {
			File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			directory.mkdirs();
			// The file takes the last path part of the track's address, so "songs/intro.mp3"
			// becomes intro.mp3, replacing any file of that name.
			File file = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
			InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			OutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			ContentValues values = new ContentValues();
			// Below Android 10 the entry points at the file by its path; from 10 on it is named
			// only.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			else
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// A null URI from insert is treated as an IO failure.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException(file.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// the new entry has a file of its own: the copy goes into it
				OutputStream entry = getContentResolver().openOutputStream(uri);
				try {
					Files.copy(file.toPath(), entry);
				} finally {
					entry.close();
				}
			}
			// Sets the system default for this one type to the new entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action is the prefix plus the result, and the type travels with it so listeners know
		// which sound changed.
		Intent done = new Intent(PREFIX + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
