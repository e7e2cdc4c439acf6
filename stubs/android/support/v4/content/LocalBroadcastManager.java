// Stand-in for the support library's LocalBroadcastManager (not served by any registry here):
// broadcasts inside the app, delivered on the main thread to the receivers whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private static LocalBroadcastManager instance;
	private static final Object lock = new Object();

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<Registration>();

	private LocalBroadcastManager(Context context) {
		appContext = context;
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (lock) {
			Context app = context.getApplicationContext();
			// Replaces the manager, and so drops all its registrations, whenever the application
			// context differs; the support library keeps its first instance for the whole process.
			if (instance == null || instance.appContext != app)
				instance = new LocalBroadcastManager(app);
			return instance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--)
				if (registrations.get(i).receiver == receiver)
					registrations.remove(i);
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
		synchronized (registrations) {
			for (Registration registration : registrations)
				if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
					receivers.add(registration.receiver);
		}
		if (receivers.isEmpty())
			return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : receivers) {
					synchronized (registrations) {
						boolean registered = false;
						for (Registration registration : registrations)
							registered |= registration.receiver == receiver;
						if (!registered)
							continue;
					}
					receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
