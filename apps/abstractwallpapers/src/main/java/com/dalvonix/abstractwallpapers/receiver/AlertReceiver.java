/*
 * Turns every received broadcast into a launch of AlertActivity, reusing the incoming Intent so
 * its action and extras reach the activity.
 */
package com.dalvonix.abstractwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.abstractwallpapers.AlertActivity;
import com.dalvonix.abstractwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because the receiver's Context is not an activity; setFlags
		// replaces any flags the broadcast carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
