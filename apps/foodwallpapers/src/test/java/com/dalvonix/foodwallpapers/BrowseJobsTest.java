/*
 * Robolectric tests drive WallpapersBoxActivity through its latest and sorted listings, category
 * screen, search, favorites, history, page picker, swipes, taps and exit dialog, against the
 * server JobsTestBase starts. Each test begins as a first launch, waits with StandIns.waitFor for
 * the background loads, and then checks views, the static DalvonixApp caches, dialogs and started
 * intents. A picture slot counts as shown once a view tagged "page_position_on", for example
 * "1_0_on", exists in the group.
 */
package com.dalvonix.foodwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvonix.foodwallpapers.ui.MyViewGroup;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class BrowseJobsTest extends JobsTestBase {

	/**
	 * Child 0 holds the picture pages and child 1 the category screen, as the assertions below
	 * expect.
	 */
	private static ViewFlipper flipper(WallpapersBoxActivity a) {
		return a.findViewById(R.id.viewFlipper);
	}

	private static String latestDialogText() {
		// Gives null when the latest dialog has no standard message view.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A press and release at (x, y), through the view's own touch handling. */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events go through dispatchTouchEvent, so the view's own gesture detection sees
		// them. Several tests below call onSingleTapUp or onFling directly instead.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick horizontal swipe; dx < 0 goes on to the next page, dx > 0 back. */
	private static void fling(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// A leftward swipe starts at the right and a rightward one at the left. For example, dx
		// -200 moves from 300 through 200 to 100 at height 250 within 20 ms.
		float x = dx < 0 ? 300 : 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 250, 0));
	}

	@Test
	public void launchShowsTheLatestPicturesPageByPage() {
		WallpapersBoxActivity a = launch();
		// Three pages of four pictures each, shown as "current/total".
		assertEquals("1/3", text(a, R.id.pageText));
		assertEquals(4, DalvonixApp.cache.get(HOME + "_LATEST/page_1").size());
		for (int i = 0; i < 4; i++) {
			waitShown(a, 1, i);
		}
		ImageView first = a.findViewById(R.id.myViewGroup).findViewWithTag("1_0_on");
		assertNotNull(first.getDrawable());
	}

	@Test
	public void sortTabsReloadTheListingFromPageOne() {
		WallpapersBoxActivity a = launch();
		a.findViewById(R.id.popular).performClick();
		// The sorted listing loads in the background, so the test polls the cache key instead of
		// checking at once.
		StandIns.waitFor("popular", () -> DalvonixApp.cache.containsKey(HOME + "_POPULAR/page_1"));
		// the most viewed picture of the catalog comes first
		assertTrue(DalvonixApp.cache.get(HOME + "_POPULAR/page_1").get(0).thumbnail.endsWith("/s240/3.jpg"));
		// The chosen tab's text turns white, and the tab left behind turns back to black.
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.popular)).getCurrentTextColor());
		assertEquals(DalvonixApp.APP_STATUS_CATEGORY, app.getStatus());

		a.findViewById(R.id.random).performClick();
		StandIns.waitFor("random", () -> DalvonixApp.cache.containsKey(HOME + "_RANDOM/page_1"));
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.random)).getCurrentTextColor());

		a.findViewById(R.id.latest).performClick();
		// currURL switches at once. The latest page 1 is already cached from the launch, so it
		// shows again as "1/3".
		assertEquals(HOME + "_LATEST/page_1", app.currURL(1));
		assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.random)).getCurrentTextColor());
		waitShown(a, 1, 0);
		assertEquals("1/3", text(a, R.id.pageText));
	}

	@Test
	public void categoryScreenListsSectionsWithCovers() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		openCategories(a);
		assertEquals(1, flipper(a).getDisplayedChild());
		ExpandableListAdapter adapter = ((ExpandableListView) a.findViewById(R.id.catelist)).getExpandableListAdapter();
		// Four sections in this order. Only the last one is expanded, and Nature has two entries.
		assertEquals("My", adapter.getGroup(0));
		assertEquals("Nature", adapter.getGroup(1));
		assertEquals("Places", adapter.getGroup(2));
		assertEquals("Category", adapter.getGroup(3));
		assertEquals(2, adapter.getChildrenCount(1));
		assertTrue(((ExpandableListView) a.findViewById(R.id.catelist)).isGroupExpanded(3));
		Gallery gallery = a.findViewById(R.id.categallery);
		assertEquals(4, gallery.getAdapter().getCount());
		// Cover bitmaps arrive after the list is built, so this polls until the first cover is
		// set.
		StandIns.waitFor("covers", () -> DalvonixApp.categoryChild.get(3).get(0).getBitmap() != null);

		a.findViewById(R.id.btn_home).performClick();
		assertEquals(0, flipper(a).getDisplayedChild());
	}

	@Test
	public void categoryOpensItsOwnListing() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		openCategories(a);
		clickCategory(a, "City");
		// Choosing a category flips straight back to the pictures. getCurrUrl holds the bare
		// category URL, and the cache key adds the sort and page.
		assertEquals(0, flipper(a).getDisplayedChild());
		assertEquals(CATEGORIES + "city", app.getCurrUrl());
		StandIns.waitFor("city", () -> DalvonixApp.cache.containsKey(CATEGORIES + "city_LATEST/page_1"));
		waitShown(a, 1, 0);
		assertEquals("1/1", text(a, R.id.pageText));
		assertEquals(3, DalvonixApp.cache.get(CATEGORIES + "city_LATEST/page_1").size());
		MyViewGroup group = a.findViewById(R.id.myViewGroup);
		// The city listing has only three pictures, so the fourth slot's progress view
		// "pb_1_3_off" gets hidden.
		StandIns.waitFor("empty slot hidden", () -> group.findViewWithTag("pb_1_3_off").getVisibility() == View.GONE);
	}

	@Test
	public void emptyListingShowsNoDataThenTheCategories() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		openCategories(a);
		clickCategory(a, "Snow");
		StandIns.waitFor("no data", () -> a.getString(R.string.no_data).equals(latestDialogText()));
		assertEquals(0, flipper(a).getDisplayedChild());
		// Advances the paused main clock by 2 s. The no_data dialog then closes and the category
		// screen returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, flipper(a).getDisplayedChild());
	}

	@Test
	public void emptyFavoritesLeaveTheOldPagesInert() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		openCategories(a);
		clickCategory(a, "Favorites"); // none saved
		StandIns.waitFor("no favorites", () -> a.getString(R.string.no_favorite_data).equals(latestDialogText()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		a.findViewById(R.id.btn_home).performClick(); // the latest pages still show
		View group = a.findViewById(R.id.myViewGroup);
		// Neither the tap nor the swipe on the old latest pages may start PhotoActivity after an
		// empty favorites listing.
		tap(group, 100, 150);
		fling(group, -200);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aFailedLaunchLeavesAPagerThatTakesATap() {
		WallpapersBoxActivity[] a = new WallpapersBoxActivity[1];
		// The launch runs inside StandIns.unreachable and ends with the no_data dialog, not with
		// pictures. The one-element array lets the lambda hand the activity out.
		StandIns.unreachable(() -> {
			a[0] = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
			StandIns.waitFor("no data", () -> a[0].getString(R.string.no_data).equals(latestDialogText()));
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		a[0].findViewById(R.id.btn_home).performClick();
		View pager = a[0].findViewById(R.id.myViewGroup);
		// A positive dx swipes back from page 1. The tap after it must still start nothing.
		fling(pager, 200); // back, then a tap that snaps on
		tap(pager, 100, 150);
		assertNull(shadowOf(a[0]).getNextStartedActivity());
	}

	@Test
	public void searchFindsPicturesOfBothWords() {
		WallpapersBoxActivity a = launch();
		// Menu item 3 opens the search bar and hides the page counter.
		a.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchview).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pageText).getVisibility());

		a.findViewById(R.id.searchbutton).performClick();
		// Searching with an empty field only shows the input_not_null toast.
		waitToast(a.getString(R.string.input_not_null));

		WallpapersBoxActivity.searchtext.setText("blue sky");
		a.findViewById(R.id.searchbutton).performClick();
		String page1 = app.currURL(1);
		// The words are joined as %20. The test checks just this prefix of page=1 with four
		// results per page, so further parameters may follow.
		assertTrue(page1, page1.startsWith("http://search.example/search_pics_page.php?q=blue%20sky&page=1&per=4"));
		StandIns.waitFor("search", () -> DalvonixApp.cache.containsKey(page1));
		// Two hits fill slots 0 and 1 of a single page.
		assertEquals(2, DalvonixApp.cache.get(page1).size());
		waitShown(a, 1, 1);
		assertEquals("1/1", text(a, R.id.pageText));

		WallpapersBoxActivity.searchtext.setText("zebra");
		a.findViewById(R.id.searchbutton).performClick();
		StandIns.waitFor("no search data", () -> a.getString(R.string.no_search_data).equals(latestDialogText()));
	}

	@Test
	public void favoritesListTheStarredPicturesNewestFirst() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		openCategories(a);
		clickCategory(a, "Favorites");
		StandIns.waitFor("no favorites", () -> a.getString(R.string.no_favorite_data).equals(latestDialogText()));

		String older = "http://images.example/pic/s480/5.jpg";
		String newer = "http://images.example/pic/s480/6.jpg";
		// Type 3 rows are what the Favorites entry lists here. The history test below reads type
		// 4.
		app.getDb().savePhoto(older, 3);
		app.getDb().savePhoto(newer, 3);
		// Clicking Favorites again reloads from the database, and it now finds the two rows.
		clickCategory(a, "Favorites");
		StandIns.waitFor("favorites", () -> "1/1".equals(text(a, R.id.pageText)));
		waitShown(a, 1, 1);
		// The newer row comes first.
		assertEquals(newer, app.getLocalPhotos().get(0));
	}

	@Test
	public void historyListsThePicturesOpened() throws InterruptedException {
		WallpapersBoxActivity a = launch();
		// (100, 100) lies left of x 160 and between y 70 and 200, so it opens page 1's first
		// picture, as in DalvonixTools.get4Position.
		PhotoActivity p = openPicture(a, 100, 100);
		String seen = DalvonixApp.cache.get(HOME + "_LATEST/page_1").get(0).fullpic;
		// Opening a picture stores its full-size URL as the newest type 4 row.
		assertEquals(seen, app.getDb().showPhoto(4, null).get(0));
		p.finish();

		openCategories(a);
		clickCategory(a, "History");
		StandIns.waitFor("history", () -> "1/1".equals(text(a, R.id.pageText)));
		assertEquals(DalvonixApp.APP_STATUS_HISTORY, app.getStatus());
		waitShown(a, 1, 0);
	}

	@Test
	public void pagePickerJumpsToThePageChosen() {
		WallpapersBoxActivity a = launch();
		a.findViewById(R.id.pageText).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker has one item per page, labelled "Page n", so item 2 is page 3.
		assertEquals(3, picker.getListView().getAdapter().getCount());
		assertEquals("Page 3", picker.getListView().getAdapter().getItem(2));
		shadowOf(picker).clickOnItem(2);
		assertEquals("3/3", text(a, R.id.pageText));
		waitShown(a, 3, 0);
		MyViewGroup group = a.findViewById(R.id.myViewGroup);
		// The last page has fewer than four pictures, so its fourth slot is hidden.
		StandIns.waitFor("last page's empty slot", () -> group.findViewWithTag("pb_3_3_off").getVisibility() == View.GONE);
	}

	@Test
	public void swipesTurnPagesUpToTheEnds() {
		WallpapersBoxActivity a = launch();
		MyViewGroup group = a.findViewById(R.id.myViewGroup);
		// A positive velocityX on page 1 only toasts firstpage. A negative one turns forward, and
		// on page 3 it toasts lastpage instead.
		group.onFling(null, null, 1000, 0);
		waitToast(a.getString(R.string.firstpage));

		group.onFling(null, null, -1000, 0);
		assertEquals("2/3", text(a, R.id.pageText));
		waitShown(a, 2, 0);
		group.onFling(null, null, -1000, 0);
		assertEquals("3/3", text(a, R.id.pageText));
		group.onFling(null, null, -1000, 0);
		waitToast(a.getString(R.string.lastpage));
		group.onFling(null, null, 1000, 0);
		assertEquals("2/3", text(a, R.id.pageText));
	}

	@Test
	public void tapOpensThePictureUnderTheFinger() {
		WallpapersBoxActivity a = launch();
		MyViewGroup group = a.findViewById(R.id.myViewGroup);
		// Action 1 is ACTION_UP. At y 50 the tap lies above the picture area, so nothing starts.
		group.onSingleTapUp(android.view.MotionEvent.obtain(0, 0, 1, 200, 50, 0));
		assertNull(shadowOf(a).getNextStartedActivity());

		PhotoActivity p = openPicture(a, 200, 250);
		// (200, 250) is the lower-right slot 3 of page 1 of 3.
		assertEquals(3, p.getIntent().getIntExtra("position", -1));
		assertEquals(3, p.getIntent().getIntExtra("pageCount", -1));
		assertEquals(1, p.getIntent().getIntExtra("currPage", -1));
	}

	@Test
	public void leavingAsksForConfirmation() {
		WallpapersBoxActivity a = launch();
		// finish shows the flinishapp confirmation instead of finishing. Only the positive button
		// lets the activity finish.
		a.finish();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.flinishapp), shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());

		a.finish();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutNetworkOnlyTheErrorDialogShows() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the launch only shows the net_err dialog and fetches nothing, so
		// pageCache stays empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.net_err), shadowOf(error).getMessage().toString());
		assertEquals(a.getString(R.string.net_err_title), shadowOf(error).getTitle().toString());
		assertTrue(DalvonixApp.pageCache.isEmpty());

		// Pressing the dialog's positive button finishes the activity.
		press(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
