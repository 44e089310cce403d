/*
 * Forwards every broadcast it receives to AlertActivity, reusing the incoming intent so its action
 * and extras reach the activity.
 */
package com.dalvonix.festivalwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.festivalwallpapers.AlertActivity;
import com.dalvonix.festivalwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity; setFlags replaces
		// any flags the broadcast carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
	
}
