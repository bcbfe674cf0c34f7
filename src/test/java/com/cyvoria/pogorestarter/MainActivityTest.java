/*
 * Drives MainActivity and its navigation drawer through Robolectric. startMain stores a finished
 * setup and a theme so the team picker is skipped, then idles the main looper so posted work runs,
 * including the service start and the first fragment. select fires a drawer entry as a tap would
 * and flushes the resulting fragment transaction. The other screen tests reuse startMain, select
 * and primaryColor, so changes here affect them too.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvoria.pogorestarter.Activities.AboutActivity;
import com.cyvoria.pogorestarter.Activities.MainActivity;
import com.cyvoria.pogorestarter.Activities.TeamActivity;
import com.cyvoria.pogorestarter.fragments.RestarterFragment;
import com.cyvoria.pogorestarter.fragments.SettingsFragment;
import com.cyvoria.pogorestarter.fragments.StatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** The main screen as it opens once a team was picked. */
	static ActivityController<MainActivity> startMain(int theme)
	{
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		// Without keySetup the activity starts TeamActivity and finishes, as
		// firstRunOpensTeamPickerAndFinishes shows.
		prefs.putBoolean(Prefs.keySetup, true);
		prefs.putInt(Prefs.keyTheme, theme);
		// setup() runs create, start, postCreate, resume and visible in that order.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void select(MainActivity activity, int entry)
	{
		NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
		// performIdentifierAction calls the menu's callback, so the NavigationView listener runs
		// just as it would on a tap. Flags 0 means no special handling.
		nav.getMenu().performIdentifierAction(entry, 0);
		// The replace goes through the framework FragmentManager, not the support one. Executing
		// it right away lets findFragmentById see the new fragment.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunOpensTeamPickerAndFinishes()
	{
		// Only create runs, and no prefs are written. Robolectric gives each test fresh prefs, so
		// this counts as a first run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TeamActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainScreenShowsRestarterStartsServiceAndBackClosesDrawerFirst()
	{
		MainActivity activity = startMain(1).get();

		assertNotNull(activity.getSupportActionBar());
		// A navigation icon on the toolbar shows that the drawer toggle is wired to it.
		assertNotNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof RestarterFragment);
		NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
		assertTrue(nav.getMenu().findItem(R.id.nav_restarter).isChecked());
		// The started-services queue is read in order, so the first service MainActivity started
		// is GoGOService.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GoGOService.class.getName(), service.getComponent().getClassName());

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Passing false turns off the animation, so the drawer's open state changes at once.
		drawer.openDrawer(Gravity.START, false);
		activity.onBackPressed();
		// With the drawer open, back only closes it. A second back with the drawer closed finishes
		// the activity.
		assertFalse(activity.isFinishing());
		drawer.closeDrawer(Gravity.START, false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerEntriesReplaceContentAndSetTitle()
	{
		MainActivity activity = startMain(1).get();
		// These are parallel arrays. Restarter comes last to show that going back to the start
		// screen also replaces the content. Each title must equal that entry's menu title.
		int[] entries = { R.id.nav_serverstatus, R.id.nav_settings, R.id.nav_restarter };
		Class<?>[] screens = { StatusFragment.class, SettingsFragment.class, RestarterFragment.class };
		for (int i = 0; i < entries.length; i++)
		{
			select(activity, entries[i]);
			assertTrue(screens[i].isInstance(activity.getFragmentManager().findFragmentById(R.id.content_frame)));
			NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
			assertEquals(nav.getMenu().findItem(entries[i]).getTitle(), activity.getSupportActionBar().getTitle());
		}
	}

	@Test
	public void drawerEntriesOpenTeamAboutAndShare()
	{
		MainActivity activity = startMain(1).get();
		select(activity, R.id.nav_team);
		assertEquals(TeamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		select(activity, R.id.nav_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is wrapped inside the chooser under EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.cyvoria.pogorestarter"));

		select(activity, R.id.nav_about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// AboutActivity is built from the intent MainActivity sent, not from a new one.
		ActivityController<AboutActivity> aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup();
		TextView version = (TextView) aboutScreen.get().findViewById(R.id.appVersion);
		// The expected text is fixed, so this fails whenever the version shown changes.
		assertEquals("Game Restarter v0.76", version.getText().toString());
		// The home (up) item finishes the about screen.
		shadowOf(aboutScreen.get()).clickMenuItem(android.R.id.home);
		assertTrue(aboutScreen.get().isFinishing());
	}

	@Test
	public void rateOpensMarketOrElseTheStorePage()
	{
		MainActivity activity = startMain(1).get();
		select(activity, R.id.nav_rate);
		// By default Robolectric records any started intent, even one nothing resolves, so the
		// market URI goes through here.
		assertEquals(Uri.parse("market://details?id=com.cyvoria.pogorestarter"), shadowOf(activity).getNextStartedActivity().getData());

		// Nothing handles market:// now; only a browser handles the store page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cyvoria.pogorestarter"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// The resolve info is registered for this exact http store intent only, so the fallback
		// URI must match it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		select(activity, R.id.nav_rate);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void changedThemeIsAppliedOnResumeAndRecreates()
	{
		ActivityController<MainActivity> controller = startMain(1);
		MainActivity before = controller.get();
		new Prefs(before).putInt(Prefs.keyTheme, 3);
		// pause then resume is enough: onResume sees that the theme changed and recreates the
		// activity. controller.get() then returns the new instance, which wears theme 3 (yellow).
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(before, controller.get());
		assertEquals(R.color.colorPrimaryYellow, primaryColor(controller.get()));
	}

	/** The colour resource that the applied theme gives colorPrimary. */
	static int primaryColor(Activity activity)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is false, so the reference is not followed and value.data holds the colour
		// resource id, not the ARGB value.
		activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, false);
		return value.data;
	}
}
