/*
 * Wraps the default SharedPreferences with typed getters and setters and holds the key names that
 * the activities and the service share. Writes use apply, so reads see the new value at once while
 * the disk write happens later.
 */
package com.cyvoria.pogorestarter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs
{
	public static String keySetup = "setup";
	public static String keyTheme = "theme";
	public static String keyKeepOn = "pref_keepon";
	public static String keyKillBg = "pref_killbg";
	public static String keyPocket = "pref_pocket";
	public static String keyActivate = "activate_mej";

	private SharedPreferences prefs;

	public Prefs(Context pContext)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
	}

	public int getInt(String pKey, int pDefault)
	{
		return prefs.getInt(pKey, pDefault);
	}

	public boolean getBoolean(String pKey, boolean pDefault)
	{
		return prefs.getBoolean(pKey, pDefault);
	}

	public void putInt(String pKey, int pValue)
	{
		prefs.edit().putInt(pKey, pValue).apply();
	}

	public void putBoolean(String pKey, boolean pValue)
	{
		prefs.edit().putBoolean(pKey, pValue).apply();
	}
}
