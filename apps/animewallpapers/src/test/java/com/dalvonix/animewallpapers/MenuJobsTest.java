/*
 * Robolectric tests for the menu items of WallpapersBoxActivity and for the recommended-app
 * prompt. Each menu test clicks an item by its Menu.FIRST offset and inspects the next intent the
 * activity started: share, more apps, feedback or settings. For feedback and settings, the
 * activity is then built from that intent. Other tests check the recommended-app notification, the
 * OK and cancel buttons of AlertActivity, and a broadcast that opens AlertActivity.
 */
package com.dalvonix.animewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends AppTestBase {

	/**
	 * The market link that both the notification and AlertActivity's OK button must open. The
	 * referrer value is percent-encoded so that its inner = and & signs stay inside one query
	 * parameter.
	 */
	static final String MARKET = "http://market.android.com/details?id=com.example.recommended"
			+ "&referrer=utm_source%3DAnimeWallpapers%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp";

	@Test
	public void shareApp() {
		WallpapersBoxActivity a = launch();
		// The share texts come from settings loaded after launch, so the menu is clicked only once
		// the title is known.
		StandIns.waitFor("settings", () -> dalvonixApp().getShare_app_title() != null);
		shadowOf(a).clickMenuItem(Menu.FIRST + 5);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am using this wallpaper app", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreApps() {
		WallpapersBoxActivity a = launch();
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// More apps opens a market search for the publisher.
		assertEquals("market://search?q=pub:ExamplePublisher", view.getDataString());
	}

	@Test
	public void feedbackPage() {
		WallpapersBoxActivity a = launch();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		Intent open = shadowOf(a).getNextStartedActivity();
		// The feedback intent is replayed into a real FeedBack activity. Only the URL prefix up to
		// lang= is fixed, because the later parameters depend on the device.
		FeedBack f = Robolectric.buildActivity(FeedBack.class, open).setup().get();
		String url = shadowOf((WebView) f.findViewById(R.id.feedbackview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://feedback.example/?r=feedback/home&app=4P_AnimeWallpapersA"
				+ "&appid=com.dalvonix.animewallpapers&v=1.0&lang="));
	}

	/**
	 * Settings is Menu.FIRST + 3; this helper builds SettingActivity from the intent that the
	 * click started.
	 */
	SettingActivity openSettings(WallpapersBoxActivity a) {
		shadowOf(a).clickMenuItem(Menu.FIRST + 3);
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void settingsClearHistory() {
		// Clearing history removes the type 4 row and leaves the type 3 row.
		dalvonixApp().getDb().savePhoto("http://images.example/pic/s480/1.jpg", 4);
		dalvonixApp().getDb().savePhoto("http://images.example/pic/s480/2.jpg", 3);
		SettingActivity s = openSettings(launch());
		s.findViewById(R.id.clearhistoryrecords).performClick();
		waitToast(s.getString(R.string.deletehistorysucc));
		assertEquals(0, dalvonixApp().getDb().showPhoto(4, null).size());
		assertEquals(1, dalvonixApp().getDb().showPhoto(3, null).size());
	}

	@Test
	public void settingsClearImageCache() {
		WallpapersBoxActivity a = launchLoaded();
		File files = app.getFilesDir();
		// A loaded launch leaves cached files in the app's files directory; after the image cache
		// is cleared, only directories may remain.
		assertTrue(files.listFiles().length > 0);
		SettingActivity s = openSettings(a);
		s.findViewById(R.id.clearimagecache).performClick();
		waitToast(s.getString(R.string.deletefilesucc));
		for (File f : files.listFiles()) {
			assertTrue(f.getName(), f.isDirectory());
		}
	}

	@Test
	public void recommendedAppNotification() {
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIns.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		// The notification is posted with R.layout.notification as its id, and its content intent
		// carries the market link.
		Notification n = shadowOf(nm).getNotification(R.layout.notification);
		assertEquals("Recommended App", n.tickerText.toString());
		assertEquals(MARKET, shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	/**
	 * The extras AlertActivity reads: target package, version, icon URL, title and description.
	 */
	Intent alert() {
		return new Intent(app, AlertActivity.class).putExtra("app", "com.example.recommended")
				.putExtra("app_version", "1.0").putExtra("app_icon", "http://images.example/pic/s48/1.jpg")
				.putExtra("title", "Recommended App").putExtra("description", "An app worth trying");
	}

	@Test
	public void alertActivityOkAndCancel() {
		// OK opens the market link and finishes the activity; cancel starts nothing and also
		// finishes it.
		AlertActivity ok = Robolectric.buildActivity(AlertActivity.class, alert()).setup().get();
		ok.findViewById(R.id.btn_ok).performClick();
		assertEquals(MARKET, shadowOf(ok).getNextStartedActivity().getDataString());
		assertTrue(ok.isFinishing());

		AlertActivity cancel = Robolectric.buildActivity(AlertActivity.class, alert()).setup().get();
		cancel.findViewById(R.id.btn_cancel).performClick();
		assertNull(shadowOf(cancel).getNextStartedActivity());
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void alertBroadcastOpensAlertActivity() {
		// Clearing the component and setting the alert action turns the intent into an implicit
		// broadcast. Whatever receives it starts AlertActivity with the same extras.
		Intent broadcast = alert().setComponent(null).setAction("com.dalvonix.animewallpapers.alert");
		app.sendBroadcast(broadcast);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Recommended App", started.getStringExtra("title"));
	}
}
