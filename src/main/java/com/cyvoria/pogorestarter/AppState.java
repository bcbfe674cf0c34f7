/*
 * Process-wide static state shared by the activities and the service: preferences, service intent,
 * running flag and current theme.
 */
package com.cyvoria.pogorestarter;

import android.app.NotificationManager;
import android.content.Intent;

public class AppState
{
	public static NotificationManager notificationManager;
	public static Intent serviceIntent;
	public static boolean running = false;
	public static int currentTheme = PogoInfo.defaultTheme;
	public static Prefs prefs;
}
