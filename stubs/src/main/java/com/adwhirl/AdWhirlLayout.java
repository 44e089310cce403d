/*
 * Stand-in for the AdWhirl ad library's banner view: an empty view that shows no ad and makes no
 * request, so the apps' screens lay out as they would with an ad slot.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	public AdWhirlLayout(Activity context, String key) {
		super(context);
	}
}
