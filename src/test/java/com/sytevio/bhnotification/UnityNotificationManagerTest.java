/*
 * Tests that a UnityNotification becomes the expected Android Notification, and that
 * UnityNotificationManager posts, schedules, repeats, cycles daily slots, cancels, badges and
 * toasts as intended. setUp builds a Robolectric phone on a fixed UTC clock at T0 and makes alarms
 * fire when the main looper's time passes them. It also points UnityPlayer.currentActivity at the
 * test activity and registers a launcher entry and a badge receiver in the package manager. The
 * helpers compose, title, pass, pending and badge, along with the constants, are package-visible
 * so that UnityCallerExample can reuse them.
 */
package com.sytevio.bhnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The plug-in as a game calls it, on a phone that Robolectric plays; the clock starts at 10:00 UTC. */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {
	/**
	 * Long arithmetic: MINUTE is 60000 ms and HOUR is 3600000 ms.
	 */
	static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;
	static final long T0 = 1767607200000L; // 2026-01-05 10:00:00 UTC

	Activity game;
	NotificationManager shown;
	AlarmManager alarms;

	@Before
	public void setUp() {
		// Puts the hour-of-day slots in the daily tests in UTC, so T0 is slot hour 10; a host time
		// zone would shift every expected trigger.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		game = Robolectric.setupActivity(Activity.class);
		// Every trigger time asserted below is an offset from this fixed start.
		SystemClock.setCurrentTimeMillis(T0);
		// With auto-scheduling, advancing the looper clock past an alarm's trigger fires its
		// PendingIntent; without it, pass would deliver nothing.
		ShadowAlarmManager.setAutoSchedule(true);
		// The plug-in takes its activity from this static field.
		UnityPlayer.currentActivity = game;
		shown = (NotificationManager) game.getSystemService(Activity.NOTIFICATION_SERVICE);
		alarms = (AlarmManager) game.getSystemService(Activity.ALARM_SERVICE);
		// The phone's launcher: it starts the game's activity and takes badge counts.
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		// Registering the activity with a MAIN/LAUNCHER filter gives the package manager a launch
		// target, which the tap-intent test expects to be this activity.
		pm.addActivityIfNotPresent(game.getComponentName());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game.getComponentName(), launcher);
		// Gives BADGE_COUNT_UPDATE a receiver that resolves, as a launcher that accepts badge
		// counts would.
		ResolveInfo badgeReceiver = new ResolveInfo();
		badgeReceiver.activityInfo = new ActivityInfo();
		badgeReceiver.activityInfo.packageName = "launcher";
		pm.addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), badgeReceiver);
	}

	/**
	 * Uses the two-argument constructor, which the icon test shows falls back to app_icon.
	 */
	static UnityNotification compose(String title) {
		return new UnityNotification(title, "text of " + title);
	}

	static String title(Notification n) {
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	/** Lets the phone's clock run for ms, firing the alarms that fall due. */
	static void pass(long ms) {
		// pass(0) only runs work already queued, as the receiver test uses it.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * The tests read index 0 as the earliest alarm: in the crtId test, the five-minute alarm sits
	 * before the next-day one even though it was scheduled second.
	 */
	List<ScheduledAlarm> pending() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	/**
	 * Walks the broadcasts from newest to oldest so the latest badge_count wins, and returns -1
	 * when none was ever sent.
	 */
	int badge() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).hasExtra("badge_count")) {
				return sent.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	@Test
	public void composeSetsTextIconStyleAndTapIntent() {
		Notification n = new UnityNotification("test_icon", "Hi", "a\n\nb", 2).getNotification();

		assertEquals("Hi", title(n));
		assertEquals("a\n\nb", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(game.getResources().getIdentifier("test_icon", "drawable", game.getPackageName()),
				n.getSmallIcon().getResId());
		assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		// The tap opens the game's own activity with CLEAR_TOP, bringing a running game forward
		// instead of stacking another copy.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(game.getComponentName(), tap.getComponent());
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void smallIconFallsBackToAppIcon() {
		int appIcon = game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName());

		// Guards the fallback checks below, which would otherwise pass trivially by comparing 0
		// with 0.
		assertTrue(appIcon != 0);
		assertEquals(appIcon, new UnityNotification("missing", "t", "x", 1).getNotification().getSmallIcon().getResId());
		assertEquals(appIcon, compose("t").getNotification().getSmallIcon().getResId());
	}

	@Test
	public void typeZeroIsBigTextOthersPlain() {
		Notification big = new UnityNotification("t", "t", "long text", 0).getNotification();
		// Type 1 stays plain even with a newline: it gets no template and no text lines.
		Notification plain = new UnityNotification("t", "t", "x\ny", 1).getNotification();

		assertEquals("long text", big.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNull(plain.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void optionsLandOnTheNotification() {
		UnityNotification un = compose("t");
		// Four ARGB pixels for a 2 by 2 bitmap, so the array length must equal width times height.
		un.setLargeIcon(new int[] {0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00}, 2, 2);
		un.setContentInfo("info");
		un.setNumber(7);
		un.setWhen(1234L);
		un.setVibrate(new long[] {0, 100});
		un.setLights(0xFFFF0000, 300, 700);
		un.setSticky(true);
		un.enableSound(true);
		Notification n = un.getNotification();

		assertEquals(2, n.getLargeIcon().getBitmap().getWidth());
		assertEquals("info", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		assertEquals(7, n.number);
		assertEquals(1234L, n.when);
		assertArrayEquals(new long[] {0, 100}, n.vibrate);
		assertEquals(0xFFFF0000, n.ledARGB);
		assertEquals(300, n.ledOnMS);
		assertEquals(700, n.ledOffMS);
		// Masks both flags: sticky sets ongoing and leaves auto-cancel off.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
		// Exactly DEFAULT_SOUND, with no vibrate or light defaults mixed in.
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		un.enableSound(false);
		assertEquals(0, un.getNotification().defaults);
	}

	@Test
	public void showNowPostsUnderId() {
		UnityNotificationManager.showNotification(3, compose("now"));

		assertEquals("now", title(shadowOf(shown).getNotification(3)));
	}

	@Test
	public void showLaterFiresOnceAtTriggerWithDeliveryTimeAndBadge() {
		UnityNotificationManager.showNotification(4, compose("later"), T0 + MINUTE, 0, 0);
		assertEquals(T0 + MINUTE, pending().get(0).triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, pending().get(0).type);
		assertNull(shadowOf(shown).getNotification(4));

		// Taken before delivery, so the check on when proves the time is stamped at delivery
		// rather than at scheduling.
		long before = Calendar.getInstance().getTimeInMillis();
		pass(MINUTE);
		Notification n = shadowOf(shown).getNotification(4);

		assertEquals("later", title(n));
		assertTrue(n.when >= before && n.when <= Calendar.getInstance().getTimeInMillis());
		assertEquals(1, badge());
		assertTrue(pending().isEmpty());
	}

	@Test
	public void repeatRearmsFromEachDeliveryUntilTheDeadline() {
		// Interval 10 and deadline 15: the delivery at 1 min re-arms 11; the delivery at 11 is
		// still before 15, so it re-arms 21; the delivery at 21 is past 15, so nothing is left
		// pending.
		UnityNotificationManager.showNotification(5, compose("again"), T0 + MINUTE, 10 * MINUTE, 15 * MINUTE);

		pass(MINUTE);
		assertEquals("again", title(shadowOf(shown).getNotification(5)));
		assertEquals(T0 + 11 * MINUTE, pending().get(0).triggerAtTime);
		pass(10 * MINUTE);
		assertEquals(T0 + 21 * MINUTE, pending().get(0).triggerAtTime);
		// Clears the shown notification so that the next assertion proves a fresh delivery.
		shown.cancel(5);
		pass(10 * MINUTE); // delivered after the deadline at 15 minutes
		assertEquals("again", title(shadowOf(shown).getNotification(5)));
		assertTrue(pending().isEmpty());

		// Below API 19 the alarm repeats by itself until the first delivery past the deadline.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		// Deadline 0, so the first delivery at 22 min is already past it and the alarm is dropped.
		UnityNotificationManager.showNotification(5, compose("old"), T0 + 22 * MINUTE, 10 * MINUTE, 0);
		pass(MINUTE);
		assertTrue(pending().isEmpty());
	}

	@Test
	public void dailyCyclesThroughTheSlotsUntilTheDeadline() {
		UnityNotificationManager.ShowNotificationDaily(6, -1, 0, 10, 12, 20, 14 * HOUR,
				compose("one"), compose("two"), compose("three"));
		// 10:01 is less than 2 minutes ahead, so slot 2 at 12:01 comes first.
		assertEquals(T0 + 2 * HOUR + MINUTE, pending().get(0).triggerAtTime);

		// Slot two fires at 12:01 and re-arms slot three at 20:01; that one re-arms slot one at
		// 10:01 the next day, which is past the 14-hour deadline, so nothing follows it.
		pass(2 * HOUR + MINUTE);
		assertEquals("two", title(shadowOf(shown).getNotification(6)));
		assertEquals(1, badge());
		assertEquals(T0 + 10 * HOUR + MINUTE, pending().get(0).triggerAtTime);
		pass(8 * HOUR);
		assertEquals("three", title(shadowOf(shown).getNotification(6)));
		assertEquals(T0 + 24 * HOUR + MINUTE, pending().get(0).triggerAtTime);
		pass(14 * HOUR);
		assertEquals("one", title(shadowOf(shown).getNotification(6)));
		assertTrue(pending().isEmpty());
	}

	@Test
	public void dailyFirstCallAfterAllSlotsOrWithCrtidDelay() {
		// Slots 1, 2 and 3 are all before 10:00, so id 7 waits for slot one at 01:01 tomorrow,
		// T0+15h+1min, while id 8 starts at its crtId slot 3 after the 5-minute delay.
		UnityNotificationManager.ShowNotificationDaily(7, -1, 0, 1, 2, 3, HOUR, compose("a"), compose("b"), compose("c"));
		UnityNotificationManager.ShowNotificationDaily(8, 3, 5 * MINUTE, 1, 2, 3, HOUR, compose("a"), compose("b"), compose("c"));

		ScheduledAlarm tomorrow = pending().get(1), delayed = pending().get(0);
		assertEquals(T0 + 15 * HOUR + MINUTE, tomorrow.triggerAtTime);
		assertEquals(1, shadowOf(tomorrow.operation).getSavedIntent().getIntExtra("crtId", 0));
		assertEquals(T0 + 5 * MINUTE, delayed.triggerAtTime);
		assertEquals(3, shadowOf(delayed.operation).getSavedIntent().getIntExtra("crtId", 0));
	}

	@Test
	public void cancelRemovesEitherAlarmAndTheShownNotification() {
		UnityNotificationManager.showNotification(9, compose("shown"));
		// Same id shown now and scheduled later, so the single cancel must clear both the posted
		// notification and the alarm.
		UnityNotificationManager.showNotification(9, compose("later"), T0 + HOUR, 0, 0);
		UnityNotificationManager.ShowNotificationDaily(10, -1, 0, 12, 13, 14, HOUR, compose("a"), compose("b"), compose("c"));

		UnityNotificationManager.cancel(9);
		// A daily id's pending alarm is also removed by cancel.
		UnityNotificationManager.cancel(10);

		assertTrue(pending().isEmpty());
		assertNull(shadowOf(shown).getNotification(9));
	}

	@Test
	public void removeAllBadgerClearsTheBadge() {
		UnityNotificationManager.removeAllBadger();

		assertEquals(0, badge());
	}

	@Test
	public void toastsShowTheMessage() {
		UnityNotificationManager.showToastMessage("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		UnityNotificationManager.showToastMessage(game, "again");
		assertEquals("again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manifestReceiverPostsNothingWithoutIdOrNotification() throws Exception {
		ComponentName receiver = new ComponentName(game, BHNotification.class);
		// Shows the receiver is declared in the manifest, not registered at runtime.
		assertEquals(BHNotification.class.getName(), game.getPackageManager().getReceiverInfo(receiver, 0).name);

		// Each broadcast lacks one of the two extras; pass(0) delivers them, and nothing may be
		// posted.
		game.sendBroadcast(new Intent().setComponent(receiver).putExtra("id", 12));
		game.sendBroadcast(new Intent().setComponent(receiver).putExtra("notification", compose("x").getNotification()));
		pass(0);

		assertTrue(shadowOf(shown).getAllNotifications().isEmpty());
	}
}
