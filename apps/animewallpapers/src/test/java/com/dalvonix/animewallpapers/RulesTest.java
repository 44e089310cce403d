/*
 * Tests of small rules: which thumbnail quadrant a touch point falls in, how the size segment of
 * an image URL is rewritten, the email check, and the favorites list stopping at its last photo.
 */
package com.dalvonix.animewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvonix.animewallpapers.ui.SinglePictureView;
import com.dalvonix.animewallpapers.util.DalvonixTools;
import com.dalvonix.animewallpapers.util.Regex;
import com.dalvonix.animewallpapers.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

	@Test
	public void thumbnailQuadrants() {
		// As the cases show, y below 70 gives -1. Below y 200, x under 160 gives 0 and x of 160 or
		// more gives 1. From y 200 down, the same x split gives 2 and 3.
		assertEquals(-1, DalvonixTools.get4Position(100, 69));
		assertEquals(0, DalvonixTools.get4Position(159, 70));
		assertEquals(1, DalvonixTools.get4Position(160, 199));
		assertEquals(2, DalvonixTools.get4Position(0, 200));
		assertEquals(3, DalvonixTools.get4Position(300, 400));
	}

	@Test
	public void sizeSegmentOfImageUrls() {
		// Only the "s" plus digits path segment is replaced, whatever its depth in the path.
		assertEquals("http://images.example/pic/s240/3.jpg", StringUtil.reDoUrl("http://images.example/pic/s0/3.jpg", "s240"));
		assertEquals("http://h.example/a/b/s48/x.png", StringUtil.reDoUrl("http://h.example/a/b/s720/x.png", "s48"));
	}

	@Test
	public void emailCheck() {
		assertTrue(Regex.checkEmail("fan@example.com", 5));
		assertTrue(Regex.checkEmail("first.last+tag@mail.example.org", 5));
		assertFalse(Regex.checkEmail("fan@example", 5));
		assertFalse(Regex.checkEmail("fan.example.com", 5));
		assertFalse(Regex.checkEmail("fan@@example.com", 5));
		assertFalse(Regex.checkEmail("fan@example.abcdef", 5));
		assertFalse(Regex.checkEmail("", 5));
	}

	@Test
	public void favoritesLastPageEndsAtLastPhoto() {
		for (int id = 1; id <= 5; id++) {
			// Five favorites (type 3) fill page 1 with four and leave one for page 2, so the list
			// shows "1/2".
			dalvonixApp().getDb().savePhoto("http://images.example/pic/s480/" + id + ".jpg", 3);
		}
		WallpapersBoxActivity a = launchLoaded();
		openCategories(a);
		clickCategory(a, "Favorites");
		waitPage(a, "1/2");
		swipe(a.findViewById(R.id.myViewGroup), 300, 50);
		waitPage(a, "2/2");
		waitShown(a, "2_0_on");
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, tapSlot(a, 0)).setup().get();
		SinglePictureView view = p.findViewById(R.id.myViewGroup);
		// Opened from the last page, the view knows that page holds only one picture.
		assertEquals(1, view.getLastPageSize());
		swipe(view, 300, 50);
		// Swiping past that single picture shows the lastpage toast, and the position stays at 0.
		waitToast(p.getString(R.string.lastpage));
		assertEquals(0, view.getPosition());
	}
}
