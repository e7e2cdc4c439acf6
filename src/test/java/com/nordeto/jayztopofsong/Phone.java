package com.nordeto.jayztopofsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the Android system under Robolectric: starts and binds services, runs the main looper, knows media. */
final class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	/** Every local broadcast the app has sent since this phone was made. */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * The id of each service's latest start. A stopSelf with an older id does not end the service.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private int startId;

	Phone(String... actionsToRecord) {
		IntentFilter filter = new IntentFilter();
		for (String action : actionsToRecord)
			filter.addAction(action);
		// A filter with the default category matches broadcasts sent with or without that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Media players can play any data source, each lasting this long. */
	static void knowMedia(final int durationMs) {
		// The 0 is the preparation delay, so a prepared player is ready on the next looper idle.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The running instance of a service, created (and made bindable) the first time it is needed. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create runs onCreate only. Starts reach the service through runStartedServices.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			ComponentName name = new ComponentName(app, type);
			// A bind with an explicit intent for the class gets this service's binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(null));
			// The screens bind the audio service with action intents: it answers any other binding.
			if (type == AudioService.class)
				shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
		}
		// The cast holds because each entry was built from the class it is keyed by.
		return (T) service;
	}

	/** Opens a screen as the launcher does, with the services it binds running. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		// The services exist before setup, so the binds the screen makes while it is set up find
		// them.
		service(AudioService.class);
		service(AudioCacheService.class);
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		idle();
		return controller;
	}

	/** The rows of a screen's track list. */
	static ViewGroup rows(Activity screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Long-presses a track's row and picks the entry of its context menu with this title. */
	void pickTrackMenu(Activity screen, int track, String entry) {
		rows(screen).getChildAt(track).performLongClick();
		idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(entry)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		// Only reached when no entry matches. refusesASoundWithoutStorageOrARingtoneWithoutAPhone
		// relies on this AssertionError.
		throw new AssertionError("no menu entry " + entry);
	}

	/** Hands each service start the app asked for to its service, as the system does. */
	void runStartedServices() {
		// Starts that a service makes inside onStartCommand join the queue and are handled in the
		// same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Robolectric lists bindings with the starts: a bound service's plain intent is one.
			if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class))
				continue;
			Service service = services.get(type);
			// A service that stopped itself after its last start is gone: the next start makes a new one.
			if (service != null && shadowOf(service).isStoppedBySelf()
					&& shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
				// No controller destroys this service, so onDestroy is called by hand.
				service.onDestroy();
				services.remove(type);
			}
			service = service(type);
			// Start ids grow across all services, so no two starts share an id.
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		}
	}

	/** Runs started services and the main looper until nothing is left to do now. */
	void idle() {
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		// Runs again for the starts that looper tasks queued.
		runStartedServices();
	}

	/** Idles until the condition holds: services' worker threads go on by themselves meanwhile. */
	void runUntil(BooleanSupplier condition) {
		// Worker threads run in real time, so the limit is 10 s of wall clock, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// Gives worker threads time between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The last broadcast of this action, waiting for it if none came yet. */
	Intent awaitBroadcast(String action) {
		runUntil(() -> last(action) != null);
		return last(action);
	}

	Intent last(String action) {
		// Searches from the newest, so the latest broadcast of the action wins.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (action.equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		return null;
	}
}
