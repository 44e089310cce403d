/*
 * Robolectric tests of the full-picture screen: opening a picture from a thumbnail, where it
 * scrolls to, swiping across pages, and the wallpaper, save, share, favorite and menu buttons.
 * Each test starts from openPicture, which loads the latest list, taps a slot on page 1 and builds
 * PhotoActivity from the intent that tap produced. fullpic reads the page list that loading put
 * into DalvonixApp.cache, so it gives the same URL the database stores. Tests that save register
 * OldMediaStore under the media store authority first, because the save step writes its file path
 * into the _data column.
 */
package com.dalvonix.animewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.dalvonix.animewallpapers.ui.SinglePictureView;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest extends AppTestBase {

	/** Browses the latest list, taps a thumbnail of page 1 and waits for the full picture. */
	PhotoActivity openPicture(int slot) {
		WallpapersBoxActivity box = launchLoaded();
		// Tapping before the slot's thumbnail is shown would hit an empty slot, so the test waits
		// for its "page_slot_on" tag.
		waitShown(box, "1_" + slot + "_on");
		Intent open = tapSlot(box, slot);
		// The tap only returns the intent, so the activity is built by hand from it to act as the
		// started screen.
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		waitShown(p, "1_" + slot + "_on");
		return p;
	}

	String fullpic(int page, int slot) {
		// The key must match the one the list was cached under, page by page. A page that is not
		// cached gives null here, and the .get(slot) call then throws.
		return DalvonixApp.cache.get(HOME + "_LATEST/page_" + page).get(slot).fullpic;
	}

	@Test
	public void openPictureOnItsSlotAndRecordHistory() {
		PhotoActivity p = openPicture(2);
		Intent started = p.getIntent();
		// The extras carry the tapped slot, the page count and the current page. These asserts pin
		// slot 2 of page 1 out of 3 pages.
		assertEquals(2, started.getIntExtra("position", -1));
		assertEquals(3, started.getIntExtra("pageCount", -1));
		assertEquals(1, started.getIntExtra("currPage", -1));
		SinglePictureView view = p.findViewById(R.id.myViewGroup);
		// The tapped picture sits at child index 1, tagged "page_slot".
		assertEquals("1_2", view.getChildAt(1).getTag());
		// The third picture of page 1 lies two screens (of 320) to the right.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		assertEquals(640, view.getScrollX());
		// Opening a picture adds one row for its full URL under type 4, which is the history
		// record the test name refers to.
		assertEquals(1, dalvonixApp().getDb().showPhoto(4, fullpic(1, 2)).size());
	}

	@Test
	public void aWiderScreenAlsoOpensOnTheTappedPicture() {
		Intent open = openPicture(2).getIntent();
		// Changing qualifiers after the first activity makes the next one lay out 480 px wide, so
		// the start scroll must scale with screen width.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		SinglePictureView view = Robolectric.buildActivity(PhotoActivity.class, open).setup().get().findViewById(R.id.myViewGroup);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		assertEquals(2 * 480, view.getScrollX()); // slot 2 of 480-px screens
	}

	@Test
	public void swipePicturesWrapsToNextPage() {
		PhotoActivity p = openPicture(3);
		// A swipe from x 300 to 50 moves forward. Slot 3 is the last of page 1 (get4Position gives
		// slots 0 to 3), so this one swipe carries over to page 2, slot 0.
		swipe(p.findViewById(R.id.myViewGroup), 300, 50);
		SinglePictureView view = p.findViewById(R.id.myViewGroup);
		assertEquals(2, view.getCurrPage());
		assertEquals(0, view.getPosition());
		waitShown(p, "2_0_on");
	}

	@Test
	public void setWallpaper() {
		PhotoActivity p = openPicture(0);
		p.findViewById(R.id.wallpaper).performClick();
		waitToast(p.getString(R.string.setwallsucc));
		// The shadow WallpaperManager keeps the bitmap that was set, so a non-null system bitmap
		// shows the set really happened.
		assertNotNull(shadowOf(WallpaperManager.getInstance(p)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void saveAsksForCardThenSaves() {
		PhotoActivity p = openPicture(0);
		p.findViewById(R.id.save).performClick();
		// When storage is not marked mounted, save shows the check_sdcard dialog and does not
		// write.
		StandIns.waitFor("sd card dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getTitle() != null
					&& p.getString(R.string.check_sdcard).equals(shadowOf(d).getTitle().toString());
		});

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OldMediaStore media = new OldMediaStore();
		// OldMediaStore must be registered before the second click, or the insert with _data would
		// be refused.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		p.findViewById(R.id.save).performClick();
		waitToast(p.getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
		File folder = new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME);
		assertEquals(1, folder.listFiles().length);
		// The file name is APPNAME followed by digits and .jpg, e.g. APPNAME + "123.jpg".
		assertTrue(folder.listFiles()[0].getName().matches(DalvonixApp.APPNAME + "\\d+\\.jpg"));
		assertEquals(folder.listFiles()[0].getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
	}

	/**
	 * The media store as the app's Android had it: Robolectric's FakeMediaProvider refuses _data
	 * as Android 10+ does for new apps, whatever the target SDK.
	 */
	static class OldMediaStore extends ContentProvider {
		/**
		 * Each inserted ContentValues is kept in insertion order, so rows.get(0) is the first
		 * save.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * The returned id is the row count, so the first insert gives ".../1" and the second
		 * ".../2".
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void sharePicture() {
		PhotoActivity p = openPicture(0);
		// Share builds its texts from the settings, so it must wait until getProp() is no longer
		// null.
		StandIns.waitFor("settings", () -> dalvonixApp().getProp() != null);
		p.findViewById(R.id.share).performClick();
		Intent send = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Share this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		// The share stream is a file: URI, and the file must exist on disk when the intent is
		// sent.
		assertTrue(new File(stream.getPath()).isFile());
	}

	@Test
	public void favoriteOnAndOff() {
		PhotoActivity p = openPicture(0);
		ImageButton star = p.findViewById(R.id.favorite);
		String url = fullpic(1, 0);
		star.performClick();
		waitToast(p.getString(R.string.favorite_succ));
		// Type 3 holds favorites: one row after the first click, and the star shows
		// btn_star_big_on.
		assertEquals(1, dalvonixApp().getDb().showPhoto(3, url).size());
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		// A second click removes the row and switches back to btn_star_big_off. No toast is
		// awaited for this step.
		star.performClick();
		assertEquals(0, dalvonixApp().getDb().showPhoto(3, url).size());
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favoriteBeforeThePageListIsCachedDoesNotCrash() {
		PhotoActivity p = openPicture(0);
		String url = fullpic(1, 0);
		// Dropping page 1's list makes the favorite click find no picture data. It must then show
		// change_one and store nothing, not crash.
		DalvonixApp.cache.remove(HOME + "_LATEST/page_1");
		p.findViewById(R.id.favorite).performClick();
		assertEquals(p.getString(R.string.change_one), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dalvonixApp().getDb().showPhoto(3, url).size());
	}

	@Test
	public void twoSavesGiveTwoFiles() {
		PhotoActivity p = openPicture(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OldMediaStore media = new OldMediaStore();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		p.findViewById(R.id.save).performClick();
		// Two clicks in a row must give two rows and two distinct files, so the second save must
		// not overwrite the first.
		p.findViewById(R.id.save).performClick();
		StandIns.waitFor("two saves", () -> media.rows.size() == 2);
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME).listFiles().length);
	}

	@Test
	public void tapTogglesPictureMenus() {
		PhotoActivity p = openPicture(0);
		View menus = p.findViewById(R.id.view_menus);
		assertEquals(View.VISIBLE, menus.getVisibility());
		// A tap at one point of the picture hides the menus, and a second tap at the same point
		// shows them again.
		tap(p.findViewById(R.id.myViewGroup), 150, 200);
		assertEquals(View.GONE, menus.getVisibility());
		tap(p.findViewById(R.id.myViewGroup), 150, 200);
		assertEquals(View.VISIBLE, menus.getVisibility());
	}
}
