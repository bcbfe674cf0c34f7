/*
 * Tests the team picker. pick clicks one of its views, checks that the picker finishes and starts
 * MainActivity, then builds MainActivity from that same intent and idles. The stored theme is then
 * checked through primaryColor and the restart button's background resource.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvoria.pogorestarter.Activities.MainActivity;
import com.cyvoria.pogorestarter.Activities.TeamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamActivityTest
{
	/** Clicks a view of the team picker and opens the main screen that it starts. */
	private static MainActivity pick(int view)
	{
		TeamActivity team = Robolectric.buildActivity(TeamActivity.class).setup().get();
		team.findViewById(view).performClick();
		// The picker finishes itself, so going back from the main screen does not return to it.
		assertTrue(team.isFinishing());
		Intent next = shadowOf(team).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is built from the intent the picker started, not from a fresh one.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static int buttonBackground(MainActivity main)
	{
		return shadowOf(main.findViewById(R.id.button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void teamCardStoresItsThemeAndTheMainScreenWearsIt()
	{
		MainActivity main = pick(R.id.card_valor);

		Prefs prefs = new Prefs(main);
		assertTrue(prefs.getBoolean(Prefs.keySetup, false));
		// The valor card stores theme 2, which gives the red primary colour and btn_red.
		assertEquals(2, prefs.getInt(Prefs.keyTheme, 0));
		assertEquals(R.color.colorPrimaryRed, MainActivityTest.primaryColor(main));
		assertEquals(R.drawable.btn_red, buttonBackground(main));
	}

	@Test
	public void skipStoresThemeFourWhichKeepsTheManifestThemeAndGreen()
	{
		MainActivity main = pick(R.id.skip);

		// Skip stores 4, which applies no team colours, so the green primary and btn_green remain.
		assertEquals(4, new Prefs(main).getInt(Prefs.keyTheme, 0));
		assertEquals(R.color.colorPrimaryGreen, MainActivityTest.primaryColor(main));
		assertEquals(R.drawable.btn_green, buttonBackground(main));
	}
}
