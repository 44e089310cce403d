package com.dalvonix.foodwallpapers;

import static org.junit.Assert.assertEquals;

import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.dalvonix.foodwallpapers.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Taps below the 70-px bar pick a quarter of the 2x2 grid: left under x 160, top under y 200. */
	@Test
	public void tapsMapToTheFourQuarters() {
		assertEquals(-1, DalvonixTools.get4Position(100, 69));
		assertEquals(0, DalvonixTools.get4Position(159, 70));
		assertEquals(1, DalvonixTools.get4Position(160, 199));
		assertEquals(2, DalvonixTools.get4Position(0, 200));
		assertEquals(3, DalvonixTools.get4Position(319, 400));
	}

	/** The size is the next-to-last path segment of every image URL. */
	@Test
	public void imageUrlsTakeTheSizeAsked() {
		assertEquals("http://images.example/pic/s240/7.jpg",
				StringUtil.reDoUrl("http://images.example/pic/s0/7.jpg", "s240"));
		assertEquals("http://images.example/pic/s-1/7.jpg",
				StringUtil.reDoUrl("http://images.example/pic/s480/7.jpg", "s-1"));
	}
}
