/*
 * Runs the app under Robolectric with native rendering, the way a launcher tap would. start
 * resolves the launch intent and hands it to launch, which drives one activity's lifecycle. The
 * loop then keeps following each intent that a finishing activity started, so the screen left at
 * the end is the first one that stays. printTexts walks that screen's decor view tree depth first,
 * and the same decor view is drawn into a bitmap for the PNG.
 */
package com.cyvoria.pogorestarter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the manifest's launcher activity as Android does on a
 * fresh install, follows each activity that a finishing one starts, then prints the texts on the
 * screen and writes target/screen.png. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage picks the manifest activity that has MAIN and LAUNCHER in its
		// intent filter, the same one a home screen tap opens.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(intent);
		// The loop follows the same path as MainActivityTest's first-run case. On a fresh install
		// MainActivity starts TeamActivity and finishes in onCreate, so the loop launches
		// TeamActivity, which stays, and the team picker is the screen printed. The loop also
		// stops when a finishing activity started nothing, and then that finishing activity is the
		// one reported.
		while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null)
			activity = launch(intent);

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw fill in real pixels. Without it the PNG would come
		// out blank.
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	/** Android stops at onCreate when an activity finishes there; it goes on to the screen otherwise. */
	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		// The component's class is loaded in this JVM. asSubclass throws ClassCastException when
		// the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		return controller.get();
	}

	private static void printTexts(View view)
	{
		// Both INVISIBLE and GONE views stop the walk, so no text under a hidden container is
		// printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped. Subclasses of TextView, such as buttons, print their labels as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
