package com.dalvonix.vampirewallpapers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvonix.vampirewallpapers.data.DalvonixWallpaper;
import com.dalvonix.testsupport.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * What the job tests share: each starts as a first launch against the stand-in server, and drives
 * the app through its own screens. The stand-in's catalog grows when a test uploads, so tests
 * read what the server listed from the app's cache instead of assuming the newest pictures.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String HOME = "http://wallpapers.example/vampirewallpapers";
	// WallpapersBoxActivity's option menu ids
	static final int MENU_INFO = 1, MENU_APP = 2, MENU_SEARCH = 3, MENU_PREFERENCES = 4, MENU_UPLOAD = 5, MENU_SHARE = 6;
	DalvonixApp app;

	@Before
	public void firstLaunch() {
		StandIns.server();
		app = (DalvonixApp) RuntimeEnvironment.getApplication();
		StandIns.watch(app);
		DalvonixApp.cache.clear();
		DalvonixApp.pageCache.clear();
		DalvonixApp.runUrls.clear();
		// This test's DalvonixApp.onCreate appended its own "My" group last; drop what earlier tests left.
		while (DalvonixApp.categoryTag.size() > 1) {
			DalvonixApp.categoryTag.remove(0);
			DalvonixApp.categoryChild.remove(0);
		}
	}

	/** Ends the test with none of the app's work left: the launchers' cache timers stop, its tasks run out, its database closes. */
	@After
	public void endTheTest() {
		for (Activity a : StandIns.screens())
			if (a instanceof WallpapersBoxActivity)
				((WallpapersBoxActivity) a).timer.cancel();
		StandIns.finishWork(app.tpe);
		app.getDb().dbHelper.close(); // the app keeps it open while its process lives; each test is one
	}

	/** Starts the launcher and waits for page 1 of the latest listing. */
	WallpapersBoxActivity launch() {
		WallpapersBoxActivity box = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		awaitSlot(box, "1_0_on");
		// Page 2's list too, fetched alongside: a swipe made while that fetch is in flight leaves page 2's
		// pictures to the launch's delayed loads, which the tests' paused clock never reaches.
		StandIns.waitFor("page 2's list", () -> DalvonixApp.cache.containsKey(app.currURL(2)));
		return box;
	}

	/** Waits until the view tagged tag ("page_slot_on": a picture shown) is in a's pager. */
	static void awaitSlot(Activity a, String tag) {
		StandIns.waitFor(tag, () -> a.findViewById(R.id.myViewGroup).findViewWithTag(tag) != null);
	}

	/** The page list the app cached for url, as the server listed it. */
	static ArrayList<DalvonixWallpaper> listed(String url) {
		return DalvonixApp.cache.get(url);
	}

	/** Taps the pager of the launcher at (x, y) and opens the picture it asks for. */
	static PhotoActivity openPicture(WallpapersBoxActivity box, float x, float y) {
		tap(box.findViewById(R.id.myViewGroup), x, y);
		Intent intent = shadowOf(box).getNextStartedActivity();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		awaitSlot(photo, intent.getIntExtra("currPage", 0) + "_" + intent.getIntExtra("position", 0) + "_on");
		return photo;
	}

	/** True once the latest alert dialog is showing text as its title or message. */
	static boolean dialogShows(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing()
				&& (text.equals(String.valueOf(shadowOf(d).getTitle())) || text.equals(String.valueOf(shadowOf(d).getMessage())));
	}

	/** Presses a button of an alert dialog (DialogInterface.BUTTON_...) and lets its click run. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick horizontal swipe; dx < 0 goes on to the next page or picture, dx > 0 back. */
	static void fling(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = dx < 0 ? 300 : 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 250, 0));
	}

	static String text(WallpapersBoxActivity box, int id) {
		return ((TextView) box.findViewById(id)).getText().toString();
	}

	/** Opens the category screen and waits for its list (My: Favorites, History first). */
	static ExpandableListView showCategories(WallpapersBoxActivity box) {
		box.findViewById(R.id.tags).performClick();
		ExpandableListView list = box.findViewById(R.id.catelist);
		StandIns.waitFor("category sections", () -> DalvonixApp.categoryChild.size() == 4
				&& DalvonixApp.categoryChild.get(3) != null && !DalvonixApp.categoryChild.get(3).isEmpty());
		StandIns.waitFor("category list", () -> list.getExpandableListAdapter() != null);
		assertEquals(1, ((ViewFlipper) box.findViewById(R.id.viewFlipper)).getDisplayedChild());
		return list;
	}

	static void clickChild(ExpandableListView list, int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}
}
