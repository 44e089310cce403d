package com.dalvonix.testsupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dalvonix.stubs.server.WallpaperServer;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * What every app's tests share: the stand-in wallpaper server, started once per test JVM and set
 * as the JVM's HTTP and HTTPS proxy (its certificate trusted) so that the apps' own URLs reach it, and a wait that lets the main
 * looper run while the apps' AsyncTasks and thread pool work on real threads.
 */
public final class StandIns {

	private static WallpaperServer server;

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
}
