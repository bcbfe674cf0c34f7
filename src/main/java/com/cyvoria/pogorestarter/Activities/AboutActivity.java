/*
 * Shows the about screen, themed from the stored theme number, with an Up button that closes it
 * and a label built from the app name and a fixed version string.
 */
package com.cyvoria.pogorestarter.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyvoria.pogorestarter.R;
import com.cyvoria.pogorestarter.PogoInfo;
import com.cyvoria.pogorestarter.Prefs;

public class AboutActivity extends AppCompatActivity
{
	private static int currentTheme = PogoInfo.defaultTheme;
	private Prefs prefStore;

	/**
	 * Maps stored theme 1, 2 and 3 to the Mystic, Valor and Instinct styles and 0 to AppTheme. Any
	 * other value, such as 4, sets no theme, so the manifest theme stays. If reading fails,
	 * GreenTheme is used.
	 */
	private void applyTheme()
	{
		try
		{
			currentTheme = prefStore.getInt(Prefs.keyTheme, 0);

			if (currentTheme <= 3 && currentTheme >= 0)
				setTheme((currentTheme == 1 ? R.style.MysticTheme : (currentTheme == 2 ? R.style.ValorTheme : (currentTheme == 3 ? R.style.InstinctTheme : R.style.AppTheme))));
		}
		catch (Exception ignored)
		{
			setTheme(R.style.GreenTheme);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefStore = new Prefs(this);

		// Must run before setContentView, because a theme set afterwards does not restyle views
		// that are already inflated.
		applyTheme();

		setContentView(R.layout.activity_about);

		// Enable the Up button
		if (getSupportActionBar() != null)
		{
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.about_title_activity);
		}

		TextView appVersion = findViewById(R.id.appVersion);

		// Yields the app name followed by " v0.76".
		if (appVersion != null)
			appVersion.setText(String.format("%s v%s", getString(R.string.app_name), "0.76"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up finishes this activity, so the screen below it on the back stack shows again.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
