/*
 * Turns each received broadcast intent, extras intact, into a start of AlertActivity.
 */
package com.dalvonix.fractalartwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.fractalartwallpapers.AlertActivity;
import com.dalvonix.fractalartwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's Context is not an Activity; setFlags replaces
		// any flags the broadcast already carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
