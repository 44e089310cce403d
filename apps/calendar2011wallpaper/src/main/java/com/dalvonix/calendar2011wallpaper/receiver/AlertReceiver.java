/*
 * Turns any broadcast it receives into a launch of AlertActivity, reusing the incoming intent so
 * its action and extras reach that activity.
 */
package com.dalvonix.calendar2011wallpaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.calendar2011wallpaper.AlertActivity;
import com.dalvonix.calendar2011wallpaper.util.AWLog;

public class AlertReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// The new-task flag is needed because a receiver's context is not an activity; the other
		// flag keeps the alert out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
