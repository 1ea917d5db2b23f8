/*
 * A test harness over Robolectric. The constructor sets global shadows, launch builds and sets up
 * an activity, and settle drives the main looper and pending service starts until neither has work
 * left. Plain started services are created through the host's own binding and cached by component.
 * An IntentService gets a fresh instance for each request, which is handled and destroyed at once.
 */
package com.jalrovan.maha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the phone's part for the app under Robolectric: launches a screen from the launcher,
 * runs the services it starts, delivers bindings and broadcasts, and lets tasks run. The
 * screens, services and data are the app's own.
 */
final class AppHost {
	/** What the decoder reports for any audio the player opens: one minute, ready at once. */
	static final int DURATION = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	/** Started plain services, one instance a component, kept alive by the host's own binding. */
	private final Map<ComponentName, Service> running = new HashMap<>();
	/** Robolectric lists bindings among the started intents; the host's own are no requests. */
	private final Set<Intent> ownBindings = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * The last intent passed to onStartCommand; a repeat of that very same object is skipped.
	 */
	private Intent lastStarted;
	/**
	 * Counts delivered starts, so each onStartCommand gets a fresh startId, the first being 1.
	 */
	private int startId;

	AppHost() {
		// Bindings reach real service instances, one a component, as on a device.
		System.setProperty("robolectric.bindRealServices", "true");
		// Background tasks run when started, so every step below is done when settle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A phone with its storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source the player opens reports DURATION and a preparation delay of 0, so playback
		// need not wait on the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	/**
	 * Starts the named launcher screen of the app as the launcher does and lets it settle.
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
		// The screen's simple name is looked up in this class's package, e.g. Radio115196; an
		// unknown name throws ClassNotFoundException.
		Class<T> type = (Class<T>) Class.forName(AppHost.class.getPackage().getName() + "." + screen);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, type));
		// setup drives the activity through create, start, resume and becoming visible before the
		// host settles.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Runs the main looper and the started services until nothing is left to do.
	 */
	void settle() {
		// Each round idles the looper first, so work that starts a service has run before the
		// queue is read. The 500 rounds bound a chain of services that keep starting each other.
		for (int round = 0; round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			run(intent);
		}
		throw new IllegalStateException("the app keeps starting services");
	}

	/**
	 * Lets the given time pass on the clock, running what falls due, and settles again.
	 */
	void pass(Duration time) {
		// idleFor advances the shadow clock and runs the delayed messages that fall due, such as
		// progress reposts a second apart.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	/**
	 * The running instance of a plain service, created and bound by the host if need be.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// Looked up by component, so the same instance that received the app's starts is returned.
		return (T) instance(new ComponentName(app, type));
	}

	private void run(Intent intent) {
		// remove both tests for the intent and forgets it, so each host binding is skipped only
		// once. Identity, not equals, tells the intents apart.
		if (ownBindings.remove(intent)) {
			return;
		}
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An implicit intent is resolved through the package manager to the single service it
			// names.
			android.content.pm.ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
			component = new ComponentName(info.packageName, info.name);
		}
		try {
			Class<?> type = Class.forName(component.getClassName());
			// IntentServices are never kept in running; each request builds, handles and destroys
			// its own instance.
			if (IntentService.class.isAssignableFrom(type)) {
				// One worker pass per request, as the IntentService's own thread would do it.
				ServiceController<? extends Service> controller =
						Robolectric.buildService(type.asSubclass(Service.class), intent).create();
				// Found and called by reflection because onHandleIntent is protected;
				// setAccessible allows the call.
				Method handle = findOnHandleIntent(type);
				handle.setAccessible(true);
				// An exception thrown by onHandleIntent arrives wrapped in
				// InvocationTargetException and ends as an IllegalStateException.
				handle.invoke(controller.get(), intent);
				controller.destroy();
			}
			else if (intent != lastStarted) {
				// A binding with the intent just started is the same request and is skipped.
				instance(component).onStartCommand(intent, 0, ++startId);
				lastStarted = intent;
			}
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method findOnHandleIntent(Class<?> type) throws NoSuchMethodException {
		// Searches the class and then its superclasses, so a service that only inherits
		// onHandleIntent is still found.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("onHandleIntent", Intent.class);
			}
			catch (NoSuchMethodException e) {
				// Declared further up.
			}
		}
		throw new NoSuchMethodException("onHandleIntent");
	}

	private Service instance(ComponentName component) {
		Service service = running.get(component);
		if (service == null) {
			// The array lets the anonymous connection hand the service out, since the connection
			// can only capture final locals.
			final Service[] bound = new Service[1];
			Intent intent = new Intent().setComponent(component);
			// Recorded before binding, so run skips the binding intent that Robolectric lists
			// among the started ones.
			ownBindings.add(intent);
			app.bindService(intent, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// Only a service whose binder is a LocalBinder can be reached this way.
					bound[0] = ((LocalBinder) binder).getService();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
			// Idling delivers onServiceConnected; until then bound[0] stays null.
			shadowOf(Looper.getMainLooper()).idle();
			service = bound[0];
			// The connection is never unbound, which keeps the service alive for as long as the
			// host lives.
			running.put(component, service);
		}
		return service;
	}
}
