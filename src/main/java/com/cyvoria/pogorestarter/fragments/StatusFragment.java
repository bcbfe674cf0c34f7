/*
 * Shows a pull-to-refresh list of checks, in a fixed order, each ending as a row. The first check
 * is whether the target package is installed and the second is whether a network is active. The
 * third is whether a fixed HTTPS host answers, and only if it does is a second fixed endpoint
 * tried. Each load is a StatusLoadTask, started once in onActivityCreated and again on every
 * swipe. The task fills the shared items list on its worker thread and passes copies to the
 * adapter on the UI thread through refreshList. The fragment and the task share the adapter, items
 * and task fields, and onDestroyView cancels the latest task.
 */
package com.cyvoria.pogorestarter.fragments;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvoria.pogorestarter.PogoInfo;
import com.cyvoria.pogorestarter.ProcessHelper;
import com.cyvoria.pogorestarter.R;
import com.cyvoria.pogorestarter.StatusAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StatusFragment extends Fragment {
    /**
     * Stays null until onActivityCreated; refreshList and onPreExecute skip the list while it is
     * null.
     */
    private ListView listView = null;
    private ProcessHelper helper;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the most recently started load, which is the one onDestroyView cancels.
     */
    private AsyncTask<Void, Void, Void> task;
    StatusAdapter adapter;
    /**
     * currentItem is the row being built; items collects finished rows on the worker thread for
     * refreshList to copy.
     */
    StatusAdapter.StatusRow currentItem = null;
    List<StatusAdapter.StatusRow> items = null;

    public boolean checkInternet() {
        boolean result = false;
        try {
            // Being able to open this fixed HTTPS host is taken as internet access. A
            // MalformedURLException is only logged, leaving the result false.
            result = isReachable(new URL("https://www.google.com/"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    // A host counts as reachable when a connection can be opened to it
    boolean isReachable(URL url) {
        // connect() does the lookup and handshake but reads no response, so any server reply still
        // counts as reachable. Any IOException, including a timeout, gives false. This is blocking
        // I/O, and it is called only from the task's worker thread.
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) url.openConnection();
            urlc.connect();
            urlc.disconnect();
            return true;
        } catch (IOException e) {
            if (urlc != null) { urlc.disconnect(); }
        }
        return false;
    }

    public boolean canReachPogo() {
        boolean result = false;
        try {
            // Same connection-only test against a second fixed endpoint; a malformed URL leaves
            // the result false.
            result = isReachable(new URL("https://pgorelease.nianticlabs.com/plfe/rpc"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getNetworkTypeName() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Without an active network this returns the literal NO_CONNECTION instead of a type name
        // such as WIFI or MOBILE.
        return ni != null ? ni.getTypeName() : "NO_CONNECTION";
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return (ni != null && ni.isConnectedOrConnecting());
    }

    void refreshList() {
        // Rows are added on the worker thread; the adapter takes a copy of them on the UI thread.
        final List<StatusAdapter.StatusRow> rows = new ArrayList<>(items);
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (listView != null) {
                    // Clearing and then adding replaces the whole content, so each call shows the
                    // list as it stands: one row after the first check, two after the second.
                    adapter.clear();
                    adapter.addAll(rows);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        helper = new ProcessHelper(getActivity());
        listView = getView().findViewById(R.id.lista);
        // Created before the first task starts, since loadStatus clears and fills it.
        items = new ArrayList<>();
        refreshLayout = getView().findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Each swipe starts a fresh task and stores it in task.
            @Override
            public void onRefresh() { task = new StatusLoadTask().execute(); }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_green_light);
        // The first load starts on entry without waiting for a swipe.
        task = new StatusLoadTask().execute();
    }

    /**
     * cancel(false) lets a running doInBackground finish rather than interrupting its thread.
     * After cancelling, AsyncTask calls onCancelled instead of onPostExecute, so finishLoad is
     * skipped.
     */
    @Override
    public void onDestroyView() {
        // A load still running when the screen is left must not touch the detached fragment.
        task.cancel(false);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    /**
     * onPreExecute binds a fresh adapter to an empty list. doInBackground then adds rows
     * one at a time, with a refresh after each, so they appear progressively.
     */
    private class StatusLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void loadStatus(Void... values) {
            // Clears rows left by the previous run, since items is shared across tasks.
            items.clear();

            currentItem = new StatusAdapter.StatusRow();
            if (helper.isInstalled(PogoInfo.pogoPackage)) {
                currentItem.title = getString(R.string.status_app_on_title);
                currentItem.description = getString(R.string.status_app_on_desc);
                // Severity 0 marks a passing check and 2 a failing one; StatusAdapter decides how
                // each is drawn.
                currentItem.severity = 0;
            } else {
                currentItem.title = getString(R.string.status_app_off_title);
                currentItem.description = getString(R.string.status_app_off_desc);
                currentItem.severity = 2;
            }
            items.add(currentItem);
            // Published at once, so this row appears before the slower network checks finish.
            refreshList();

            currentItem = new StatusAdapter.StatusRow();
            if (isConnected()) {
                currentItem.title = getString(R.string.status_conn_on_title);
                currentItem.description = getString(R.string.status_conn_on_desc) + " " + getNetworkTypeName();
                currentItem.severity = 0;
            } else {
                currentItem.title = getString(R.string.status_conn_off_title);
                currentItem.description = getString(R.string.status_conn_off_desc);
                currentItem.severity = 2;
            }
            items.add(currentItem);
            refreshList();

            currentItem = new StatusAdapter.StatusRow();
            // The fourth check runs only when the third one passed. Otherwise the list ends after
            // three rows, the last one marked as failing.
            if (checkInternet()) {
                currentItem.title = getString(R.string.status_internet_on_title);
                currentItem.description = getString(R.string.status_internet_on_desc);
                currentItem.severity = 0;
                items.add(currentItem);
                refreshList();

                currentItem = new StatusAdapter.StatusRow();
                if (canReachPogo()) {
                    currentItem.title = getString(R.string.status_pogo_on_title);
                    currentItem.description = getString(R.string.status_pogo_on_desc);
                    currentItem.severity = 0;
                } else {
                    currentItem.title = getString(R.string.status_pogo_off_title);
                    currentItem.description = getString(R.string.status_pogo_off_desc);
                    currentItem.severity = 2;
                }
                // This row gets no refreshList of its own; finishLoad refreshes after
                // doInBackground returns and shows it then.
                items.add(currentItem);
            } else {
                currentItem.title = getString(R.string.status_internet_off_title);
                currentItem.description = getString(R.string.status_internet_off_desc);
                currentItem.severity = 2;
                items.add(currentItem);
                refreshList();
            }


            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute: a final refresh, then the spinner started
         * in onPreExecute is stopped.
         */
        protected void finishLoad(Void result) {
            refreshList();
            refreshLayout.setRefreshing(false);
            super.onPostExecute(result);
        }

        protected void publishStatus(Void... status) {
            super.onProgressUpdate(status);
        }

        @Override
        protected Void doInBackground(Void... status) {
            // Hands off to loadStatus on the worker thread; the array is empty because execute()
            // is called with no arguments.
            return loadStatus(status);
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner also shows on the first
            // load and not only on swipes.
            refreshLayout.setRefreshing(true);
            // Each run creates a new adapter over its own list, which refreshList fills.
            adapter = new StatusAdapter(getActivity(), R.layout.status_row, new ArrayList<StatusAdapter.StatusRow>());
            if (listView != null) { listView.setAdapter(adapter); }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... status) {
            publishStatus(status);
        }
    }
}
