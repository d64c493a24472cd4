package com.cyrevik.bestadhan;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: launches Audio25806 as the launcher would and plays the
 * system's part for the app's services. Binds reach the real service (Robolectric's real bound
 * services); intents given to startService, startForegroundService or a PendingIntent reach the
 * same instance's onStartCommand, and a service lives while it is started or bound, as on a device.
 * MediaPlayer gets Robolectric's media info (10 s, no preparation delay) for every data source.
 */
public final class Host {
	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Keeps a started service's record alive while the activity unbinds. */
	private static final ServiceConnection STARTED = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public ActivityController<Audio25806> controller;
	public Audio25806 activity;
	private final Map<ComponentName,Integer> lastStartId = new HashMap<>();
	private int startId;

	public static Host launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Host host = new Host();
		// A new process starts with no local receivers left from an earlier run.
		set(LocalBroadcastManager.class, null, "mInstance", null);
		// Robolectric lists a bound intent among the started ones too; a bind starts nothing.
		set(ShadowInstrumentation.class, Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices", new ArrayList<Object>() {
			@Override
			public boolean add(Object intent) {
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					if (frame.getMethodName().equals("bindService")) return false;
				}
				return super.add(intent);
			}
		});
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), Audio25806.class.getName());
		host.controller = Robolectric.buildActivity(Audio25806.class, intent).setup();
		host.activity = host.controller.get();
		host.settle();
		return host;
	}

	public void recreate() {
		controller.recreate();
		activity = controller.get();
		settle();
	}

	/** The running instance of a service of this app, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Object record = records().get(new ComponentName(RuntimeEnvironment.getApplication(), type));
		return record == null ? null : (T)get(record, "service");
	}

	/**
	 * Runs the main looper, waits for background threads and AsyncTasks and delivers what the app
	 * asked of its services, until nothing is left to do.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = deliver();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// idle() on a background looper waits until the message it is running is done.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					try {
						shadowOf(looper).idle();
					} catch (RuntimeException ignored) {
					}
				}
			}
			ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) busy = true;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = true;
			quiet = busy ? 0 : quiet + 1;
			if (quiet < 5) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private boolean deliver() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean busy = false;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			busy = true;
			ComponentName name = intent.getComponent();
			if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
			Object record = records().get(name);
			if (record == null) {
				record = newRecord(name);
				call(record, "create");
			}
			connections(record).add(STARTED);
			lastStartId.put(name, ++startId);
			((Service)get(record, "service")).onStartCommand(intent, 0, startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = app.getNextStoppedService()) != null) {
			busy = true;
			stop(intent.getComponent());
		}
		for (Object record : records().values().toArray()) {
			Service service = (Service)get(record, "service");
			if (service == null || !connections(record).contains(STARTED)) continue;
			ShadowService shadow = Shadow.extract(service);
			int id = shadow.getStopSelfId();
			if (shadow.isStoppedBySelf() && (id <= 0 || id == lastStartId.getOrDefault(get(record, "component"), id))) {
				busy = true;
				stop((ComponentName)get(record, "component"));
			}
		}
		return busy;
	}

	private void stop(ComponentName name) {
		Object record = records().get(name);
		if (record == null || !connections(record).remove(STARTED)) return;
		if (connections(record).isEmpty()) {
			records().remove(name);
			call(record, "unbindAndDestroy");
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<ComponentName,Object> records() {
		Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		return (Map<ComponentName,Object>)get(get(shadow, "realBoundServices"), "records");
	}

	@SuppressWarnings("unchecked")
	private static Set<ServiceConnection> connections(Object record) {
		return (Set<ServiceConnection>)get(record, "connections");
	}

	private static Object newRecord(ComponentName name) {
		try {
			Class<?> type = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
			Constructor<?> constructor = type.getDeclaredConstructor(ComponentName.class);
			constructor.setAccessible(true);
			Object record = constructor.newInstance(name);
			records().put(name, record);
			return record;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void call(Object target, String name) {
		try {
			Method method = target.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
