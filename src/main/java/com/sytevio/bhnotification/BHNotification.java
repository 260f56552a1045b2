/*
 * Posts notifications that arrive as alarm broadcasts and, for repeating ones, sets the next
 * alarm. Intents carrying the "alarmDaily" extra take the daily path, which posts the notification
 * chosen by "crtId" and arms the next of three daily hour slots. Every other intent posts
 * "notification" under "id" and, while "intervalRange" lies ahead, re-arms after "interval". Each
 * alarm is a broadcast PendingIntent with request code id and FLAG_UPDATE_CURRENT, so one id holds
 * a single pending alarm. UnityNotificationManager creates and cancels these alarms with the same
 * extra keys.
 */
package com.sytevio.bhnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BHNotification extends BroadcastReceiver {
	public static final String ACTION = "com.sytevio.bhnotification.NOTIFICATION_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Checked before the "id" test because daily intents also carry "id" but have no plain
		// "notification" extra.
		if (intent.hasExtra("alarmDaily")) {
			onReceiveDailyAlarm(context, intent);

			return;
		}

		// Without both extras nothing is posted and no alarm is re-armed.
		if (!intent.hasExtra("id") || !intent.hasExtra("notification")) {
			return;
		}

		int id = intent.getIntExtra("id", -1); // notification id
		long interval = intent.getLongExtra("interval", -1);// Repeat interval

		Notification notification = intent
				.getParcelableExtra("notification");

		// Stamps the delivery time, so each repeat shows when it fired rather than when the
		// notification was built.
		notification.when = Calendar.getInstance().getTimeInMillis();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reusing the same id replaces the previous notification instead of adding another.
		notificationManager.notify(id, notification);
		// Sets the launcher badge to 1; it does not count up across repeats.
		ShortcutBadger.applyCount(context, 1);

		if (interval > 0) {

			long intervalRange = intent.getLongExtra("intervalRange", -1);// Repeat interval range

			// A missing "intervalRange" reads as -1, so this test fails and no further alarm is
			// set here.
			if (System.currentTimeMillis() < intervalRange) {
				scheduleNextTime(context, id, notification, interval,
						intervalRange);

			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				// Before KitKat the alarm was set with setRepeating, so once the range has passed
				// the just-posted notification and the repeating alarm are both cancelled.
				notificationManager.cancel(id);
				// The setRepeating alarm fires until it is cancelled.
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// An intent with no extras still matches the stored alarm, because alarm matching
				// compares component and request code but not extras.
				alarmManager.cancel(PendingIntent.getBroadcast(context, id,
						new Intent(context, BHNotification.class), PendingIntent.FLAG_UPDATE_CURRENT));
			}

		}

	}

	/**
	 * Carries all four extras forward so the next delivery can repeat the chain; for example, an
	 * interval of 3600000 fires one hour after this delivery.
	 */
	private void scheduleNextTime(Context context, int id,
			Notification notification, long interval, long intervalRange) {

		// Older releases already repeat through setRepeating, so no alarm is added there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(context, BHNotification.class);
		alarmIntent.putExtra("id", id);
		alarmIntent.putExtra("notification", notification);
		alarmIntent.putExtra("interval", interval);
		alarmIntent.putExtra("intervalRange", intervalRange);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerAt = System.currentTimeMillis() + interval;

		alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt,
				pendingIntent);

	}

	/**
	 * The notification key is built from crtId; for example, crtId 2 reads "notification2".
	 */
	private void onReceiveDailyAlarm(Context context, Intent intent) {
	
		if (!intent.hasExtra("id")) {
			return;
		}

		int id = intent.getIntExtra("id", -1); // notification id
		int crtId = intent.getIntExtra("crtId", -1);

		Notification notification = intent
				.getParcelableExtra("notification" + crtId);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id, notification);
		ShortcutBadger.applyCount(context, 1);

	    long intervalRange = intent.getLongExtra("intervalRange", -1);// Repeat interval range

		// Once the deadline passes no alarm is set, which ends the daily chain.
		if (System.currentTimeMillis() < intervalRange) {
			ScheduleDailyNext(id, context, intent);
		}

	}

	/**
	 * Builds today's times at hour:01:00 for each slot and picks the first one still ahead,
	 * checking slot 1, then 2, then 3. For example, with hours 9, 13 and 20 at 14:30, slots 1 and
	 * 2 have passed and slot 3 (20:01) is chosen. If all three have passed, slot 1 on the next day
	 * is used.
	 */
	private void ScheduleDailyNext(final int id, final Context context, final Intent intent) {
		
		int crtId = intent.getIntExtra("crtId", -1);
		int hour1st = intent.getIntExtra("hour1", -1);
		int hour2nd = intent.getIntExtra("hour2", -1);
		int hour3rd = intent.getIntExtra("hour3", -1);

		long intervalRange = intent.getLongExtra("intervalRange", -1);// Repeat interval range
		
		Notification notification1 = intent
				.getParcelableExtra("notification1");
		Notification notification2 = intent
				.getParcelableExtra("notification2");
		Notification notification3 = intent
				.getParcelableExtra("notification3");
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(System.currentTimeMillis());
		cal1.set(Calendar.HOUR_OF_DAY, hour1st);
		cal1.set(Calendar.MINUTE, 1);
		cal1.set(Calendar.SECOND, 0);
		long trgg1 = cal1.getTimeInMillis();

		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(System.currentTimeMillis());
		cal2.set(Calendar.HOUR_OF_DAY, hour2nd);
		cal2.set(Calendar.MINUTE, 1);
		cal2.set(Calendar.SECOND, 0);
		long trgg2 = cal2.getTimeInMillis();

		Calendar cal3 = Calendar.getInstance();
		cal3.setTimeInMillis(System.currentTimeMillis());
		cal3.set(Calendar.HOUR_OF_DAY, hour3rd);
		cal3.set(Calendar.MINUTE, 1);
		cal3.set(Calendar.SECOND, 0);
		long trgg3 = cal3.getTimeInMillis();
		
		

		long triggerAt = 0;

		if (System.currentTimeMillis() < trgg1) {

			triggerAt = trgg1;
			crtId = 1;

		} else if (System.currentTimeMillis() < trgg2) {
			triggerAt = trgg2;
			crtId = 2;

		} else if (System.currentTimeMillis() < trgg3) {
			triggerAt = trgg3;
			crtId = 3;

		} else {
			// Adds 24 hours to today's slot-1 time.
			triggerAt = (trgg1 + AlarmManager.INTERVAL_DAY);// first time of the next day
			crtId = 1;

		}

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(context, BHNotification.class);
	
		// Only the presence of this extra is checked; its value is never read.
		alarmIntent.putExtra("alarmDaily", (byte) 0);
		alarmIntent.putExtra("id", id);
		alarmIntent.putExtra("crtId", crtId);
		alarmIntent.putExtra("hour1",hour1st);
		alarmIntent.putExtra("hour2",hour2nd);
		alarmIntent.putExtra("hour3",hour3rd);
		alarmIntent.putExtra("intervalRange", intervalRange);
		alarmIntent.putExtra("notification1", notification1);
		alarmIntent.putExtra("notification2", notification2);
		alarmIntent.putExtra("notification3", notification3);
		
		

		// Request code id replaces the alarm that just fired with the next one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt,
					pendingIntent);
		}
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
					pendingIntent);
		}
	}

}
