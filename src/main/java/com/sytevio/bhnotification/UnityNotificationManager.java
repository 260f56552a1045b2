/*
 * Static entry points called from Unity to post notifications at once, schedule them through
 * alarms delivered to BHNotification, cancel them, clear the badge and show toasts. Extra keys
 * written here must match the ones BHNotification reads. Relative durations for the repeat range
 * are turned into absolute wall-clock deadlines here, before they are stored in the intent. An id
 * identifies both the alarm and the posted notification, so scheduling the same id replaces the
 * earlier alarm.
 */
package com.sytevio.bhnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import android.os.Build;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class UnityNotificationManager {

	/**
	 * On a first daily call, a slot due within two minutes is skipped. For example, with hour1 9
	 * at 08:59:30, 09:01:00 minus 2 minutes is 08:59:00, which has passed, so slot 2 is tried.
	 */
	private static int FIRST_CALL_MARGIN_MILLISECONDS = 2 * 60 * 1000;// Ahead 2 minutes

	/**
	 * Posts at once, with no alarm and no badge change.
	 */
	public static void showNotification(int id, UnityNotification unityNotification) {
		
		Notification notification = unityNotification.getNotification();
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);

	}
    
	/**
	 * triggerAt is absolute wall-clock milliseconds. interval and intervalRange are durations; for
	 * example, an intervalRange of 86400000 becomes a deadline one day from now.
	 */
	public static void showNotification(int id, UnityNotification unityNotification, long triggerAt, long interval, long intervalRange) {
		Context context = UnityPlayer.currentActivity;

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(context, BHNotification.class);
		alarmIntent.putExtra("id", id);

		Notification notification = unityNotification.getNotification();
		alarmIntent.putExtra("notification", notification);

		// With no positive interval only id and notification are stored, so the receiver posts
		// once.
		if (interval > 0) {
			alarmIntent.putExtra("interval", interval);

			if (intervalRange > 0) {
				intervalRange += System.currentTimeMillis();
				alarmIntent.putExtra("intervalRange", intervalRange);
			}

		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// On KitKat and later one exact alarm is set and the receiver re-arms it each time;
		// earlier releases rely on setRepeating.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt,
					pendingIntent);

		} else if (interval <= 0) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);// non-repeat

		} else {

			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt,
					interval, pendingIntent);// repeat with interval

		}

	}

	/**
	 * When crtid is -1 the first slot time is computed here; otherwise triggerAt is read as a
	 * delay from now.
	 */
	public static void ShowNotificationDaily(int id, int crtid, long triggerAt, 
			int hour1, int hour2,  int hour3,
			long intervalRange,
			UnityNotification un1, 
	        UnityNotification un2,
	        UnityNotification un3) {

		Context context = UnityPlayer.currentActivity;

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(context, BHNotification.class);
		
		alarmIntent.putExtra("alarmDaily", (byte)0);
		
		alarmIntent.putExtra("id", id);
		alarmIntent.putExtra("hour1", hour1);
		alarmIntent.putExtra("hour2", hour2);
		alarmIntent.putExtra("hour3", hour3);
		// Always turned into a deadline, so a range of 0 makes the deadline now and the chain
		// stops after the first alarm.
		intervalRange += System.currentTimeMillis();
		alarmIntent.putExtra("intervalRange", intervalRange);

		Notification notification1 = un1.getNotification();
		Notification notification2 = un2.getNotification();
		Notification notification3 = un3.getNotification();

		alarmIntent.putExtra("notification1", notification1);
		alarmIntent.putExtra("notification2", notification2);
		alarmIntent.putExtra("notification3", notification3);
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(System.currentTimeMillis());
		cal1.set(Calendar.HOUR_OF_DAY, hour1);
		cal1.set(Calendar.MINUTE, 1);// check @ second minite
		cal1.set(Calendar.SECOND, 0);// check @ first second
		
		long trgg1 = cal1.getTimeInMillis();

		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(System.currentTimeMillis());
		cal2.set(Calendar.HOUR_OF_DAY, hour2);
		cal2.set(Calendar.MINUTE, 1);// check @ second minite
		cal2.set(Calendar.SECOND, 0);// check @ first second
		
		
		long trgg2 = cal2.getTimeInMillis();

		Calendar cal3 = Calendar.getInstance();
		cal3.setTimeInMillis(System.currentTimeMillis());
		cal3.set(Calendar.HOUR_OF_DAY, hour3);
		cal3.set(Calendar.MINUTE,1);// check @ second minite
		cal3.set(Calendar.SECOND, 0);// check @ first second
		
		
		long trgg3 = cal3.getTimeInMillis();
		
		if(crtid == -1){ // --> User call firstly
		  
		  if (System.currentTimeMillis() < trgg1 - FIRST_CALL_MARGIN_MILLISECONDS) {
		    crtid = 1; 
		    
		  } else if (System.currentTimeMillis() < trgg2 - FIRST_CALL_MARGIN_MILLISECONDS) {
			  crtid = 2;
			  // trgg1 is reused as the chosen fire time for every branch.
			  trgg1 = trgg2; 
			  
		  } else if (System.currentTimeMillis() < trgg3 - FIRST_CALL_MARGIN_MILLISECONDS) {   
			  crtid = 3;
			  trgg1 = trgg3; 
			 
		  }else {
			  crtid = 1;
			  trgg1 += AlarmManager.INTERVAL_DAY;// this time next day
		  }
	      
		} else { //--> User call on repeat time next.
			// For example, a triggerAt of 60000 fires one minute from now, with crtid kept so that
			// slot's notification is shown.
			trgg1 = triggerAt + System.currentTimeMillis(); // next time from now
		}
	
		
		// Tells the receiver which notificationN extra to post.
		alarmIntent.putExtra("crtId", crtid);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, trgg1, pendingIntent);

		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, trgg1, pendingIntent);

		}

	}

	/**
	 * Removes both the pending alarm and any shown notification for the id; the extra-less intent
	 * still matches because alarm matching ignores extras.
	 */
	public static void cancel(int id) {
		Context context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, BHNotification.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);

	}
	/**
	 * Clears the badge that BHNotification sets to 1.
	 */
	public static void removeAllBadger(){

		Context context = UnityPlayer.currentActivity;
		ShortcutBadger.removeCount(context);
	}
	

	public static void showToastMessage(String message) {
		Context context = UnityPlayer.currentActivity;
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}

	/**
	 * Takes an explicit context for callers that have no Unity activity.
	 */
	public static void showToastMessage(Context ctx, String message) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(ctx, message, duration);
		toast.show();
	}
	

}
