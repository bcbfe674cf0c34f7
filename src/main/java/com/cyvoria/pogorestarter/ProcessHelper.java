/*
 * Wraps ActivityManager and PackageManager calls for a single package. It can kill the package's
 * background processes, launch it, check whether a process of that name runs, and check whether it
 * is installed. Failures in kill and launch show a long toast with the exception message instead
 * of being thrown.
 */
package com.cyvoria.pogorestarter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

public class ProcessHelper
{
	private Context context;
	private ActivityManager activityManager;
	private PackageManager packageManager;

	public ProcessHelper(Context pContext)
	{
		context = pContext;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = context.getPackageManager();
	}

	/**
	 * Returns true whenever the call threw nothing; that does not confirm any process was killed.
	 */
	public boolean killBackground(String packageName)
	{
		boolean result;
		try
		{
			activityManager.killBackgroundProcesses(packageName);
			result = true;
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	public void launchApp(String packageName)
	{
		try
		{
			// getLaunchIntentForPackage gives null for a package with no launcher activity, and
			// then nothing is started.
			Intent mIntent = packageManager.getLaunchIntentForPackage(packageName);
			if (mIntent != null)
				context.startActivity(mIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	public boolean isProcessRunning(String processName)
	{
		boolean result = false;
		// Checks only on Lollipop MR1 and below; on later versions it returns false without
		// querying.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for (int i = 0; i < procInfos.size(); i++)
			{
				if (procInfos.get(i).processName.equals(processName))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("RedundantIfStatement")
	public boolean isInstalled(String packageName)
	{
		boolean result = false;

		// Linear scan of all installed applications, matching the exact package name.
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : packages)
		{
			if (packageName.equals(info.packageName))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
