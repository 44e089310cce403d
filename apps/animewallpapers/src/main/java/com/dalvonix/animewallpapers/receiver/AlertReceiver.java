/*
 * Forwards each received broadcast to AlertActivity by reusing the incoming intent, extras
 * included, as the launch intent.
 */
package com.dalvonix.animewallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.animewallpapers.AlertActivity;
import com.dalvonix.animewallpapers.util.AWLog;

/**
 * 自定义广播接收器，接收消息提醒
 * 
 *
 */
public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// Starting an activity from a receiver context needs NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		        | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
