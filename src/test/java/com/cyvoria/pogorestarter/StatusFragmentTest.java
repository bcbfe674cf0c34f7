/*
 * Tests the server status screen, whose checks run in an AsyncTask. awaitLoad alternates real
 * sleeps with main-looper idles so a worker thread can finish and its result can reach the UI.
 * Overriding the AsyncTask executor with loads::add parks each load, so a test can run it later on
 * its own thread or inline. Rows are checked through the adapter's getView.
 */
package com.cyvoria.pogorestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.pogorestarter.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest
{
	/** Status loads wait here until the test runs them. */
	private final List<Runnable> loads = new ArrayList<>();

	/** Lets the status task run on its worker thread until it has stopped the spinner. */
	private static void awaitLoad(SwipeRefreshLayout swipe) throws InterruptedException
	{
		// i == 0 forces at least one pass even when the spinner has not started yet. 500 passes of
		// 10 ms cap the wait at about 5 s, and the assert then fails if loading is still going on.
		for (int i = 0; i < 500 && (i == 0 || swipe.isRefreshing()); i++)
		{
			Thread.sleep(10);
			// The idle delivers the results that the worker posted back to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(swipe.isRefreshing());
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void statusListsChecksInOrderAndPullReloadsIt() throws InterruptedException
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		MainActivityTest.select(activity, R.id.nav_serverstatus);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
		awaitLoad(swipe);

		// No host name resolves here, so the internet counts as unreachable: three rows.
		ListView list = (ListView) activity.findViewById(R.id.lista);
		// The rows come in order: app, connection, internet.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(activity.getString(R.string.status_app_off_title), text(row, R.id.titulo));
		row = list.getAdapter().getView(1, null, list);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertEquals(activity.getString(R.string.status_conn_on_title), text(row, R.id.titulo));
		// The description is status_conn_on_desc, a space, then the type name of Robolectric's
		// default active network.
		assertEquals(activity.getString(R.string.status_conn_on_desc) + " " + cm.getActiveNetworkInfo().getTypeName(), text(row, R.id.descripcion));
		row = list.getAdapter().getView(2, null, list);
		assertEquals(activity.getString(R.string.status_internet_off_title), text(row, R.id.titulo));

		// The game is installed before the reload, so the app row flips to its on title.
		RestarterFragmentTest.installGame(activity);
		// The layout hands a finished pull to its listener.
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		awaitLoad(swipe);

		assertEquals(3, list.getAdapter().getCount());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(activity.getString(R.string.status_app_on_title), text(row, R.id.titulo));
	}

	@Test
	public void rowsReachTheListOnlyOnTheUiThread() throws InterruptedException
	{
		// AsyncTask work is stored in loads instead of running.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		MainActivity activity = MainActivityTest.startMain(1).get();
		MainActivityTest.select(activity, R.id.nav_serverstatus);
		ListView list = (ListView) activity.findViewById(R.id.lista);
		// The parked load runs on a separate thread, just as a real worker thread would.
		Thread worker = new Thread(loads.remove(0));
		worker.start();
		worker.join();

		// ListView throws at its next layout when its adapter's count changed behind its back.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Only after the idle do the three rows reach the list.
		assertEquals(3, list.getCount());
	}

	@Test
	public void leavingTheScreenDuringALoadStopsTheLoad()
	{
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		MainActivity activity = MainActivityTest.startMain(1).get();
		MainActivityTest.select(activity, R.id.nav_serverstatus);
		// Going back to the restarter detaches the status screen before its load ever runs.
		MainActivityTest.select(activity, R.id.nav_restarter);

		// The load would read strings of a fragment that is no longer attached.
		loads.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowIconFollowsSeverity()
	{
		MainActivity activity = MainActivityTest.startMain(1).get();
		List<StatusAdapter.StatusRow> rows = new ArrayList<>();
		// Severity is the index into this array: 0 → ok, 1 → warning, 2 → cancel.
		int[] icons = { R.drawable.ic_status_ok, R.drawable.ic_status_warning, R.drawable.ic_status_cancel };
		for (int severity = 0; severity < icons.length; severity++)
		{
			StatusAdapter.StatusRow row = new StatusAdapter.StatusRow();
			row.severity = severity;
			rows.add(row);
		}
		StatusAdapter adapter = new StatusAdapter(activity, R.layout.status_row, rows);
		for (int i = 0; i < icons.length; i++)
		{
			ImageView icon = (ImageView) adapter.getView(i, null, null).findViewById(R.id.icono);
			// getCreatedFromResId gives the id of the resource the drawable was loaded from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
