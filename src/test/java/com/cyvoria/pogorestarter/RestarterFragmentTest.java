/*
 * Tests the restarter screen's two buttons and its ad banner. installGame registers the game in
 * the shadow package manager with a MAIN/LAUNCHER activity, so launch intents for it resolve.
 * MainActivityTest and the service and status tests reuse it. The outcome is read from shadows:
 * the last killed package, the latest toast, and the queued started activities.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.cyvoria.pogorestarter.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestarterFragmentTest
{
	/** Installs the game with a launcher activity, as the store would. */
	static void installGame(Context context)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo game = new PackageInfo();
		game.packageName = PogoInfo.pogoPackage;
		shadowOf(pm).installPackage(game);
		// The launcher class name only needs to be inside the game's package, since the restart
		// test checks only the package.
		ComponentName launcher = new ComponentName(PogoInfo.pogoPackage, PogoInfo.pogoPackage + ".Launcher");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The intent filter can only be attached to an activity that is already registered, so the
		// activity is added first.
		shadowOf(pm).addActivityIfNotPresent(launcher);
		shadowOf(pm).addIntentFilterForActivity(launcher, filter);
	}

	@Test
	public void restartKillsTheGameAndLaunchesIt()
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		installGame(activity);

		activity.findViewById(R.id.button).performClick();

		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The restart kills the game through killBackgroundProcesses before launching it again.
		assertEquals(PogoInfo.pogoPackage, shadowOf(am).getBackgroundPackage());
		assertEquals(activity.getString(R.string.main_starting), ShadowToast.getTextOfLatestToast());
		assertEquals(PogoInfo.pogoPackage, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void clearDataOpensTheGamesAppDetails()
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		installGame(activity);

		activity.findViewById(R.id.btnClearManual).performClick();

		assertEquals(activity.getString(R.string.main_clearTap_N), ShadowToast.getTextOfLatestToast());
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:" + PogoInfo.pogoPackage), details.getData());
	}

	@Test
	public void bothButtonsOnlyToastWhenTheGameIsMissing()
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		int[] buttons = { R.id.button, R.id.btnClearManual };
		for (int button : buttons)
		{
			// The toast is reset each round so that the latest toast belongs to this button and
			// not the one before.
			ShadowToast.reset();
			activity.findViewById(button).performClick();
			assertEquals(activity.getString(R.string.main_not_installed), ShadowToast.getTextOfLatestToast());
			// getNextStartedActivity also removes the intent it returns. null means neither button
			// queued any activity.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void adBannerLoadsARequestUnlessRunning()
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		// "Ad" comes from the stub AdView's loadAd, so this shows that a request was loaded.
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

		// AppState.running is static and shared. The finally block puts it back to false so tests
		// that follow still see the banner.
		AppState.running = true;
		try
		{
			activity = MainActivityTest.startMain(1).get();
			// While running, the banner view is gone from the layout altogether, not just empty.
			assertNull(activity.findViewById(R.id.adView));
		}
		finally
		{
			AppState.running = false;
		}
	}
}
