package com.sytevio.bhnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays a game's part, calling the plug-in as Unity's C# does, on a phone that Robolectric
 * plays, and prints what the phone shows. Run it with: mvn -q test -Dtest=UnityCallerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallerExample {
	static final long MINUTE = 60 * 1000;
	Activity game;

	@Test
	public void run() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		game = Robolectric.setupActivity(Activity.class);
		SystemClock.setCurrentTimeMillis(1767607200000L); // 2026-01-05 10:00 UTC
		ShadowAlarmManager.setAutoSchedule(true);
		UnityNotificationManagerTest.addLauncher(game);
		UnityPlayer.currentActivity = game;

		UnityNotification plain = new UnityNotification("Energy full", "Come back and play!");
		plain.setSticky(true);
		UnityNotificationManager.showNotification(1, plain);
		UnityNotification inbox = new UnityNotification("app_icon", "Daily gifts", "Gold x100\n\nGems x5", 2);
		inbox.enableSound(true);
		long now = ShadowSystem.currentTimeMillis();
		UnityNotificationManager.showNotification(2, inbox, now + MINUTE, 0, 0);
		UnityNotificationManager.showNotification(3, new UnityNotification("icon", "Raid", "Boss is up", 0),
				now + MINUTE, 30 * MINUTE, 60 * MINUTE);
		UnityNotificationManager.ShowNotificationDaily(4, -1, 0, 12, 18, 21, 24 * 60 * MINUTE,
				new UnityNotification("Lunch", "Noon bonus"), new UnityNotification("Evening", "Arena opens"),
				new UnityNotification("Night", "Last chance"));
		UnityNotificationManager.showNotification(5, new UnityNotification("Cancelled", "never shown"), now + MINUTE, 0, 0);
		UnityNotificationManager.cancel(5);
		show("after the calls");

		pass(MINUTE, "after 1 minute");
		pass(2 * 60 * MINUTE, "after 2 hours (12:01 passed)");
		UnityNotificationManager.removeAllBadger();
		show("after removeAllBadger");
		UnityNotificationManager.showToastMessage("Saved!");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		UnityNotificationManager.showToastMessage(game, "See you soon");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	void pass(long ms, String when) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		show(when);
	}

	void show(String when) {
		System.out.println("== " + when + ", " + new Date(ShadowSystem.currentTimeMillis()));
		NotificationManager nm = (NotificationManager) game.getSystemService(Activity.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			int id = 0;
			for (int i = 1; i <= 5; i++) id = shadowOf(nm).getNotification(i) == n ? i : id;
			System.out.println("notification " + id + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", "\\n") + " | style "
					+ n.extras.getString(Notification.EXTRA_TEMPLATE, "plain").replaceAll(".*\\$", ""));
		}
		AlarmManager am = (AlarmManager) game.getSystemService(Activity.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			System.out.println("alarm " + shadowOf(a.operation).getRequestCode() + " at " + new Date(a.triggerAtTime));
		}
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (b.hasExtra("badge_count")) System.out.println("badge " + b.getIntExtra("badge_count", -1));
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}
}
