/*
 * Runs the restart screen: a themed button that stops the target package and relaunches it, a
 * second button that opens the system app-details page for that package, and an ad banner. All
 * wiring happens in onActivityCreated, after onCreateView has inflated the layout. Every action
 * goes through one ProcessHelper built from the hosting activity. AppState supplies the theme
 * number and a running flag, and that flag decides whether the banner loads an ad or is removed
 * from the layout.
 */
package com.cyvoria.pogorestarter.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cyvoria.pogorestarter.AppState;
import com.cyvoria.pogorestarter.Activities.MainActivity;
import com.cyvoria.pogorestarter.PogoInfo;
import com.cyvoria.pogorestarter.ProcessHelper;
import com.cyvoria.pogorestarter.R;

public class RestarterFragment extends Fragment {
    /**
     * Created in onActivityCreated, so it is null until then; both click handlers depend on it.
     */
    private ProcessHelper helper;

    /**
     * Runs after onCreateView, so getView() already returns the inflated fragment_restarter layout
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        helper = new ProcessHelper(getActivity());
        Button btn = getView().findViewById(R.id.button);
        if (btn != null) {
            // Theme 1 maps to blue, 2 to red and 3 to yellow; any other value, including 0, falls
            // back to green.
            btn.setBackgroundResource(AppState.currentTheme == 1 ? R.drawable.btn_blue : AppState.currentTheme == 2 ? R.drawable.btn_red : AppState.currentTheme == 3 ? R.drawable.btn_yellow : R.drawable.btn_green);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // There are three outcomes. If the package is not installed, a message is
                    // shown. If killBackground returns false, nothing is shown at all. Otherwise
                    // the process is checked again, and the app is launched only if that check
                    // finds it gone.
                    if (helper.isInstalled(PogoInfo.pogoPackage)) {
                        if (helper.killBackground(PogoInfo.pogoPackage)) {
                            // Checking after the kill means a launch never starts while a process
                            // that survived is still running.
                            if (helper.isProcessRunning(PogoInfo.pogoPackage)) {
                                MainActivity.showToast(getString(R.string.main_cant_terminate), getActivity());
                            } else {
                                MainActivity.showToast(getString(R.string.main_starting), getActivity());
                                helper.launchApp(PogoInfo.pogoPackage);
                            }
                        }
                    } else {
                        MainActivity.showToast(getString(R.string.main_not_installed), getActivity());
                    }
                }
            });
        }

        btn = getView().findViewById(R.id.btnClearManual);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (helper.isInstalled(PogoInfo.pogoPackage)) {
                    // Opens the system app details screen so the user can clear data manually
                    Intent intent = new Intent();
                    // The data URI has the form package:<name>, and the app-details settings
                    // action needs it to open that one package's page.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + PogoInfo.pogoPackage));
                    // From Android N (API 24) onward the user gets a different instruction text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        MainActivity.showToast(getString(R.string.main_clearTap_N), getActivity());
                    } else {
                        MainActivity.showToast(getString(R.string.main_clearTap), getActivity());
                    }
                    view.getContext().startActivity(intent);
                } else {
                    MainActivity.showToast(getString(R.string.main_not_installed), getActivity());
                }
            }
        });

        // When AppState.running is false, a fresh ad request is built and loaded. Otherwise the
        // banner view is detached from its parent so it no longer takes space.
        if (!AppState.running) {
            AdView mAdView = getView().findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            View mAdView = getView().findViewById(R.id.adView);
            if (mAdView != null) {
                // invalidate asks the parent to redraw without the removed banner.
                ViewGroup parent = (ViewGroup)mAdView.getParent();
                parent.removeView(mAdView);
                parent.invalidate();
            }
        }


    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restarter, container, false);
    }
}
