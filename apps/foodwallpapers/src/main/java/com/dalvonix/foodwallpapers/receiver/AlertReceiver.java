/*
 * Forwards every broadcast it receives to AlertActivity.
 */
package com.dalvonix.foodwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.foodwallpapers.AlertActivity;
import com.dalvonix.foodwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		AWLog.i("receive a message");
		
		// Reuses the incoming intent, so its action and extras reach the activity; setClass makes
		// the intent explicit.
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
