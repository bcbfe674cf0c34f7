/*
 * Hosts the navigation drawer and swaps the restarter, status and settings fragments into one
 * content frame. Other drawer items open the team picker, the about screen, a share chooser or the
 * store page. On create it first checks the stored setup flag and hands off to the team picker
 * until that flag is saved. Otherwise it themes itself from the preferences, builds the toolbar
 * and drawer, shows the restarter fragment and restarts the monitoring service. It fills
 * AppState.prefs and AppState.serviceIntent before restartService and onResume read them.
 */
package com.cyvoria.pogorestarter.Activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.cyvoria.pogorestarter.GoGOService;
import com.cyvoria.pogorestarter.R;
import com.cyvoria.pogorestarter.AppState;
import com.cyvoria.pogorestarter.Prefs;
import com.cyvoria.pogorestarter.fragments.RestarterFragment;
import com.cyvoria.pogorestarter.fragments.SettingsFragment;
import com.cyvoria.pogorestarter.fragments.StatusFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Static, so callers need no activity instance, only the context passed in; the toast stays up
	 * for the long duration.
	 */
	public static void showToast(String pText, Context pContext)
	{
		Toast.makeText(pContext, pText, Toast.LENGTH_LONG).show();
	}

	/**
	 * Relies on AppState.serviceIntent, which onCreate sets just before calling this. A running
	 * instance is stopped before the new start request is sent.
	 */
	private void restartService()
	{
		stopService(AppState.serviceIntent);
		startService(AppState.serviceIntent);
	}

	/**
	 * Uses the same value-to-style mapping as the other activities, but keeps the value it read in
	 * AppState.currentTheme. onResume compares that value with the preference to notice a change.
	 */
	private void applyTheme()
	{
		try
		{
			AppState.currentTheme = AppState.prefs.getInt(Prefs.keyTheme, 0);

			if (AppState.currentTheme <= 3 && AppState.currentTheme >= 0)
				setTheme((AppState.currentTheme == 1 ? R.style.MysticTheme : (AppState.currentTheme == 2 ? R.style.ValorTheme : (AppState.currentTheme == 3 ? R.style.InstinctTheme : R.style.AppTheme))));
		}
		catch (Exception ignored)
		{
			setTheme(R.style.GreenTheme);
		}
	}

	/**
	 * Builds a plain-text send intent whose store link is made from this package name, then lets
	 * the user pick a target; any failure is dropped silently.
	 */
	private void shareApp()
	{
		try
		{
			final Context context = getApplicationContext();

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Problems with Pokemon GO?");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "You have problems with Pokemon GO?\nMaybe this app can solve it! \n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName() + " \n");
			this.startActivity(Intent.createChooser(shareIntent, "Share Via"));
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Tries the market: scheme first. If no app handles it, ActivityNotFoundException falls back
	 * to the web store page for the same package id.
	 */
	private void rateApp()
	{
		final Context context = getApplicationContext();

		try
		{
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	/**
	 * The team item opens the picker and returns without closing the drawer. Share, rate and about
	 * return early and also leave it open. The three fragment items replace the content frame and
	 * take the clicked item's title for the toolbar.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		Fragment fragment = null;
		boolean hasFragment = false;

		if (id == R.id.nav_team)
		{
			Intent teamActivity = new Intent(this, TeamActivity.class);
			teamActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			teamActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(teamActivity);
		}
		else
		{
			if (id == R.id.nav_restarter)
			{
				hasFragment = true;
				fragment = new RestarterFragment();
			}
			else if (id == R.id.nav_serverstatus)
			{
				hasFragment = true;
				fragment = new StatusFragment();
			}
			else if (id == R.id.nav_settings)
			{
				hasFragment = true;
				fragment = new SettingsFragment();
			}
			else if (id == R.id.nav_share)
			{
				shareApp();
				return true;
			}
			else if (id == R.id.nav_rate)
			{
				rateApp();
				return true;
			}
			else if (id == R.id.nav_about)
			{
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			}

			if (hasFragment)
			{
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

				// Set action bar title
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(item.getTitle());
			}

			// Reached by the fragment items and by any unknown id; both close the drawer.
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawer.closeDrawer(Gravity.START);
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer; only when the drawer is already closed does it leave
		// the activity.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START))
			drawer.closeDrawer(Gravity.START);
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppState.prefs = new Prefs(this);
		// A missing setup flag reads as false, so a first launch always goes to the team picker.
		boolean setupComplete = AppState.prefs.getBoolean(Prefs.keySetup, false);

		if (!setupComplete)
		{
			// super.onCreate must be called even on this path, because the framework throws if an
			// activity's onCreate skips it.
			super.onCreate(savedInstanceState);

			Intent teamActivity = new Intent(this, TeamActivity.class);
			teamActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(teamActivity);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		// Permits every operation on the main thread, so strict mode flags no disk or network work
		// done there.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Runs after super.onCreate but before setContentView, so the layout is inflated with the
		// chosen style.
		applyTheme();
		setContentView(R.layout.activity_main);

		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Find our drawer view
		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(drawerToggle);

		// Setup toggle to display hamburger icon with nice animation
		drawerToggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Set initial fragment
		Fragment fragment = new RestarterFragment();
		// Shows the restarter fragment at start and marks its drawer item to match.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		navigationView.setCheckedItem(R.id.nav_restarter);

		// Start service right away
		AppState.serviceIntent = new Intent(this, GoGOService.class);
		restartService();
	}

	@Override
	protected void onResume()
	{
		// A theme value saved since applyTheme last ran differs from AppState.currentTheme. The
		// activity then reapplies the theme, resets to the restarter fragment and recreates
		// itself.
		if (AppState.currentTheme != AppState.prefs.getInt(Prefs.keyTheme, 0))
		{
			applyTheme();

			Fragment fragment = new RestarterFragment();
			getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

			recreate();
			setContentView(R.layout.activity_main);
		}

		super.onResume();
	}
}
