package com.dalvonix.testsupport;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.dalvonix.stubs.server.WallpaperServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What every app's tests share: the stand-in wallpaper server, started once per test JVM and set
 * as the JVM's HTTP and HTTPS proxy (its certificate trusted) so that the apps' own URLs reach it, and a wait that lets the main
 * looper run while the apps' AsyncTasks and thread pool work on real threads, and the end of a test,
 * which lets that work run out so that none of it reaches the next test.
 */
public final class StandIns {

	private static WallpaperServer server;
	private static final List<Activity> screens = new CopyOnWriteArrayList<>();

	private StandIns() {
	}

	/** Starts the stand-in server on a free port (once) and points the apps' requests at it. */
	public static synchronized WallpaperServer server() {
		if (server == null) {
			try {
				server = WallpaperServer.start(0);
				String port = String.valueOf(server.getPort());
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyHost", "127.0.0.1");
				System.setProperty("https.proxyPort", port);
				System.setProperty("javax.net.ssl.trustStore", WallpaperServer.trustStorePath());
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
				// One image first, alone: the JVM's first image encoding and decoding set up its imaging
				// classes, which the apps' parallel thumbnail requests would otherwise all wait on.
				try (InputStream in = new URL("http://images.example/pic/s48/1.jpg").openStream()) {
					BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.PNG, 100, new ByteArrayOutputStream());
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Runs the main looper until the condition holds; fails after a minute. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits, with the main looper held, until the condition holds; fails after a minute. For
	 * an app's worker thread that fills what a view on screen reads (LoadCategorysTask adds the
	 * category sections to the lists the category adapter shows): a layout pass in between throws.
	 */
	public static void waitOffLooper(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The scheme ("http" or "https") of the last connection the apps opened, while run ran, to an
	 * address whose path ends in path; null if they opened none. Each connection asks the JVM's
	 * proxy settings for its route, which are watched meanwhile.
	 */
	public static String schemeOf(String path, Runnable run) {
		ProxySelector settings = ProxySelector.getDefault();
		String[] scheme = { null };
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (String.valueOf(uri.getPath()).endsWith(path)) {
					scheme[0] = uri.getScheme();
				}
				return settings.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress at, IOException e) {
				settings.connectFailed(uri, at, e);
			}
		});
		try {
			run.run();
		} finally {
			ProxySelector.setDefault(settings);
		}
		return scheme[0];
	}

	/** Runs run with the server out of reach: every connection the apps open meanwhile is refused. */
	public static void unreachable(Runnable run) {
		ProxySelector settings = ProxySelector.getDefault();
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(nowhere);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress at, IOException e) {
			}
		});
		try {
			run.run();
		} finally {
			ProxySelector.setDefault(settings);
		}
	}

	/** Records from now on the activities that app creates, for screens(): the test's own. */
	public static void watch(Application app) {
		screens.clear();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
				screens.add(a);
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/** The activities created since watch(app). */
	public static List<Activity> screens() {
		return screens;
	}

	/**
	 * Lets the app's background work run out before its test ends, so that none of it reaches the
	 * next test: runs the main looper until no AsyncTask and no task of the app's pool runs or
	 * waits and nothing that they posted is due (what the looper runs may start more work), then
	 * ends the pool's threads. Fails after a minute.
	 */
	public static void finishWork(ThreadPoolExecutor pool) {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
		long[] completed = { -1 };
		// Idle at two checks in a row with no task completed in between: a task that a pool thread
		// has just taken from the queue shows as neither queued nor active for a moment.
		waitFor("the app's background work to end", () -> {
			long now = tasks.getCompletedTaskCount() + pool.getCompletedTaskCount();
			boolean ended = idle(tasks) && idle(pool) && main.isIdle() && now == completed[0];
			completed[0] = now;
			return ended;
		});
		pool.shutdown();
		try {
			if (!pool.awaitTermination(1, TimeUnit.MINUTES)) {
				throw new AssertionError("the app's pool did not end");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AssertionError(e);
		}
	}

	private static boolean idle(ThreadPoolExecutor pool) {
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}
}
