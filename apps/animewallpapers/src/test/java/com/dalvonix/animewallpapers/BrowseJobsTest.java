/*
 * Robolectric tests that drive WallpapersBoxActivity through browsing: the first listing on
 * launch, the popular, random and latest tabs, categories, search, empty results, favorites and
 * history, the page picker, swipes between pages, exit confirmation and the no-network dialog.
 * Most checks read the static DalvonixApp.cache or wait for page text through waitPage. Cache keys
 * are a list URL followed by the listing type and "/page_N". The page text has a current/total
 * form: the picker test chooses Page 3 and then waits for "3/3". Because the caches are static,
 * lists loaded by one launch are still there for a later launch in the same process.
 */
package com.dalvonix.animewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ViewFlipper;

import com.dalvonix.animewallpapers.data.DalvonixWallpaper;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends AppTestBase {

	@Test
	public void launchShowsLatestFirstPage() {
		// The latest listing of the home catalog has four wallpapers per page and three pages.
		WallpapersBoxActivity a = launchLoaded();
		waitPage(a, "1/3");
		ArrayList<DalvonixWallpaper> page = DalvonixApp.cache.get(HOME + "_LATEST/page_1");
		assertEquals(4, page.size());
		// Thumbnails carry the s240 size segment and full pictures the DalvonixApp.DH segment, and
		// each ends in a numeric id.
		assertTrue(page.get(0).thumbnail.matches("http://images.example/pic/s240/\\d+\\.jpg"));
		assertTrue(page.get(0).fullpic.matches("http://images.example/pic/s" + DalvonixApp.DH + "/\\d+\\.jpg"));
	}

	@Test
	public void tabsLoadPopularRandomAndLatest() {
		WallpapersBoxActivity a = launchLoaded();
		a.findViewById(R.id.popular).performClick();
		StandIns.waitFor("popular list", () -> DalvonixApp.cache.containsKey(HOME + "_POPULAR/page_1"));
		// Most viewed first: picture 3 has the most views in the catalog.
		assertTrue(DalvonixApp.cache.get(HOME + "_POPULAR/page_1").get(0).thumbnail.endsWith("/3.jpg"));
		// Random order is not fixed, so only the page size of four is checked.
		a.findViewById(R.id.random).performClick();
		StandIns.waitFor("random list", () -> DalvonixApp.cache.containsKey(HOME + "_RANDOM/page_1"));
		assertEquals(4, DalvonixApp.cache.get(HOME + "_RANDOM/page_1").size());
		// The URL type and status are read right after the click, before any list arrives, so the
		// click sets them at once; the listing then shows page 1 of 3 again.
		a.findViewById(R.id.latest).performClick();
		assertEquals("_LATEST", dalvonixApp().getUrlType());
		assertEquals(DalvonixApp.APP_STATUS_CATEGORY, dalvonixApp().getStatus());
		waitPage(a, "1/3");
	}

	@Test
	public void categoriesListAndCategoryListing() {
		WallpapersBoxActivity a = launchLoaded();
		ViewFlipper flipper = a.findViewById(R.id.viewFlipper);
		// openCategories shows flipper child 1, which holds a gallery of four entries; the home
		// button flips back to child 0.
		openCategories(a);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(4, ((Gallery) a.findViewById(R.id.categallery)).getAdapter().getCount());
		a.findViewById(R.id.btn_home).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		// Picking Sky flips back to the listing, which has two pages. Its cache key uses the
		// category URL instead of HOME, and its first picture is 10.jpg.
		a.findViewById(R.id.tags).performClick();
		clickCategory(a, "Sky");
		assertEquals(0, flipper.getDisplayedChild());
		waitPage(a, "1/2");
		StandIns.waitFor("sky list", () -> DalvonixApp.cache.containsKey("http://wallpapers.example/category/sky_LATEST/page_1"));
		assertTrue(DalvonixApp.cache.get("http://wallpapers.example/category/sky_LATEST/page_1").get(0).thumbnail.endsWith("/10.jpg"));

		// A relaunch in the same process finds the lists loaded and still shows them.
		WallpapersBoxActivity again = launch();
		openCategories(again);
		clickCategory(again, "Favorites");
		assertEquals(DalvonixApp.APP_STATUS_FAVORITE, dalvonixApp().getStatus());
	}

	@Test
	public void searchForTwoWordsAndEmptyQuery() {
		WallpapersBoxActivity a = launchLoaded();
		// Menu.FIRST + 2 is the search item: it shows the search bar and hides the page text.
		shadowOf(a).clickMenuItem(Menu.FIRST + 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchview).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pageText).getVisibility());

		// Clicking search with an empty field only shows the input_not_null toast.
		a.findViewById(R.id.searchbutton).performClick();
		waitToast(a.getString(R.string.input_not_null));

		((EditText) a.findViewById(R.id.searchtext)).setText("blue sky");
		a.findViewById(R.id.searchbutton).performClick();
		// The space in "blue sky" is sent as %20, with page 1 and four results per page. The two
		// hits come back ordered 4 then 1 and fit on one page.
		String url = "http://search.example/search_pics_page.php?q=blue%20sky&page=1&per=4";
		StandIns.waitFor("search list", () -> DalvonixApp.cache.containsKey(url));
		ArrayList<DalvonixWallpaper> hits = DalvonixApp.cache.get(url);
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).thumbnail.endsWith("/4.jpg"));
		assertTrue(hits.get(1).thumbnail.endsWith("/1.jpg"));
		waitPage(a, "1/1");
	}

	@Test
	public void emptyCategoryShowsNoDataThenReturns() {
		WallpapersBoxActivity a = launchLoaded();
		openCategories(a);
		// Snow has no pictures. The no_data dialog appears, is gone after two seconds of
		// main-looper time, and the category list (child 1) stays on screen.
		clickCategory(a, "Snow");
		StandIns.waitFor("no data", () -> a.dialog_no_data != null && a.dialog_no_data.isShowing());
		assertEquals(a.getString(R.string.no_data), shadowOf(a.dialog_no_data).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(a.dialog_no_data.isShowing());
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	@Test
	public void emptyFavoritesLeaveTheOldPagesInert() {
		WallpapersBoxActivity a = launchLoaded();
		openCategories(a);
		clickCategory(a, "Favorites"); // none saved
		StandIns.waitFor("no favorites", () -> a.dialog_no_favorite_data != null && a.dialog_no_favorite_data.isShowing());
		assertEquals(a.getString(R.string.no_favorite_data), shadowOf(a.dialog_no_favorite_data).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the empty-favorites dialog the old latest pages are still shown, but a tap and a
		// swipe on the pager start no activity.
		a.findViewById(R.id.btn_home).performClick(); // the latest pages still show
		View pager = a.findViewById(R.id.myViewGroup);
		tap(pager, 100, 150);
		swipe(pager, 300, 100);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aFailedLaunchLeavesAPagerThatTakesATap() {
		// A one-element array lets the lambda hand the activity out, since a lambda can only
		// capture effectively final locals.
		WallpapersBoxActivity[] a = new WallpapersBoxActivity[1];
		StandIns.unreachable(() -> {
			a[0] = launch();
			StandIns.waitFor("no data", () -> a[0].dialog_no_data != null && a[0].dialog_no_data.isShowing());
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		a[0].findViewById(R.id.btn_home).performClick();
		View pager = a[0].findViewById(R.id.myViewGroup);
		// Swiping from x 20 to 220 moves backwards from the first page, and the tap then lands on
		// the pager; neither gesture starts the viewer.
		swipe(pager, 20, 220); // back, then a tap that snaps on
		tap(pager, 100, 150);
		assertNull(shadowOf(a[0]).getNextStartedActivity());
	}

	@Test
	public void favoritesAndHistoryFromCategoryList() {
		// Type 3 rows are listed under Favorites and type 4 rows under History. Five favorites at
		// four per page make two pages, and the single history row makes one.
		for (int id = 1; id <= 5; id++) {
			dalvonixApp().getDb().savePhoto("http://images.example/pic/s480/" + id + ".jpg", 3);
		}
		dalvonixApp().getDb().savePhoto("http://images.example/pic/s480/7.jpg", 4);
		WallpapersBoxActivity a = launchLoaded();
		openCategories(a);
		clickCategory(a, "Favorites");
		waitPage(a, "1/2");
		// The "1_0_on" tag marks the first picture of page 1 as filled.
		waitShown(a, "1_0_on");
		assertEquals(5, dalvonixApp().getLocalPhotos().size());

		a.findViewById(R.id.tags).performClick();
		clickCategory(a, "History");
		waitPage(a, "1/1");
		assertEquals("http://images.example/pic/s480/7.jpg", dalvonixApp().getLocalPhotos().get(0));
	}

	@Test
	public void pagePickerJumpsToPage() {
		WallpapersBoxActivity a = launchLoaded();
		// Clicking the page text opens a list dialog with one "Page N" item per page, so item
		// index 2 is Page 3.
		a.findViewById(R.id.pageText).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Page 3", shadowOf(picker).getItems()[2].toString());
		shadowOf(picker).clickOnItem(2);
		waitPage(a, "3/3");
		waitShown(a, "3_0_on");
	}

	@Test
	public void swipeBetweenPages() {
		WallpapersBoxActivity a = launchLoaded();
		View pager = a.findViewById(R.id.myViewGroup);
		// A swipe from x 300 to 50 goes forward one page and a swipe from 50 to 300 goes back.
		// Going back from page 1 only shows the firstpage toast.
		swipe(pager, 300, 50);
		waitPage(a, "2/3");
		waitShown(a, "2_0_on");
		swipe(pager, 50, 300);
		waitPage(a, "1/3");
		swipe(pager, 50, 300);
		waitToast(a.getString(R.string.firstpage));
	}

	@Test
	public void backAsksBeforeExit() {
		WallpapersBoxActivity a = launchLoaded();
		a.finish(); // what Back did on the app's Android; from API 31 on, Back no longer finishes a root activity
		// finish() is intercepted by an exit dialog with the flinishapp message. Its negative
		// button leaves the activity running; after a second finish(), its positive button lets
		// the activity finish.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.flinishapp), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		a.finish();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void noNetworkDialogCloses() {
		// With no active network, launch shows the net_err_title dialog and loads no page, so the
		// page_0 slot of pageCache stays empty. The dialog's positive button closes the activity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WallpapersBoxActivity a = launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals(a.getString(R.string.net_err_title), shadowOf(d).getTitle().toString());
		assertNull(DalvonixApp.pageCache.get(HOME + "_LATEST/page_0"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}
}
