/*
 * Turns any received broadcast into a launch of AlertActivity, reusing the broadcast's own intent
 * so its extras reach the activity; a receiver's context is not an activity, so NEW_TASK is
 * required.
 */
package com.dalvonix.funnyquotespics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.funnyquotespics.AlertActivity;
import com.dalvonix.funnyquotespics.util.AWLog;

public class AlertReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
