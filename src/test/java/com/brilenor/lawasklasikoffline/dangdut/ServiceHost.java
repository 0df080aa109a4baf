package com.brilenor.lawasklasikoffline.dangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which runs no service by itself and plays no media: gives
 * MediaPlayer its media info, creates each service
 * once, registers its binder for the intents that bind it, and hands every intent that the app
 * starts to that service's onStartCommand while the main looper runs, and destroys a service that
 * stopped itself.
 */
public final class ServiceHost {

	public static final int TRACK_MILLIS = 2000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	private final Set<Service> bound = new HashSet<>();
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	private int startId;

	/** MediaPlayer plays every source as a 2 s track that is ready at once. */
	public ServiceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
	}

	public <T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/**
	 * Lets bindService reach the service for intents of these actions (null: no action). Robolectric
	 * records a bind as a start too: unless the app also starts the service with such an intent,
	 * the host does not deliver it.
	 */
	public void bindable(Class<? extends Service> type, boolean startedToo, String... actions) {
		bound.add(get(type));
		IBinder binder = get(type).onBind(new Intent(app, type));
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
			if (!startedToo)
				bindOnly.add(new Intent.FilterComparison(intent));
		}
	}

	/** Destroys an unbound service that stopped itself, or its latest start, as the system does. */
	private void destroyStopped() {
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			ShadowService shadow = shadowOf(controller.get());
			int stopId = shadow.getStopSelfId();
			if (shadow.isStoppedBySelf() && !bound.contains(controller.get())
					&& (stopId == 0 || stopId == lastStartIds.getOrDefault(controller.get(), 0))) {
				it.remove();
				controller.destroy();
			}
		}
	}

	/** Runs until every started IntentService has finished its work and stopped. */
	public void finish() {
		runUntil(() -> services.values().stream().noneMatch(c -> c.get() instanceof IntentService));
	}

	/** Lets the IntentServices finish, then destroys every service, as the end of the process would. */
	public void close() {
		finish();
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
		bound.clear();
	}

	/** Runs the main looper and delivers started services until done says so, for 10 s at most. */
	public void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (bindOnly.contains(new Intent.FilterComparison(intent)))
					continue;
				try {
					Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					lastStartIds.put(service, ++startId);
					service.onStartCommand(intent, 0, startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			destroyStopped();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
