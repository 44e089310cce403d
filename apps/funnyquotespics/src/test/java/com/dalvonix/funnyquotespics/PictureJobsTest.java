/*
 * Checks the picture viewer, PhotoActivity: where its pager scrolls, the menu toggle, swiping
 * across pages, and the wallpaper, save, share and favorite buttons. Setup keeps the launcher, the
 * viewer and the full-size URL of the opened picture. Tests use that URL to look the picture up in
 * the database, where kind 3 holds favorites and kind 4 holds history. Save tests mount external
 * storage and replace the media provider before pressing Save.
 */
package com.dalvonix.funnyquotespics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dalvonix.testsupport.OldMediaStore;
import com.dalvonix.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Each test opens the last picture of page 1 of the latest listing (tap at 200,250: slot 3). */
public class PictureJobsTest extends AppTestBase {
	WallpapersBoxActivity box;
	PhotoActivity photo;
	String fullpic;

	@Before
	public void openLastPictureOfPageOne() {
		box = launch();
		photo = openPicture(box, 200, 250);
		// The URL is read from the cached page list, so it matches whatever the server listed,
		// even as uploads change the catalogue.
		fullpic = listed(HOME + "_LATEST/page_1").get(3).fullpic;
	}

	@Test
	public void tappingASlotOpensThatPictureAndRecordsHistory() {
		Intent opened = photo.getIntent();
		// The intent carries slot 3 of page 1 of three pages, which is what the tap at (200, 250)
		// picked.
		assertEquals(3, opened.getIntExtra("position", -1));
		assertEquals(1, opened.getIntExtra("currPage", -1));
		assertEquals(3, opened.getIntExtra("pageCount", -1));
		// Opening a picture records it once in history (kind 4).
		assertEquals(1, app.getDb().showPhoto(4, fullpic).size());
		// the pager ends its opening scroll on the tapped picture: slot 3 of 320-px screens
		ViewGroup pager = photo.findViewById(R.id.myViewGroup);
		// A second of looper time lets the scroller finish, and computeScroll applies its last
		// offset: slot 3 × 320 px = 960.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		assertEquals(3 * 320, pager.getScrollX());
		// y = 50 lies above the grid, where get4Position returns -1 (any y below 70), so the
		// launcher starts nothing.
		tap(box.findViewById(R.id.myViewGroup), 200, 50); // the top band opens nothing
		assertNull(shadowOf(box).getNextStartedActivity());
	}

	@Test
	public void aWiderScreenAlsoOpensOnTheTappedPicture() {
		// Only the width changes, so a viewer built from the same intent should end at 3 × 480 =
		// 1440.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		PhotoActivity wide = Robolectric.buildActivity(PhotoActivity.class, photo.getIntent()).setup().get();
		ViewGroup pager = wide.findViewById(R.id.myViewGroup);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		assertEquals(3 * 480, pager.getScrollX()); // slot 3 of 480-px screens
	}

	@Test
	public void tappingThePictureTogglesItsMenu() {
		ViewGroup pager = photo.findViewById(R.id.myViewGroup);
		android.view.View menus = photo.findViewById(R.id.view_menus);
		int shown = menus.getVisibility();
		// Each tap on the picture flips the visibility of view_menus, so two taps bring it back.
		tap(pager, 150, 250);
		assertTrue(menus.getVisibility() != shown);
		tap(pager, 150, 250);
		assertEquals(shown, menus.getVisibility());
	}

	@Test
	public void swipingPicturesWrapsAcrossPages() {
		ViewGroup pager = photo.findViewById(R.id.myViewGroup);
		// A forward swipe from the last slot of page 1 wraps to slot 0 of page 2, which loads. A
		// back swipe wraps back to 1_3.
		fling(pager, -200);
		awaitSlot(photo, "2_0_on");
		assertEquals("2_0", pager.getChildAt(1).getTag()); // the middle child is the one shown
		fling(pager, 200);
		assertEquals("1_3", pager.getChildAt(1).getTag());
	}

	@Test
	public void setWallpaperAppliesThePicture() {
		// The picture is fetched and set as the system wallpaper once setwallsucc is toasted.
		photo.findViewById(R.id.wallpaper).performClick();
		StandIns.waitFor("wallpaper", () -> app.getString(R.string.setwallsucc).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void saveAsksForTheSdCardThenWritesThePicture() {
		// With external storage not mounted, Save only shows the check_sdcard dialog.
		photo.findViewById(R.id.save).performClick();
		StandIns.waitFor("sd card dialog", () -> dialogShows(app.getString(R.string.check_sdcard)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's fake MediaStore refuses "_data", which an old (targetSdk 8) app may still write
		// on a device: without it the insert is recorded as sent.
		ShadowContentResolver.registerProviderInternal("media", null);
		// Once storage is mounted, Save writes one .jpg into the FunnyQuotesPics folder, records a
		// media-store insert, and toasts save_success followed by the folder name.
		photo.findViewById(R.id.save).performClick();
		StandIns.waitFor("saved", () -> (app.getString(R.string.save_success) + " FunnyQuotesPics").equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "FunnyQuotesPics").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void sharePictureSendsItAsAFile() {
		// The share subject comes from the loaded settings.
		StandIns.waitFor("settings", () -> app.getProp() != null);
		photo.findViewById(R.id.share).performClick();
		Intent send = shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The picture goes out as a file: URI pointing to a non-empty file.
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void favoriteTogglesOnAndOff() {
		// The first press adds a favorite (kind 3) and toasts favorite_succ. The second press
		// removes it.
		photo.findViewById(R.id.favorite).performClick();
		assertEquals(app.getString(R.string.favorite_succ), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.getDb().showPhoto(3, fullpic).size());
		photo.findViewById(R.id.favorite).performClick();
		assertTrue(app.getDb().showPhoto(3, fullpic).isEmpty());
	}

	@Test
	public void favoriteBeforeThePagesListIsCachedOnlyToasts() {
		// Without the page's cached list, Favorite only toasts change_one and writes nothing.
		DalvonixApp.cache.remove(HOME + "_LATEST/page_1");
		photo.findViewById(R.id.favorite).performClick();
		assertEquals(app.getString(R.string.change_one), ShadowToast.getTextOfLatestToast());
		assertTrue(app.getDb().showPhoto(3, fullpic).isEmpty());
	}

	@Test
	public void twoSavesGiveTwoFiles() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// OldMediaStore accepts the inserts. Two presses must give two media rows and two distinct
		// files, so the second save does not overwrite the first.
		OldMediaStore media = OldMediaStore.install();
		photo.findViewById(R.id.save).performClick();
		photo.findViewById(R.id.save).performClick();
		StandIns.waitOffLooper("two saves", () -> media.rows.size() == 2);
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "FunnyQuotesPics").listFiles().length);
	}
}
