/*
 * Tests the settings screen's activate switch against usage access. setUsageAccess sets the
 * app-ops mode for this app's uid and package, and openSettings reaches the screen through the
 * drawer and returns the content fragment. The checks cover the access dialog and its redirect,
 * the ongoing notification keyed by PogoInfo.versionCode, and the stop-then-start of GoGOService
 * that each toggle causes.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.cyvoria.pogorestarter.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private void setUsageAccess(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The mode is keyed by operation, uid and package. MODE_IGNORED counts as usage access not
		// granted.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	private static PreferenceFragment openSettings(MainActivity activity)
	{
		MainActivityTest.select(activity, R.id.nav_settings);
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void withoutUsageAccessItAsksAndActivateIsOffAndDisabled()
	{
		setUsageAccess(AppOpsManager.MODE_IGNORED);
		MainActivity activity = MainActivityTest.startMain(1).get();
		// activate is stored on, yet the switch shows off and disabled. The screen overrides the
		// stored value whenever access is missing.
		new Prefs(activity).putBoolean(Prefs.keyActivate, true);
		SwitchPreference activate = (SwitchPreference) openSettings(activity).findPreference(Prefs.keyActivate);

		assertFalse(activate.isEnabled());
		assertFalse(activate.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handling run before the toast and the started intent are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The toast is setting_usage_toast followed directly by app_name, with no separator added.
		assertEquals(activity.getString(R.string.setting_usage_toast) + activity.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void activateTogglesTheOngoingNotificationAndRestartsTheService()
	{
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		ActivityController<MainActivity> controller = MainActivityTest.startMain(1);
		MainActivity activity = controller.get();
		PreferenceFragment settings = openSettings(activity);
		SwitchPreference activate = (SwitchPreference) settings.findPreference(Prefs.keyActivate);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activate.isEnabled());
		// The start that startMain caused is cleared, so the next started service comes from the
		// toggle.
		shadowOf(app).clearStartedServices();

		// performClick flips the switch and fires its change listener just as a tap would.
		activate.performClick(settings.getPreferenceScreen());

		assertTrue(new Prefs(activity).getBoolean(Prefs.keyActivate, false));
		Notification notification = shadowOf(notifications).getNotification(PogoInfo.versionCode);
		assertEquals(activity.getString(R.string.notif_desc_run), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The toggle restarts the service in the order stop, then start.
		assertEquals(GoGOService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(GoGOService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		activate.performClick(settings.getPreferenceScreen());
		// Switching activate off cancels the notification, but the service is still started again.
		assertNull(shadowOf(notifications).getNotification(PogoInfo.versionCode));
		assertNotNull(shadowOf(app).getNextStartedService());

		controller.pause().resume();
		// onResume checks access again. Since it is still allowed, the switch stays enabled.
		assertTrue(activate.isEnabled());
	}

	@Test
	public void openingSettingsWithActivateStoredOnPostsTheNotification()
	{
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		MainActivity activity = MainActivityTest.startMain(1).get();
		new Prefs(activity).putBoolean(Prefs.keyActivate, true);
		openSettings(activity);

		// Opening the screen with activate stored on posts the notification without any click.
		assertNotNull(shadowOf(notifications).getNotification(PogoInfo.versionCode));
	}
}
