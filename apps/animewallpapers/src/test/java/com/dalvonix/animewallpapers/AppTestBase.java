package com.dalvonix.animewallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalvonix.animewallpapers.data.DalvonixCategory;
import com.dalvonix.testsupport.StandIns;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** What the job tests share: a first launch against the stand-in server, and a finger's gestures. */
abstract class AppTestBase {

	static final String HOME = "http://wallpapers.example/animewallpapers";

	Application app;

	@Before
	public void firstLaunch() {
		StandIns.server();
		app = RuntimeEnvironment.getApplication();
		StandIns.watch(app);
		// The lists are static: keep only the "My" group this test's DalvonixApp.onCreate added.
		String my = DalvonixApp.categoryTag.get(DalvonixApp.categoryTag.size() - 1);
		ArrayList<DalvonixCategory> mine = DalvonixApp.categoryChild.get(DalvonixApp.categoryChild.size() - 1);
		DalvonixApp.categoryTag.clear();
		DalvonixApp.categoryChild.clear();
		DalvonixApp.categoryTag.add(my);
		DalvonixApp.categoryChild.add(mine);
		DalvonixApp.cache.clear();
		DalvonixApp.pageCache.clear();
		DalvonixApp.runUrls.clear();
	}

	/** Ends the test with none of the app's work left: the launchers' cache timers stop and its tasks run out. */
	@After
	public void endTheTest() {
		for (Activity a : StandIns.screens())
			if (a instanceof WallpapersBoxActivity)
				((WallpapersBoxActivity) a).timer.cancel();
		StandIns.finishWork(dalvonixApp().tpe);
	}

	DalvonixApp dalvonixApp() {
		return (DalvonixApp) app;
	}

	WallpapersBoxActivity launch() {
		return Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
	}

	/** Launches and waits until the first page's first thumbnail shows. */
	WallpapersBoxActivity launchLoaded() {
		WallpapersBoxActivity a = launch();
		waitShown(a, "1_0_on");
		// Page 2's list too, fetched alongside: a swipe made while that fetch is in flight leaves page 2's
		// pictures to the launch's delayed loads, which the tests' paused clock never reaches.
		StandIns.waitFor("page 2's list", () -> DalvonixApp.cache.containsKey(dalvonixApp().currURL(2)));
		return a;
	}

	static void waitShown(Activity a, String tag) {
		StandIns.waitFor("image " + tag, () -> a.findViewById(R.id.myViewGroup).findViewWithTag(tag) != null);
	}

	static void waitPage(Activity a, String label) {
		StandIns.waitFor("page " + label,
				() -> label.equals(((TextView) a.findViewById(R.id.pageText)).getText().toString()));
	}

	static void waitToast(String text) {
		StandIns.waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the category screen and waits for the server's categories. */
	static void openCategories(WallpapersBoxActivity a) {
		a.findViewById(R.id.tags).performClick();
		StandIns.waitFor("category sections", () -> DalvonixApp.categoryChild.size() == 4
				&& DalvonixApp.categoryChild.get(3) != null && !DalvonixApp.categoryChild.get(3).isEmpty());
		StandIns.waitFor("categories", () -> {
			ExpandableListView list = a.findViewById(R.id.catelist);
			return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 4;
		});
	}

	/** Clicks a category by its title, as a finger on the expanded list would. */
	static void clickCategory(WallpapersBoxActivity a, String title) {
		ExpandableListView list = a.findViewById(R.id.catelist);
		for (int g = 0; g < DalvonixApp.categoryChild.size(); g++) {
			for (int c = 0; c < DalvonixApp.categoryChild.get(g).size(); c++) {
				if (title.equals(DalvonixApp.categoryChild.get(g).get(c).getTitle())) {
					list.performItemClick(null,
							list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
			}
		}
		throw new AssertionError("no category " + title);
	}

	/** A quick horizontal swipe; from right to left goes to the next page or picture. */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 150, 0));
		idle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps a thumbnail slot (0..3) of the browser and returns the PhotoActivity intent it starts. */
	Intent tapSlot(WallpapersBoxActivity a, int slot) {
		tap(a.findViewById(R.id.myViewGroup), slot % 2 == 0 ? 100 : 200, slot < 2 ? 100 : 250);
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) {
			throw new AssertionError("no picture opened for slot " + slot);
		}
		return i;
	}
}
