/*
 * Downloads a web address to a file on a worker thread, handling requests one after another, and
 * reports each step to listeners by local broadcast. A cancel request marks its address in a
 * shared set as soon as it arrives, before the queue reaches it. A download that finds its address
 * marked, either before it connects or between reads, stops and reports CANCELLED. Bytes go to a
 * .part file beside the target, which is renamed over the target only after the whole body has
 * been read.
 */
package com.nordeto.jayztopofsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Downloads a web file to a path, one request at a time, reporting each step by local broadcast
// with the request's own extras.
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.nordeto.jayztopofsong.FileDownloader.action.CANCEL";
	/**
	 * The step name is appended to this prefix, e.g. the prefix followed by PROGRESS.
	 */
	private static final String BROADCAST = "com.nordeto.jayztopofsong.FileDownloader.broadcast.";
	/**
	 * Key prefix shared by request extras and report extras.
	 */
	private static final String EXTRA = "com.nordeto.jayztopofsong.extra.";

	/**
	 * Addresses asked to cancel. onStartCommand runs on the main thread and onHandleIntent runs on
	 * the worker, so the set is synchronized. A mark is spent by the first remove that finds it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Marks a cancel on arrival, because the queue would reach it only after the downloads queued
	 * before it; the intent is still queued so that its mark is cleared in turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The report carries every extra of the request and then the details' extras, so a listener
	 * can tell which download it concerns.
	 */
	private void report(Intent request, String what, Intent details) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (details != null)
			intent.putExtras(details);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null)
			return;
		if (ACTION_CANCEL.equals(request.getAction())) {
			// every request queued before this cancel has been handled by now: its mark is spent
			cancelled.remove(request.getStringExtra(EXTRA + "FROM_URI"));
			return;
		}
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// A cancel that arrived before this request was reached is reported without connecting.
		if (cancelled.remove(fromUri)) {
			report(request, "CANCELLED", null);
			return;
		}
		// An existing file counts as downloaded unless OVERWRITE is true; by default it is kept.
		if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			report(request, "DOWNLOADED", null);
			return;
		}
		File part = new File(to.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any code other than 200 becomes an ERROR report that carries the code and the
			// message.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked as
			// "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException(fromUri + ": " + type);
			report(request, "DOWNLOADING", null);
			// getContentLength gives -1 when the server sends no length, and TOTAL_BYTES is then
			// -1.
			long total = connection.getContentLength(), done = 0;
			to.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out;
			// If the .part file cannot be opened, the response stream is closed before the error
			// reaches the ERROR report.
			try {
				out = new FileOutputStream(part);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.remove(fromUri)) {
						out.close();
						part.delete();
						report(request, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS report per read: reads of 16384 and 5000 bytes give
					// PROGRESS_BYTES 16384, then 21384.
					report(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(to))
				throw new IOException(to.getPath());
			report(request, "DOWNLOADED", null);
		} catch (IOException e) {
			// Any IOException, HTTP codes, refused types and a failed rename included, removes the
			// partial file and reports ERROR with the exception's message.
			part.delete();
			report(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
