/*
 * Robolectric tests of PhotoActivity, the full-picture viewer opened by tapping the grid, and its
 * SinglePictureView pager. Children of the pager carry tags of the form "page_slot", and child 1
 * is the picture on screen, so current reads the position from that tag. Tests open a picture
 * through the base class, then press the viewer's buttons: wallpaper, save, share and favorite.
 * They check the system wallpaper, files on external storage, rows in MediaStandIn, the share
 * intent and the database. Save and share depend on external storage being marked mounted, and
 * save also needs MediaStandIn registered under the MediaStore authority.
 */
package com.dalvonix.foodwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;

import com.dalvonix.foodwallpapers.ui.MyViewGroup;
import com.dalvonix.foodwallpapers.ui.SinglePictureView;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

public class PictureJobsTest extends JobsTestBase {

	private static SinglePictureView pictures(PhotoActivity p) {
		return p.findViewById(R.id.myViewGroup);
	}

	private static String current(PhotoActivity p) {
		// Child index 1 is the visible picture; its tag "1_3" means page 1, slot 3.
		return (String) pictures(p).getChildAt(1).getTag();
	}

	@Test
	public void picturesOpenOnTheirSlotAndSwipeAcrossPages() {
		// The tap at x 200, y 250 lies right of 160 and below 200, the bottom-right quarter, slot
		// 3, which the scroll and tag checks expect.
		PhotoActivity p = openPicture(launch(), 200, 250);
		SinglePictureView view = pictures(p);
		// idleFor runs main-looper work due within one second, and computeScroll is called by hand
		// to apply the scroller, so the offset is 3 * 320 = 960 for slot 3 on 320-px screens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		assertEquals(3 * 320, view.getScrollX());
		assertEquals("1_3", current(p));

		// A negative x velocity moves forward, so slot 3 of page 1 is followed by slot 0 of page
		// 2.
		view.onFling(null, null, -1000, 0);
		assertEquals("2_0", current(p));
		// The test waits for the "2_0_on" view, meaning the next page's picture is in place,
		// before flinging back with a positive velocity to "1_3".
		StandIns.waitFor("next page's picture", () -> view.findViewWithTag("2_0_on") != null);
		view.onFling(null, null, 1000, 0);
		assertEquals("1_3", current(p));
	}

	@Test
	public void aWiderScreenAlsoOpensOnTheTappedPicture() {
		Intent open = openPicture(launch(), 200, 250).getIntent();
		// The qualifiers switch to 480 dp wide before a second viewer is built from the same
		// intent, so the same slot must land at 3 * 480 = 1440.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		SinglePictureView view = pictures(Robolectric.buildActivity(PhotoActivity.class, open).setup().get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		assertEquals(3 * 480, view.getScrollX()); // slot 3 of 480-px screens
	}

	@Test
	public void setWallpaperUsesTheFullPicture() {
		PhotoActivity p = openPicture(launch(), 100, 100);
		p.findViewById(R.id.wallpaper).performClick();
		waitToast(p.getString(R.string.setwallsucc));
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void saveNeedsTheSdCardThenWritesThePicture() {
		PhotoActivity p = openPicture(launch(), 100, 100);
		p.findViewById(R.id.save).performClick();
		// With storage not mounted, the first save only raises the check_sdcard dialog; the title
		// is compared once a dialog exists.
		StandIns.waitFor("SD card dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& p.getString(R.string.check_sdcard).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

		// Registering MediaStandIn under MediaStore.AUTHORITY routes the app's insert to it, so
		// its rows list shows what was recorded.
		MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		p.findViewById(R.id.save).performClick();
		// The success toast is save_success followed by " FoodWallpapers", the folder on external
		// storage that is then listed.
		waitToast(p.getString(R.string.save_success) + " FoodWallpapers");
		File[] saved = new File(Environment.getExternalStorageDirectory(), "FoodWallpapers").listFiles();
		assertEquals(1, saved.length);
		// The _data column must hold the absolute path of the one file written.
		assertEquals(saved[0].getAbsolutePath(), media.rows.get(0).getAsString("_data"));
		assertEquals("image/jpeg", media.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void twoSavesGiveTwoFiles() {
		PhotoActivity p = openPicture(launch(), 100, 100);
		MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		p.findViewById(R.id.save).performClick();
		p.findViewById(R.id.save).performClick();
		// Two files, not one, show that the second save did not reuse the first file's name.
		StandIns.waitOffLooper("two saves", () -> media.rows.size() == 2);
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "FoodWallpapers").listFiles().length);
	}

	@Test
	public void sharePictureSendsTheImageFile() {
		// Storage is marked mounted before the viewer opens, and share is pressed only once
		// app.getProp() is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoActivity p = openPicture(launch(), 100, 100);
		StandIns.waitFor("settings", () -> app.getProp() != null);
		p.findViewById(R.id.share).performClick();
		Intent send = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		// The stream is a file: URI whose file is non-empty, so the picture was actually written
		// before sending.
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void starTogglesTheFavorite() {
		PhotoActivity p = openPicture(launch(), 100, 100);
		// The favorite is keyed by the fullpic URL of the first picture in page 1's cached list,
		// the one the tap at 100,100 opened.
		String url = DalvonixApp.cache.get(HOME + "_LATEST/page_1").get(0).fullpic;
		ImageButton star = p.findViewById(R.id.favorite);
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());

		star.performClick();
		assertEquals(p.getString(R.string.favorite_succ), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		// showPhoto(3, url) returns matching favorites, so the first entry equals the starred URL;
		// after the second click the list is empty.
		assertEquals(url, app.getDb().showPhoto(3, url).get(0));

		star.performClick();
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertTrue(app.getDb().showPhoto(3, url).isEmpty());
	}

	@Test
	public void starBeforeThePagesListIsLoadedOnlyToasts() {
		PhotoActivity p = openPicture(launch(), 100, 100);
		// Removing page 1's list from the cache leaves the star nothing to look up: it only toasts
		// change_one, and no favorite is stored.
		String url = DalvonixApp.cache.remove(HOME + "_LATEST/page_1").get(0).fullpic; // page 1's list not (yet) in the cache
		p.findViewById(R.id.favorite).performClick();
		assertEquals(p.getString(R.string.change_one), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(app.getDb().showPhoto(3, url).isEmpty());
	}

	/** Five favorites make two pages; the second holds one picture, so the swipe ends there. */
	@Test
	public void favoritesViewerStopsAtTheLastPhoto() throws InterruptedException {
		// Five favorites at four per page give pages 1/2, with page 2 holding only image 5.
		for (int id = 1; id <= 5; id++) {
			app.getDb().savePhoto("http://images.example/pic/s480/" + id + ".jpg", 3);
		}
		WallpapersBoxActivity a = launch();
		openCategories(a);
		clickCategory(a, "Favorites");
		// The fling waits until the grid shows "1/2" and the app is in favorites mode, so it turns
		// the favorites list rather than the launch list.
		StandIns.waitFor("favorites", () -> "1/2".equals(text(a, R.id.pageText)) && app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE);
		((MyViewGroup) a.findViewById(R.id.myViewGroup)).onFling(null, null, -1000, 0);
		waitShown(a, 2, 0);

		PhotoActivity p = openPicture(a, 100, 100);
		// getLastPageSize 1 means page 2 has a single slot, so flinging forward from 2_0 only
		// toasts lastpage and the tag stays "2_0".
		assertEquals(1, pictures(p).getLastPageSize());
		pictures(p).onFling(null, null, -1000, 0);
		waitToast(p.getString(R.string.lastpage));
		assertEquals("2_0", current(p));
	}
}
