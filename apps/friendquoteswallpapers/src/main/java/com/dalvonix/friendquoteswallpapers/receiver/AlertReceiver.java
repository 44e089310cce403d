/*
 * Turns every broadcast it receives into a launch of AlertActivity, reusing the incoming intent.
 */
package com.dalvonix.friendquoteswallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.friendquoteswallpapers.AlertActivity;
import com.dalvonix.friendquoteswallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		// Reusing the received intent keeps its extras, but setFlags replaces any flags it had.
		// NEW_TASK is needed to start an activity from a receiver's context.
		intent.setClass(context, AlertActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
