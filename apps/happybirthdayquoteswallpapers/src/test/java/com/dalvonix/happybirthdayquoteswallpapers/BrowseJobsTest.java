package com.dalvonix.happybirthdayquoteswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BrowseJobsTest extends AppTestBase {

	@Test
	public void launchShowsFirstPageOfLatest() {
		WallpapersBoxActivity box = launch();
		// Three pages of four pictures each; the thumbnails come from the s240 size folder.
		assertEquals("1/3", text(box, R.id.pageText));
		assertEquals(4, listed(HOME + "_LATEST/page_1").size());
		assertTrue(listed(HOME + "_LATEST/page_1").get(0).thumbnail.startsWith("http://images.example/pic/s240/"));
		// Waiting for slot 3 shows that the whole first page loaded, not just its first picture.
		awaitSlot(box, "1_3_on");
	}

	@Test
	public void popularRandomAndLatestTabsReorderTheListing() {
		WallpapersBoxActivity box = launch();
		box.findViewById(R.id.popular).performClick();
		StandIns.waitFor("popular", () -> listed(HOME + "_POPULAR/page_1") != null);
		awaitSlot(box, "1_0_on");
		// Only after the popular list is cached and its first slot shows is the order checked.
		assertTrue(listed(HOME + "_POPULAR/page_1").get(0).fullpic.endsWith("/3.jpg")); // most viewed
		// The chosen tab turns white and the tab it replaced turns black, checked again after each
		// switch.
		assertEquals(Color.WHITE, ((TextView) box.findViewById(R.id.popular)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) box.findViewById(R.id.latest)).getCurrentTextColor());

		box.findViewById(R.id.random).performClick();
		StandIns.waitFor("random", () -> listed(HOME + "_RANDOM/page_1") != null);
		assertEquals(Color.WHITE, ((TextView) box.findViewById(R.id.random)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) box.findViewById(R.id.popular)).getCurrentTextColor());

		box.findViewById(R.id.latest).performClick(); // back to the latest order of the same listing
		// The latest listing is already cached, so the wait is for currURL(1) to switch back and
		// for the loading dialog to close.
		StandIns.waitFor("latest", () -> app.currURL(1).equals(HOME + "_LATEST/page_1") && !box.dialog_load_data.isShowing());
		assertEquals(Color.WHITE, ((TextView) box.findViewById(R.id.latest)).getCurrentTextColor());
	}

	@Test
	public void categoryListOpensACategorysListing() {
		WallpapersBoxActivity box = launch();
		ExpandableListView list = showCategories(box);
		Gallery sections = box.findViewById(R.id.categallery);
		StandIns.waitFor("sections", () -> sections.getAdapter() != null);
		assertEquals(4, sections.getAdapter().getCount()); // My, Nature, Places, Category
		assertEquals("Nature", list.getExpandableListAdapter().getGroup(1));

		// Group 1 child 0 is Sky; its listing key uses the category's own URL with the same
		// _LATEST/page_N form.
		clickChild(list, 1, 0); // Nature / Sky
		String sky = "http://wallpapers.example/category/sky_LATEST/page_1";
		StandIns.waitFor("sky", () -> listed(sky) != null);
		awaitSlot(box, "1_0_on");
		// Choosing a category flips back to the pager (child 0) and resets the page text to that
		// listing's count.
		assertEquals(0, ((ViewFlipper) box.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals("1/2", text(box, R.id.pageText));
	}

	@Test
	public void categoriesShowAgainOnASecondLaunch() {
		showCategories(launch());
		// categoryTag reaches four groups only after the first fetch; the second launch in the
		// same test then reuses them, because firstLaunch trims them only between tests.
		StandIns.waitFor("sections", () -> DalvonixApp.categoryTag.size() == 4);
		// the lists are kept; the second screen builds its list from them without fetching
		ExpandableListView list = showCategories(launch());
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		// Child 0 of group 0, My, is Favorites.
		assertEquals("Favorites", ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
				.findViewById(R.id.child_text)).getText().toString());
	}

	@Test
	public void emptyCategoryShowsNoDataThenReturnsToTheList() {
		WallpapersBoxActivity box = launch();
		ExpandableListView list = showCategories(box);
		StandIns.waitFor("sections", () -> ((Gallery) box.findViewById(R.id.categallery)).getAdapter() != null);
		clickChild(list, 1, 1); // Nature / Snow: no pictures
		StandIns.waitFor("no data", () -> dialogShows(app.getString(R.string.no_data)));
		// Two seconds of main-looper time pass; by then the no-data dialog has closed and the
		// screen is still the category list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ViewFlipper screens = box.findViewById(R.id.viewFlipper);
		assertEquals(1, screens.getDisplayedChild()); // back on the category list
		box.findViewById(R.id.btn_home).performClick();
		assertEquals(0, screens.getDisplayedChild());
	}

	@Test
	public void emptyFavoritesLeaveTheOldPagesInert() {
		WallpapersBoxActivity box = launch();
		clickChild(showCategories(box), 0, 0); // My / Favorites: none saved
		StandIns.waitFor("no favorites", () -> dialogShows(app.getString(R.string.no_favorite_data)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		box.findViewById(R.id.btn_home).performClick(); // the latest pages still show
		View pager = box.findViewById(R.id.myViewGroup);
		// A tap at (100, 150) and a forward swipe on the old latest pages must start no
		// PhotoActivity.
		tap(pager, 100, 150);
		fling(pager, -200);
		assertNull(shadowOf(box).getNextStartedActivity());
	}

	@Test
	public void aFailedLaunchLeavesAPagerThatTakesATap() {
		WallpapersBoxActivity[] box = new WallpapersBoxActivity[1];
		// The launch runs inside StandIns.unreachable and ends on the no-data dialog rather than a
		// page; the one-slot array lets the lambda hand the activity out.
		StandIns.unreachable(() -> {
			box[0] = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
			StandIns.waitFor("no data", () -> dialogShows(app.getString(R.string.no_data)));
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		box[0].findViewById(R.id.btn_home).performClick();
		View pager = box[0].findViewById(R.id.myViewGroup);
		// Swiping back first, then tapping, must still start no activity on a pager that never
		// loaded.
		fling(pager, 200); // back, then a tap that snaps on
		tap(pager, 100, 150);
		assertNull(shadowOf(box[0]).getNextStartedActivity());
	}

	@Test
	public void searchFindsBothWordsAndAnEmptyQueryOnlyToasts() {
		WallpapersBoxActivity box = launch();
		// The search item hides the page text and shows the search bar.
		box.onOptionsItemSelected(new RoboMenuItem(MENU_SEARCH));
		assertEquals(View.VISIBLE, box.findViewById(R.id.searchview).getVisibility());
		assertEquals(View.GONE, box.findViewById(R.id.pageText).getVisibility());

		// An empty search box only toasts and requests nothing.
		box.findViewById(R.id.searchbutton).performClick();
		assertEquals(app.getString(R.string.input_not_null), ShadowToast.getTextOfLatestToast());

		((EditText) box.findViewById(R.id.searchtext)).setText("blue sky");
		box.findViewById(R.id.searchbutton).performClick();
		// The space in "blue sky" becomes %20, and per=4 matches the four slots of a page.
		String url = "http://search.wallpapers.example/search_pics_page.php?q=blue%20sky&page=1&per=4"; // the typed text, encoded, as the app keys it
		StandIns.waitFor("search", () -> listed(url) != null);
		// Two results fill slots 0 and 1, so slot 1 showing means both loaded.
		awaitSlot(box, "1_1_on");
		assertEquals(2, listed(url).size());
		assertTrue(listed(url).get(0).fullpic.endsWith("/4.jpg"));
		assertTrue(listed(url).get(1).fullpic.endsWith("/1.jpg"));
	}

	@Test
	public void favoritesShowTheSavedPictures() {
		// savePhoto with 3 marks these five as favorites, as with 4 in the history test; five at
		// four per page gives "1/2".
		for (int id = 1; id <= 5; id++)
			app.getDb().savePhoto("http://images.example/pic/s480/" + id + ".jpg", 3);
		WallpapersBoxActivity box = launch();
		clickChild(showCategories(box), 0, 0); // My / Favorites
		StandIns.waitFor("favorites", () -> "1/2".equals(text(box, R.id.pageText)));
		awaitSlot(box, "1_3_on");
		// Opening Favorites left the app's local photo list holding all five saved pictures.
		assertEquals(5, app.getLocalPhotos().size());
	}

	@Test
	public void historyShowsTheViewedPictures() {
		app.getDb().savePhoto("http://images.example/pic/s480/2.jpg", 4);
		WallpapersBoxActivity box = launch();
		clickChild(showCategories(box), 0, 1); // My / History
		StandIns.waitFor("history", () -> "1/1".equals(text(box, R.id.pageText)));
		awaitSlot(box, "1_0_on");
		assertEquals("http://images.example/pic/s480/2.jpg", app.getLocalPhotos().get(0));
	}

	@Test
	public void pagePickerJumpsToTheChosenPage() {
		WallpapersBoxActivity box = launch();
		// Tapping the page text opens a picker with one "Page N" item per page; item 2 jumps
		// straight to page 3.
		box.findViewById(R.id.pageText).performClick();
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.page_num), picker.getTitle());
		assertEquals("Page 3", picker.getItems()[2]);
		picker.clickOnItem(2);
		assertEquals("3/3", text(box, R.id.pageText));
		awaitSlot(box, "3_0_on");
	}

	@Test
	public void swipingPagesLoadsTheNextAndStopsAtTheEnds() {
		WallpapersBoxActivity box = launch();
		View pager = box.findViewById(R.id.myViewGroup);
		// A positive dx goes back, so on page 1 it only toasts; three forward swipes reach 2/3,
		// 3/3 and then the last-page toast.
		fling(pager, 200);
		assertEquals(app.getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());
		fling(pager, -200);
		assertEquals("2/3", text(box, R.id.pageText));
		awaitSlot(box, "2_0_on");
		fling(pager, -200);
		assertEquals("3/3", text(box, R.id.pageText));
		fling(pager, -200);
		assertEquals(app.getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeExiting() {
		WallpapersBoxActivity box = launch();
		// finish() stands in for Back and must raise the exit dialog rather than close the screen.
		box.finish(); // what Back did on the app's Android; from API 31 on, Back no longer finishes a root activity
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.flinishapp), shadowOf(confirm).getMessage());
		// The negative button keeps the screen open; the second finish is answered through the
		// same confirm object.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(box.isFinishing());
		box.finish();
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(box.isFinishing());
	}

	@Test
	public void noNetworkOffersOnlyToExit() {
		// With no active network the launch shows the network-error dialog, and its positive
		// button finishes the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WallpapersBoxActivity box = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.net_err_title), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.net_err), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(box.isFinishing());
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // no loading dialog: nothing was requested
	}
}
