/*
 * Lets the user pick one of three team cards or skip, then saves the setup flag and a theme number
 * and opens the main screen. The first card stores 1, the second 2 and the third 3, while skip
 * stores the default theme. MainActivity reads both keys to decide whether to show this screen and
 * which style to apply.
 */
package com.cyvoria.pogorestarter.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyvoria.pogorestarter.R;
import com.cyvoria.pogorestarter.PogoInfo;
import com.cyvoria.pogorestarter.Prefs;

public class TeamActivity extends AppCompatActivity
{
	private Prefs prefStore;

	/**
	 * Same value-to-style mapping as the other activities; values outside 0 to 3 leave the
	 * manifest theme.
	 */
	private void applyTheme()
	{
		try
		{
			final int currentTheme = prefStore.getInt(Prefs.keyTheme, 0);

			if (currentTheme <= 3 && currentTheme >= 0)
			{
				setTheme((currentTheme == 1 ? R.style.MysticTheme : (currentTheme == 2 ? R.style.ValorTheme : (currentTheme == 3 ? R.style.InstinctTheme : R.style.AppTheme))));
			}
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

		applyTheme();

		setContentView(R.layout.activity_team);

		// Array order matters: index 0, 1 and 2 becomes theme 1, 2 and 3 in the click handler.
		View[] teamClickViews = { findViewById(R.id.card_mystic), findViewById(R.id.card_valor), findViewById(R.id.card_instinct) };
		final Prefs prefs = new Prefs(this);

		for (int i = 0; i < teamClickViews.length; i++)
		{
			// Copied to a final local, so each anonymous listener keeps its own iteration's index.
			final int position = i;

			teamClickViews[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int currentTheme = 0;

					switch (position)
					{
						case 0:
							currentTheme = 1;
							break;

						case 1:
							currentTheme = 2;
							break;

						case 2:
							currentTheme = 3;
							break;
					}

					// Setup is marked done before MainActivity starts, since its onCreate would
					// otherwise send the user straight back here; apply updates the in-memory
					// value at once.
					prefs.putBoolean(Prefs.keySetup, true);
					prefs.putInt(Prefs.keyTheme, currentTheme);

					startActivity(new Intent(TeamActivity.this, MainActivity.class));
					finish();
				}
			});
		}

		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				prefs.putBoolean(Prefs.keySetup, true);
				// defaultTheme (4) is outside 0 to 3, so every applyTheme leaves the manifest theme.
				prefs.putInt(Prefs.keyTheme, PogoInfo.defaultTheme);

				Intent intent = new Intent(TeamActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);
				finish();
			}
		});
	}
}
