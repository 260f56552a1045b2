/*
 * Plays one scripted game session against the notification plug-in on a Robolectric phone and
 * prints what the phone holds at each step instead of asserting it. It borrows the test class's
 * clock constants, its setUp and its pass, pending, badge and title helpers. run posts immediate,
 * one-shot, repeating, daily and cancelled notifications, moves the clock forward with pass, and
 * calls show after each step to list the posted notifications, the latest badge count and the
 * pending alarms. setUp must run before anything else, because the shown and alarms fields that
 * show reads are only set there.
 */
package com.sytevio.bhnotification;

import static com.sytevio.bhnotification.UnityNotificationManagerTest.HOUR;
import static com.sytevio.bhnotification.UnityNotificationManagerTest.MINUTE;
import static com.sytevio.bhnotification.UnityNotificationManagerTest.T0;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays a game calling the plug-in as Unity's C# does, on the tests' phone (Robolectric,
 * at 2026-01-05 10:00 UTC, UnityPlayer.currentActivity set), and prints what the phone shows.
 * Run it with: mvn -q test -Dtest=UnityCallerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallerExample {
	UnityNotificationManagerTest phone = new UnityNotificationManagerTest();

	@Test
	public void run() {
		phone.setUp();
		UnityNotification energy = new UnityNotification("Energy full", "Come back and play!");
		energy.setSticky(true);
		energy.setNumber(3);
		UnityNotificationManager.showNotification(1, energy);
		// Icon name, title, text, type: the tests show that type 2 splits a text like this at the
		// blank line into two inbox lines.
		UnityNotification gifts = new UnityNotification("app_icon", "Daily gifts", "Gold x100\n\nGems x5", 2);
		gifts.enableSound(true);
		// Interval 0 and deadline 0 make a one-shot alarm at 10:01, matching the tests' one-shot
		// case.
		UnityNotificationManager.showNotification(2, gifts, T0 + MINUTE, 0, 0);
		// Repeats every 30 minutes from the first delivery, and after the first delivery past the
		// one-hour deadline it is not re-armed again.
		UnityNotificationManager.showNotification(3, new UnityNotification("icon", "Raid", "Boss is up", 0),
				T0 + MINUTE, 30 * MINUTE, HOUR);
		// The slots fire one minute past their hour, so at the 10:00 start the first alarm
		// expected is 12:01 carrying Lunch.
		UnityNotificationManager.ShowNotificationDaily(4, -1, 0, 12, 18, 21, 24 * HOUR,
				new UnityNotification("Lunch", "Noon bonus"), new UnityNotification("Evening", "Arena opens"),
				new UnityNotification("Night", "Last chance"));
		// Scheduled and then cancelled at once, so neither a notification 5 nor an alarm 5 should
		// appear in any report.
		UnityNotificationManager.showNotification(5, new UnityNotification("Cancelled", "never shown"), T0 + MINUTE, 0, 0);
		UnityNotificationManager.cancel(5);
		show("after the calls");
		// Reaching 10:01 fires the one-shot and the first Raid delivery.
		UnityNotificationManagerTest.pass(MINUTE);
		show("1 minute later");
		// The clock moves to 12:01, so the daily Lunch slot falls due and the repeating alarm
		// keeps firing.
		UnityNotificationManagerTest.pass(2 * HOUR);
		show("2 hours later");
		// Per the tests, this broadcasts a badge count of 0.
		UnityNotificationManager.removeAllBadger();
		show("after removeAllBadger");
		UnityNotificationManager.showToastMessage("Saved!");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The second form is given the activity explicitly instead of using the one the plug-in
		// finds itself.
		UnityNotificationManager.showToastMessage(phone.game, "See you soon");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	void show(String when) {
		// A badge of -1 means no badge broadcast has been sent yet.
		System.out.println("== " + when + ", " + new Date(ShadowSystem.currentTimeMillis()) + ", badge " + phone.badge());
		for (int id = 1; id <= 5; id++) {
			// Returns null for ids never posted or since cancelled, which is why the null check
			// follows.
			Notification n = shadowOf(phone.shown).getNotification(id);
			if (n != null) {
				// The template extra holds a class name such as Notification$BigTextStyle; the
				// regex keeps what follows the last $, and a missing template prints as plain.
				System.out.println("notification " + id + ": " + UnityNotificationManagerTest.title(n) + " | "
						+ String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", "\\n")
						+ " | " + n.extras.getString(Notification.EXTRA_TEMPLATE, "plain").replaceAll(".*\\$", "")
						+ " | number " + n.number + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " | sticky" : "")
						+ (n.defaults == Notification.DEFAULT_SOUND ? " | sound" : ""));
			}
		}
		for (ScheduledAlarm a : phone.pending()) {
			// The request code is printed as the alarm's notification id.
			System.out.println("alarm " + shadowOf(a.operation).getRequestCode() + " at " + new Date(a.triggerAtTime));
		}
	}
}
