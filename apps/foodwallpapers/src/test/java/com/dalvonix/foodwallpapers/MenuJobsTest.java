/*
 * Robolectric tests that drive WallpapersBoxActivity's options menu by numeric item id and check
 * what each choice starts. Each test follows the same order: launch, select an item, take the
 * intent the activity started from its shadow, and often build the next activity from that intent
 * so it gets the same extras. The share and notification tests wait on app state that fills in
 * after launch. The alert test starts from a broadcast rather than the menu, and shares the MARKET
 * link with the notification test.
 */
package com.dalvonix.foodwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

public class MenuJobsTest extends JobsTestBase {
	/**
	 * The referrer is percent-encoded (%3D for '=', %26 for '&'), so it stays a single query
	 * value; both the notification and the alert's OK button must open exactly this string.
	 */
	private static final String MARKET = "http://market.android.com/details?id=com.example.recommended"
			+ "&referrer=utm_source%3DFoodWallpapers%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp";

	@Test
	public void shareAppSendsTheServersText() {
		WallpapersBoxActivity a = launch();
		// The share extras come from app fields that are filled after launch, so the menu item is
		// chosen only once the share title is no longer null; otherwise the extras could still be
		// empty.
		StandIns.waitFor("settings", () -> app.getShare_app_title() != null);
		a.onOptionsItemSelected(new RoboMenuItem(6));
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am using this wallpaper app", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreAppsOpensThePublishersStorePage() {
		WallpapersBoxActivity a = launch();
		a.onOptionsItemSelected(new RoboMenuItem(2));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://search?q=pub:ExamplePublisher", view.getDataString());
	}

	@Test
	public void feedbackPageCarriesTheAppsDetails() {
		WallpapersBoxActivity a = launch();
		a.onOptionsItemSelected(new RoboMenuItem(1));
		Intent i = shadowOf(a).getNextStartedActivity();
		// FeedBack is built from the captured intent so it receives whatever extras the menu
		// choice put on it.
		FeedBack f = Robolectric.buildActivity(FeedBack.class, i).setup().get();
		String url = shadowOf((WebView) f.findViewById(R.id.feedbackview)).getLastLoadedUrl();
		// Only the prefix is compared, so the value after lang= is not checked.
		assertTrue(url, url.startsWith("http://feedback.example/?r=feedback/home&app=4P_FoodWallpapersA"
				+ "&appid=com.dalvonix.foodwallpapers&v=1.0&lang="));
	}

	@Test
	public void settingsClearHistory() {
		WallpapersBoxActivity a = launch();
		// A history row of type 4 is stored first, so the emptiness check after clearing proves
		// rows were deleted.
		app.getDb().savePhoto("http://images.example/pic/s480/2.jpg", 4);
		a.onOptionsItemSelected(new RoboMenuItem(4));
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.clearhistoryrecords).performClick();
		waitToast(s.getString(R.string.deletehistorysucc));
		assertTrue(app.getDb().showPhoto(4, null).isEmpty());
	}

	/** The images are cached in the files folder: clearing the cache empties it. */
	@Test
	public void settingsClearImageCache() {
		WallpapersBoxActivity a = launch();
		// Precondition: launch must already have left at least one file in the files folder, or
		// the zero count at the end would prove nothing.
		assertTrue(app.getFilesDir().listFiles(File::isFile).length > 0);
		a.onOptionsItemSelected(new RoboMenuItem(4));
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.clearimagecache).performClick();
		waitToast(s.getString(R.string.deletefilesucc));
		assertEquals(0, app.getFilesDir().listFiles(File::isFile).length);
	}

	@Test
	public void recommendedAppNotificationOpensItsStorePage() {
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously after launch, so the test waits until the
		// shadow manager holds at least one before reading index 0.
		StandIns.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.notification, n.contentView.getLayoutId());
		// Tests the FLAG_AUTO_CANCEL bit alone, so any other flags the notification carries do not
		// matter.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which is
		// what a tap would fire.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(MARKET, open.getDataString());
	}

	/** The host's alert broadcast reaches AlertReceiver, which shows AlertActivity. */
	@Test
	public void alertBroadcastShowsTheAlertWithOkAndCancel() {
		Intent alert = new Intent("com.dalvonix.foodwallpapers.alert");
		alert.putExtra("app", "com.example.recommended");
		alert.putExtra("app_version", "1.0");
		alert.putExtra("app_icon", "http://images.example/pic/s48/1.jpg");
		alert.putExtra("title", "Recommended App");
		alert.putExtra("description", "An app worth trying");
		app.sendBroadcast(alert);
		// Idling the main looper delivers the broadcast to its receiver; the activity it starts is
		// recorded on the application's shadow, not on any activity's.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), shown.getComponent().getClassName());

		AlertActivity ok = Robolectric.buildActivity(AlertActivity.class, shown).setup().get();
		assertEquals("Recommended App", text(ok, R.id.title));
		assertEquals("An app worth trying", text(ok, R.id.message));
		ok.findViewById(R.id.btn_ok).performClick();
		assertEquals(MARKET, shadowOf(ok).getNextStartedActivity().getDataString());
		assertTrue(ok.isFinishing());

		// A second instance is built from the same intent because the first one has already
		// finished after OK.
		AlertActivity cancel = Robolectric.buildActivity(AlertActivity.class, shown).setup().get();
		cancel.findViewById(R.id.btn_cancel).performClick();
		// Cancel starts nothing: the shadow holds no started intent.
		assertNull(shadowOf(cancel).getNextStartedActivity());
		assertTrue(cancel.isFinishing());
	}
}
