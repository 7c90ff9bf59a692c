package com.fenvebex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.CommonBase;
import com.fenvebex.server.ObderixServer;
import com.fenvebex.server.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part that Robolectric leaves out: a task of activities (started ones are created, a
 * finished one hands its result to the one that started it for a result, singleTask SlidingWrapper
 * gets new intents), started services, and time for the main looper and the background threads.
 */
public final class Host {

	private static class Entry {
		ActivityController<? extends Activity> Controller;
		Intent RequestIntent;
		boolean ForResult;
	}

	private static final ArrayList<Entry> _Stack = new ArrayList<Entry>();
	private static Activity _Any;
	private static final HashMap<Class<?>, ServiceController<?>> _Services = new HashMap<Class<?>, ServiceController<?>>();
	/** Intents for other apps (browser, camera, gallery, market...), in order. */
	public static final ArrayList<Intent> External = new ArrayList<Intent>();

	/** Initialises the app's state and starts a fresh replacement server. */
	public static ObderixServer Server() throws Exception {
		_Stack.clear();
		for (ServiceController<?> c : _Services.values())
			c.destroy(); // its timers belong to the test before
		_Services.clear();
		_Any = null;
		External.clear();
		CommonBase.Init(RuntimeEnvironment.getApplication());
		// a new process: the tooltips asked for in this one are forgotten
		Field asked = AsyncTooltipCheck.class.getDeclaredField("_executedCalls");
		asked.setAccessible(true);
		((List<?>) asked.get(null)).clear();
		return TestServer.Start();
	}

	/** Launches an activity as the launcher does and lets everything run until it is quiet. */
	public static Activity Launch(Class<? extends Activity> c) throws Exception {
		Start(new Intent(RuntimeEnvironment.getApplication(), c), null);
		Settle();
		return Top();
	}

	public static boolean Running(Class<? extends Service> c) {
		return _Services.containsKey(c);
	}

	public static Activity Top() {
		return _Stack.isEmpty() ? null : _Stack.get(_Stack.size() - 1).Controller.get();
	}

	/** Runs the main looper and waits for background work until nothing is due for a second. */
	public static void Settle() throws Exception {
		Until(null, 60000);
	}

	/**
	 * Runs as Settle until the condition holds (or, without one, until the background threads
	 * have been idle for a second of main-looper time); true when it holds.
	 */
	public static boolean Until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + timeoutMillis;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			main.idleFor(Duration.ofMillis(100));
			Drain();
			if (condition != null && condition.call())
				return true;
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				if (++quiet >= 10 && condition == null)
					return true;
			} else
				quiet = 0;
			Thread.sleep(10);
		}
		if (condition == null)
			System.out.println("Host: background still busy: " + pool);
		return condition != null && condition.call();
	}

	/** The top activity is made anew from its saved state, as the system does when the screen turns. */
	public static Activity Recreate() throws Exception {
		ActivityController<? extends Activity> c = _Stack.get(_Stack.size() - 1).Controller;
		c.recreate();
		_Any = c.get();
		Settle();
		return Top();
	}

	/** The other app answers the intent sent to it last: its result goes to the top activity. */
	public static void Answer(int resultCode, Intent data) throws Exception {
		shadowOf(Top()).receiveResult(External.get(External.size() - 1), resultCode, data);
		Settle();
	}

	/** Draws the window of the activity into a PNG file. */
	public static File Screenshot(Activity a, File file) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Creates what was started, closes what finished. */
	private static void Drain() throws Exception {
		IntentForResult started;
		while (_Any != null && (started = shadowOf(_Any).getNextStartedActivityForResult()) != null)
			Start(started.intent, started.requestCode >= 0 ? started : null);
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> c = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
			if (!_Services.containsKey(c))
				_Services.put(c, Robolectric.buildService(c, service).create().startCommand(0, 1));
		}
		for (int i = _Stack.size() - 1; i >= 0; i--) {
			Entry e = _Stack.get(i);
			if (!e.Controller.get().isFinishing())
				continue;
			boolean top = i == _Stack.size() - 1;
			_Stack.remove(i);
			e.Controller.pause().stop().destroy();
			if (e.ForResult && i > 0)
				shadowOf(_Stack.get(i - 1).Controller.get()).receiveResult(e.RequestIntent,
						shadowOf(e.Controller.get()).getResultCode(), shadowOf(e.Controller.get()).getResultIntent());
			if (top && !_Stack.isEmpty())
				_Stack.get(_Stack.size() - 1).Controller.resume();
		}
	}

	private static void Start(Intent intent, IntentForResult forResult) throws Exception {
		if (intent.getComponent() == null) {
			External.add(intent);
			return;
		}
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!_Stack.isEmpty())
				_Stack.remove(_Stack.size() - 1).Controller.pause().stop().destroy();
		}
		for (int i = 0; i < _Stack.size(); i++) {
			if (_Stack.get(i).Controller.get().getClass() == c && c.getSimpleName().equals("SlidingWrapper")) {
				// singleTask: what is above it closes, it gets the intent
				if (_Stack.size() == i + 1)
					_Stack.get(i).Controller.pause();
				while (_Stack.size() > i + 1)
					_Stack.remove(_Stack.size() - 1).Controller.pause().stop().destroy();
				_Stack.get(i).Controller.newIntent(intent).resume();
				return;
			}
		}
		if (!_Stack.isEmpty())
			_Stack.get(_Stack.size() - 1).Controller.pause();
		Entry e = new Entry();
		e.RequestIntent = intent;
		e.ForResult = forResult != null;
		e.Controller = Robolectric.buildActivity(c, intent);
		_Stack.add(e);
		_Any = e.Controller.get();
		e.Controller.setup();
	}
}
