/*
 * Schedules the app's launch intent with AlarmManager to fire delayMillis from now, then runs the
 * owner's exit runnable. The alarm is set before exit so that it is already registered when the
 * app shuts down.
 */
package com.velbetor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class RestartAppRunnable implements Runnable {

	final GameHost owner;
	final int delayMillis;

	RestartAppRunnable(GameHost owner, int delayMillis) {
		this.owner = owner;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		// relaunch the activity
		Context ctx = owner.context;
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		PendingIntent pintent = PendingIntent.getActivity(ctx, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pintent);

		// then exit the app.
		owner.exitRunnable.run();
	}
}
