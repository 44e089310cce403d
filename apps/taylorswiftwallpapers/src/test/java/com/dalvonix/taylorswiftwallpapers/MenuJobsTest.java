/*
 * Checks the launcher's option menu and the screens it opens. Each item is picked by calling
 * onOptionsItemSelected with a RoboMenuItem carrying one of AppTestBase's menu ids, and the Intent
 * it started is read back from the activity's Robolectric shadow. Texts that the app takes from
 * the server's settings are checked only after app.getProp() is non-null. STORE_LINK is the store
 * URL that both the notification and AlertActivity open, with its referrer query percent-encoded.
 */
package com.dalvonix.taylorswiftwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MenuJobsTest extends AppTestBase {
	static final String STORE_LINK = "http://market.android.com/details?id=com.example.recommended"
			+ "&referrer=utm_source%3DTaylorSwiftWallpapers%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp";

	/** Picks an option menu item of the launcher and returns the activity it starts. */
	static Intent select(WallpapersBoxActivity box, int item) {
		box.onOptionsItemSelected(new RoboMenuItem(item));
		// Returns null when the item started no activity.
		return shadowOf(box).getNextStartedActivity();
	}

	@Test
	public void shareAppSendsTheServersText() {
		WallpapersBoxActivity box = launch();
		// The share texts come from the server's settings, so the menu is only used once they have
		// loaded.
		StandIns.waitFor("settings", () -> app.getProp() != null);
		Intent send = select(box, MENU_SHARE);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am using this wallpaper app", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreAppsOpensThePublishersStorePage() {
		Intent view = select(launch(), MENU_APP);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The publisher search is opened as a market: URI.
		assertEquals("market://search?q=pub:ExamplePublisher", view.getDataString());
	}

	@Test
	public void feedbackLoadsTheFeedbackPage() {
		Intent intent = select(launch(), MENU_INFO);
		// FeedBack is built from the Intent the menu started, as the system would build it.
		FeedBack feedback = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
		String url = shadowOf((WebView) feedback.findViewById(R.id.feedbackview)).getLastLoadedUrl();
		// The lang value depends on the device locale, so only the part of the URL before it is
		// compared.
		assertTrue(url, url.startsWith("http://feedback.example/?r=feedback/home&app=4P_TaylorSwiftWallpapersA"
				+ "&appid=com.dalvonix.taylorswiftwallpapers&v=1.0&lang="));
	}

	@Test
	public void settingsClearHistoryAndTheImageCache() {
		WallpapersBoxActivity box = launch();
		app.getDb().savePhoto("http://images.example/pic/s480/1.jpg", 4);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, select(box, MENU_PREFERENCES)).setup().get();
		// The thumbnails drawn at launch were written as files under the app's files directory.
		assertTrue(app.getFilesDir().listFiles().length > 0); // the thumbnails shown

		settings.findViewById(R.id.clearhistoryrecords).performClick();
		assertEquals(app.getString(R.string.deletehistorysucc), ShadowToast.getTextOfLatestToast());
		// Passing null to showPhoto lists every type 4 row, and none are left.
		assertTrue(app.getDb().showPhoto(4, null).isEmpty());

		settings.findViewById(R.id.clearimagecache).performClick();
		// Clearing the image cache finishes later than the click, so the test waits for its toast.
		StandIns.waitFor("cache cleared", () -> app.getString(R.string.deletefilesucc).equals(ShadowToast.getTextOfLatestToast()));
		// File::isFile counts files only, so directories under the files directory are not
		// counted.
		assertEquals(0, app.getFilesDir().listFiles(File::isFile).length);
	}

	@Test
	public void uploadShowsTheTermsThenTheUploadScreen() {
		WallpapersBoxActivity box = launch();
		box.onOptionsItemSelected(new RoboMenuItem(MENU_UPLOAD));
		assertTrue(dialogShows(app.getString(R.string.upload_licensed)));
		// Accepting the terms dialog is what starts UploadActivity.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(UploadActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendedAppIsNotifiedWithItsStoreLink() {
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.layout.notification, which is also its layout.
		StandIns.waitFor("notification", () -> shadowOf(nm).getNotification(R.layout.notification) != null);
		Notification n = shadowOf(nm).getNotification(R.layout.notification);
		assertEquals("Recommended App", n.tickerText);
		assertEquals(R.layout.notification, n.contentView.getLayoutId());
		// FLAG_AUTO_CANCEL makes the notification go away once it is tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The PendingIntent's saved Intent carries the store link as its data.
		assertEquals(STORE_LINK, shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void alertOpensTheStoreOrCloses() {
		// nothing in this app starts it (no broadcast, no receiver): it works when started with its extras
		Intent alert = new Intent(app, AlertActivity.class).putExtra("app", "com.example.recommended").putExtra("app_version", "1.0")
				.putExtra("app_icon", "http://images.example/pic/s48/1.jpg").putExtra("title", "Recommended App").putExtra("description", "An app worth trying");

		AlertActivity ok = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertEquals("Recommended App", ((TextView) ok.findViewById(R.id.title)).getText().toString());
		ok.findViewById(R.id.btn_ok).performClick();
		// OK opens STORE_LINK, built from the "app" extra, and closes the alert.
		assertEquals(STORE_LINK, shadowOf(ok).getNextStartedActivity().getDataString());
		assertTrue(ok.isFinishing());

		// A fresh instance is built because the first one has already finished.
		AlertActivity cancel = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		cancel.findViewById(R.id.btn_cancel).performClick();
		assertNull(shadowOf(cancel).getNextStartedActivity());
		assertTrue(cancel.isFinishing());
	}
}
