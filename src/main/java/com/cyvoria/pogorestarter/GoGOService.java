/*
 * Runs in the background and polls every 2500 ms whether the package named by PogoInfo.pogoPackage
 * is in the foreground. When that package comes to the front, startGuard can kill other apps'
 * background processes and take a screen wake lock and a proximity lock, each only if its
 * preference is on. When it leaves, stopGuard lets both locks go. guardRunning records which state
 * the poll last acted on, so each change triggers once. The preference store comes from AppState
 * and is created here if no activity has set it.
 */
package com.cyvoria.pogorestarter;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class GoGOService extends Service
{
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock proximityLock;
	private boolean guardRunning = false;
	/** Runs the poll, so that onDestroy can stop it. */
	private final Handler pollHandler = new Handler();

	/**
	 * Creates the full wake lock once, then holds it only while the game is in front and the
	 * keep-on preference is set. The isHeld checks keep acquire and release from repeating on
	 * every call.
	 */
	private void updateWakeLock(boolean pInGame)
	{
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CyvoRia");
		}

		if (AppState.prefs.getBoolean(Prefs.keyKeepOn, false) && pInGame)
		{
			if (!wakeLock.isHeld())
				wakeLock.acquire();
		}
		else if (wakeLock.isHeld())
			wakeLock.release();
	}

	private void updateProximityLock(boolean pInGame)
	{
		// The proximity lock is used only on Lollipop or later; on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (proximityLock == null)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "HXproximity");
			}

			if (AppState.prefs.getBoolean(Prefs.keyPocket, false) && pInGame)
			{
				// The acquire is tried at 1200 ms and again at 2500 ms. If the first attempt took,
				// the isHeld check makes the second do nothing.
				try
				{
					// The handler binds to the calling thread's looper. Every caller here starts
					// from onCreate or onDestroy, or from a runnable posted by onCreate.
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								if (!proximityLock.isHeld())
									proximityLock.acquire();
							}
							catch (Throwable th)
							{ }
						}
					}, 1200);

					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								if (!proximityLock.isHeld())
									proximityLock.acquire();
							}
							catch (Throwable th)
							{ }
						}
					}, 2500);
				}
				catch (Throwable th)
				{ }
			}
			else if (proximityLock != null)
			{
				// Release mirrors acquire, with the same two delays. Each attempt releases only if
				// the lock is held, so a second release is skipped.
				try
				{
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								if (proximityLock.isHeld())
									proximityLock.release();
							}
							catch (Throwable th)
							{ }
						}
					}, 1200);

					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								if (proximityLock.isHeld())
									proximityLock.release();
							}
							catch (Throwable th)
							{ }
						}
					}, 2500);
				}
				catch (Throwable th)
				{ }
			}
		}
	}

	/**
	 * Kills the background processes of every non-system package except those whose name contains
	 * "com.cyvoria", so this app's own processes are skipped.
	 */
	private void killBackgroundApps()
	{
		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ApplicationInfo packageInfo : packages)
		{
			// Skipping FLAG_SYSTEM leaves only user-installed packages.
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;

			if (!packageInfo.packageName.contains("com.cyvoria"))
				am.killBackgroundProcesses(packageInfo.packageName);
		}
	}

	/**
	 * Reschedules itself every 2500 ms until onDestroy removes it.
	 */
	private void pollForeground()
	{
		// Game in front with guardRunning false starts the guard; game gone with guardRunning true
		// stops it; the other two cases do nothing. The else branch queries foreground state a
		// second time.
		if (isPogoForeground() && !guardRunning)
		{
			// Set before startGuard. If the activate preference is off, startGuard does nothing
			// but the flag stays true, so the guard is not retried until the game leaves the
			// front.
			guardRunning = true;
			startGuard();
		}
		else if (!isPogoForeground() && guardRunning)
		{
			guardRunning = false;
			stopGuard();
		}

		// pollHandler was created while the service was constructed on the main thread, so each
		// repeat runs there too.
		pollHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				pollForeground();
			}
		}, 2500);
	}

	public void startGuard()
	{
		// Fills AppState.prefs if no activity has set it yet, since the checks below read from it.
		if (AppState.prefs == null)
			AppState.prefs = new Prefs(this);

		if (AppState.prefs.getBoolean(Prefs.keyActivate, false))
		{
			if (AppState.prefs.getBoolean(Prefs.keyKillBg, false))
				killBackgroundApps();

			updateProximityLock(true);
			updateWakeLock(true);
			guardRunning = true;
		}
	}

	public void stopGuard()
	{
		updateProximityLock(false);
		updateWakeLock(false);
		guardRunning = false;
	}

	public boolean isPogoForeground()
	{
		// From Lollipop MR1 on, reads usage stats for the last five minutes and treats the package
		// with the latest last-used time as the foreground one. Without usage access the list is
		// empty, and the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
			Calendar calendar = Calendar.getInstance();
			long endTime = calendar.getTimeInMillis();
			calendar.add(Calendar.MINUTE, -5);
			long startTime = calendar.getTimeInMillis();

			List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
			if (appList != null && appList.size() > 0)
			{
				// Keyed by last-used time, so lastKey gives the most recent package. Of two
				// packages with equal times, only the one put last survives.
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : appList)
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);

				if (!mySortedMap.isEmpty())
					return mySortedMap.get(mySortedMap.lastKey()).getPackageName().equals(PogoInfo.pogoPackage);
			}

			return false;
		}
		else
		{
			// Older versions ask for the single top running task and compare its top activity's
			// package.
			ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

			return tasks.get(0).topActivity.getPackageName().equals(PogoInfo.pogoPackage);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Starts the polling loop, which keeps rescheduling itself until onDestroy removes its
		// callbacks.
		pollForeground();
	}

	@Override
	public void onDestroy()
	{
		// A stopped instance polls no more, and lets go of the locks that it holds.
		pollHandler.removeCallbacksAndMessages(null);
		stopGuard();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}
}
