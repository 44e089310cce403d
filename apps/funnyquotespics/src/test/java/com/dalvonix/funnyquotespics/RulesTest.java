/*
 * Checks smaller rules one at a time: how get4Position maps a tap to one of four slots, how
 * reDoUrl swaps the size token, which addresses checkEmail accepts, and two viewer cases for
 * pictures outside the server's listing.
 */
package com.dalvonix.funnyquotespics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.Regex;
import com.dalvonix.funnyquotespics.util.StringUtil;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class RulesTest extends AppTestBase {

	@Test
	public void tapPositionsSplitTheGridBelowTheTopBand() {
		// The cases mark the boundaries. y 69 is in the top band (-1) and y 70 starts row one. x
		// 159 is left (0) and x 160 is right (1). y 199 is still row one and y 200 starts row two
		// (2). (319, 329) is bottom right (3).
		assertEquals(-1, DalvonixTools.get4Position(100, 69));
		assertEquals(0, DalvonixTools.get4Position(159, 70));
		assertEquals(1, DalvonixTools.get4Position(160, 199));
		assertEquals(2, DalvonixTools.get4Position(0, 200));
		assertEquals(3, DalvonixTools.get4Position(319, 329));
	}

	@Test
	public void sizeTokenIsTheSegmentBeforeTheFileName() {
		// Only the segment before the file name changes: s0 becomes s240.
		assertEquals("http://images.example/pic/s240/7.jpg", StringUtil.reDoUrl("http://images.example/pic/s0/7.jpg", "s240"));
	}

	@Test
	public void emailCheck() {
		// Dotted or plus-tagged names and subdomains pass. A domain with no dot, a doubled @, a
		// six-letter ending or an empty string fail.
		assertTrue(Regex.checkEmail("me@example.com", 5));
		assertTrue(Regex.checkEmail("me.too+x@mail.example.org", 5));
		assertFalse(Regex.checkEmail("me@example", 5));
		assertFalse(Regex.checkEmail("me@@example.com", 5));
		assertFalse(Regex.checkEmail("me@example.abcdef", 5));
		assertFalse(Regex.checkEmail("", 5));
	}

	@Test
	public void setWallpaperOfAPictureTheServerLacksAsksForAnother() {
		// Status and local photos are set directly, without a launch. 99.jpg is not served, so
		// setting the wallpaper fails with setwallfaild and change_one toasts.
		app.setStatus(DalvonixApp.APP_STATUS_FAVORITE); // favorites, holding a picture the stand-in does not have
		app.setLocalPhotos(new ArrayList<String>(Arrays.asList("http://images.example/pic/s480/99.jpg")));
		Intent open = new Intent(app, PhotoActivity.class).putExtra("position", 0).putExtra("pageCount", 1).putExtra("currPage", 1);
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		photo.findViewById(R.id.wallpaper).performClick();
		StandIns.waitFor("refused", () -> app.getString(R.string.setwallfaild).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.change_one)));
	}

	@Test
	public void favoritesViewerStopsAtTheLastFavorite() {
		// Three favorites fit on one page, "1/1".
		for (int id = 1; id <= 3; id++)
			app.getDb().savePhoto("http://images.example/pic/s480/" + id + ".jpg", 3);
		WallpapersBoxActivity box = launch();
		clickChild(showCategories(box), 0, 0); // My / Favorites
		StandIns.waitFor("favorites", () -> "1/1".equals(text(box, R.id.pageText)));
		awaitSlot(box, "1_0_on");
		// A tap at (100, 100) falls in slot 0.
		ViewGroup pager = openPicture(box, 100, 100).findViewById(R.id.myViewGroup); // slot 0
		// Resetting the toasts makes the count below reflect only the swipes.
		ShadowToast.reset();
		fling(pager, -200);
		fling(pager, -200);
		assertEquals("1_2", pager.getChildAt(1).getTag());
		assertEquals(0, ShadowToast.shownToastCount());
		// Two swipes reach slot 2, the last favorite, without a toast. The third swipe toasts
		// lastpage instead of moving to another page.
		fling(pager, -200);
		assertEquals(app.getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
	}
}
