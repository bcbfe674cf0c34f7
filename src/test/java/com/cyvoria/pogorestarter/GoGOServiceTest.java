/*
 * Checks GoGOService's polling against a main-looper clock that only moves when idle is called.
 * bringToFront feeds usage stats whose newest lastTimeUsed marks the package in front.
 * startService stores the settings and lets MainActivity start the service, then builds the
 * service from the intent MainActivity actually sent. Assertions read the screen wake lock from
 * ShadowPowerManager, the proximity lock from a private field, and the last killed package from
 * ShadowActivityManager.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GoGOServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * now is fixed once per test, so every usage stat's window (now − 60 s to now + 600 s) covers
	 * the whole run.
	 */
	private final long now = System.currentTimeMillis();
	/**
	 * Each bringToFront adds 1000 before recording, so the first call is at now + 1000, the second
	 * at now + 2000, and so on. The latest call always has the strictly highest lastTimeUsed.
	 */
	private long lastUsed = now;

	/** The usage stats say that this package was used after all others. */
	private void bringToFront(String packageName)
	{
		lastUsed += 1000;
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(packageName).setFirstTimeStamp(now - 60000).setLastTimeStamp(now + 600000).setLastTimeUsed(lastUsed).build());
	}

	/** The service as MainActivity starts it, with the given settings stored. */
	private GoGOService startService(boolean activate)
	{
		// The settings are written before startMain so they are already stored when MainActivity
		// starts the service.
		Prefs prefs = new Prefs(app);
		prefs.putBoolean(Prefs.keyActivate, activate);
		prefs.putBoolean(Prefs.keyKillBg, true);
		prefs.putBoolean(Prefs.keyKeepOn, true);
		prefs.putBoolean(Prefs.keyPocket, true);
		MainActivityTest.startMain(1);
		Intent started = shadowOf(app).getNextStartedService();
		// Only onCreate runs here, not onStartCommand. The lock and kill behaviour these tests see
		// must therefore start from onCreate.
		return Robolectric.buildService(GoGOService.class, started).create().get();
	}

	private void idle(long millis)
	{
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void gameInFrontTakesTheLocksAndKillsOthersUntilItLeaves()
	{
		// The system-flagged package is installed alongside the game, so the service sees a system
		// app among the installed packages.
		RestarterFragmentTest.installGame(app);
		PackageInfo system = new PackageInfo();
		system.packageName = "org.system.settings";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = system.packageName;
		system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app.getPackageManager()).installPackage(system);
		bringToFront("org.other.app");

		GoGOService service = startService(true);
		// org.other.app is in front at creation, so no wake lock has been made yet.
		assertNull(ShadowPowerManager.getLatestWakeLock());

		bringToFront(PogoInfo.pogoPackage);
		idle(2500);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow keeps only the package named in the latest killBackgroundProcesses call.
		assertEquals(PogoInfo.pogoPackage, shadowOf(am).getBackgroundPackage());
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		// proximityLock is private, so it is read by reflection. It is a separate lock from the
		// screen lock.
		PowerManager.WakeLock proximity = ReflectionHelpers.getField(service, "proximityLock");
		assertFalse(proximity.isHeld());
		idle(1200);
		// The proximity lock follows the screen lock by more than 2500 ms. It is still free at
		// 2500 ms and held by 3700 ms.
		assertTrue(proximity.isHeld());

		bringToFront("org.other.app");
		idle(2500);
		// Going back to another app releases the screen lock within 2500 ms and the proximity lock
		// within the 1200 ms after that.
		assertFalse(screen.isHeld());
		idle(1200);
		assertFalse(proximity.isHeld());
	}

	@Test
	public void destroyedServicePollsNoMoreAndLetsGoOfTheLocks()
	{
		RestarterFragmentTest.installGame(app);
		bringToFront(PogoInfo.pogoPackage);
		GoGOService service = startService(true);
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());

		// MainActivity and the settings restart the service with stopService and startService.
		service.onDestroy();
		idle(5000);
		assertFalse(screen.isHeld());
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(service, "proximityLock")).isHeld());
	}

	@Test
	public void withActivateOffTheGameInFrontTakesNothing()
	{
		bringToFront(PogoInfo.pogoPackage);
		startService(false);
		idle(5000);

		// With activate off, even 5000 ms with the game in front produces no wake lock and no
		// kill.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		assertNull(shadowOf(am).getBackgroundPackage());
	}
}
