package com.dalvonix.foodwallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalvonix.foodwallpapers.data.DalvonixCategory;
import com.dalvonix.foodwallpapers.ui.MyViewGroup;
import com.dalvonix.testsupport.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: the stand-in server, a first-launch state, and the app's own views. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsTestBase {
	static final String HOME = "http://wallpapers.example/foodwallpapers";
	static final String CATEGORIES = "http://wallpapers.example/category/";

	DalvonixApp app;

	@Before
	public void startServer() {
		StandIns.server();
		app = (DalvonixApp) RuntimeEnvironment.getApplication();
		StandIns.watch(app);
	}

	/**
	 * Ends the test with none of the app's work left (the launchers' cache timers stop and its tasks
	 * run out); the app's lists and caches are static: the next test starts as a first launch.
	 */
	@After
	public void resetStatics() {
		for (Activity a : StandIns.screens())
			if (a instanceof WallpapersBoxActivity)
				((WallpapersBoxActivity) a).timer.cancel();
		StandIns.finishWork(app.tpe);
		DalvonixApp.cache.clear();
		DalvonixApp.pageCache.clear();
		DalvonixApp.runUrls.clear();
		DalvonixApp.categoryTag.clear();
		DalvonixApp.categoryChild.clear();
	}

	/** Starts the launcher and waits for the first picture of page 1. */
	WallpapersBoxActivity launch() {
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		waitShown(a, 1, 0);
		// Page 2's list too, fetched alongside: a swipe made while that fetch is in flight leaves page 2's
		// pictures to the launch's delayed loads, which the tests' paused clock never reaches.
		StandIns.waitFor("page 2's list", () -> DalvonixApp.cache.containsKey(app.currURL(2)));
		return a;
	}

	static void waitShown(Activity a, int page, int posi) {
		View group = a.findViewById(R.id.myViewGroup);
		StandIns.waitFor("picture " + page + "_" + posi,
				() -> group.findViewWithTag(page + "_" + posi + "_on") != null);
	}

	static void waitToast(String text) {
		StandIns.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Presses a dialog's button; the dialog hands the press to its listener through the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the category screen and waits until its list holds the server's sections. */
	static void openCategories(WallpapersBoxActivity a) throws InterruptedException {
		a.findViewById(R.id.tags).performClick();
		// LoadCategorysTask puts the sections into the lists its adapter reads on the main thread
		// (SHOW_CATEGORY), so the main looper runs while the test waits.
		StandIns.waitFor("category sections", () -> DalvonixApp.categoryChild.size() == 4
				&& DalvonixApp.categoryChild.get(3) != null && !DalvonixApp.categoryChild.get(3).isEmpty());
		ExpandableListView list = a.findViewById(R.id.catelist);
		StandIns.waitFor("categories", () -> list.getExpandableListAdapter() != null
				&& list.getExpandableListAdapter().getGroupCount() == 4);
	}

	/** Clicks the category list's entry with this title, as a tap on its row does. */
	static void clickCategory(WallpapersBoxActivity a, String title) {
		ExpandableListView list = a.findViewById(R.id.catelist);
		for (int g = 0; g < DalvonixApp.categoryChild.size(); g++) {
			for (int c = 0; c < DalvonixApp.categoryChild.get(g).size(); c++) {
				DalvonixCategory dc = DalvonixApp.categoryChild.get(g).get(c);
				if (title.equals(dc.getTitle())) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(null, flat, 0);
					return;
				}
			}
		}
		throw new AssertionError("no category " + title);
	}

	/** Taps the pictures screen at (x, y) and starts the PhotoActivity it asks for. */
	static PhotoActivity openPicture(WallpapersBoxActivity a, float x, float y) {
		MyViewGroup group = a.findViewById(R.id.myViewGroup);
		group.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Intent i = shadowOf(a).getNextStartedActivity();
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, i).setup().get();
		int page = i.getIntExtra("currPage", 0);
		int posi = i.getIntExtra("position", 0);
		StandIns.waitFor("full picture", () -> p.findViewById(R.id.myViewGroup)
				.findViewWithTag(page + "_" + posi + "_on") != null);
		return p;
	}
}
