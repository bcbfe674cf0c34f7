/*
 * Shows the options from R.xml.options and keeps a background service, an ongoing notification and
 * a usage-access-dependent switch in step with them. On creation it registers itself as the change
 * listener for activate_mej and greys out the pocket option below Lollipop. It also asks for usage
 * access if that is not granted, and posts the notification when the stored activate flag is set.
 * A change to activate_mej posts or cancels the notification and then restarts the service held in
 * AppState.serviceIntent. onResume rechecks the switch's enabled state, so returning from the
 * usage-access settings screen can enable it.
 */
package com.cyvoria.pogorestarter.fragments;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.cyvoria.pogorestarter.Activities.MainActivity;
import com.cyvoria.pogorestarter.AppState;
import com.cyvoria.pogorestarter.PogoInfo;
import com.cyvoria.pogorestarter.Prefs;
import com.cyvoria.pogorestarter.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Stops and then starts the service, so it runs anew after each change instead of being left
     * running as it was.
     */
    private void restartService() {
        getActivity().stopService(AppState.serviceIntent);
        getActivity().startService(AppState.serviceIntent);
    }

    /**
     * The positive button runs okListener; the negative button only dismisses the dialog.
     */
    private void showUsageDialog(Activity act, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.settings_perm_title)
                .setMessage(R.string.settings_perm_desc)
                .setPositiveButton(R.string.settings_perm_ok, okListener)
                .setNegativeButton(R.string.settings_cancel, null)
                .show();
        // show() does not block, so this runs as soon as the dialog appears, before the user
        // answers. onResume repeats the check once the user comes back.
        updateMejPreference();
    }

    private void disablePocketIfOld() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Preference pocketPref = findPreference("pref_pocket");
            // Below Lollipop the option is both disabled and forced off, so a value stored earlier
            // cannot stay on.
            pocketPref.setEnabled(false);
            ((TwoStatePreference)findPreference("pref_pocket")).setChecked(false);
        }
    }

    // The switch is only usable while usage access is granted
    private void updateMejPreference() {
        // The usage-stats app op exists only from Lollipop on, so on older versions the switch
        // keeps its declared state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (!hasUsageAccess()) {
                    Preference accessPref = findPreference("activate_mej");
                    // Unchecking as well as disabling clears a stored true to false while access
                    // is missing.
                    accessPref.setEnabled(false);
                    ((SwitchPreference)findPreference("activate_mej")).setChecked(false);
                } else {
                    findPreference("activate_mej").setEnabled(true);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The dialog appears only when access is missing. Its OK button opens the system
                // usage-access list and shows a toast ending in this app's name, so the user knows
                // which entry to enable.
                if (!hasUsageAccess()) {
                    showUsageDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            MainActivity.showToast(getString(R.string.setting_usage_toast) + getString(R.string.app_name), getActivity());
                            startActivity(intent);
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks AppOpsManager, with this app's uid and package name, whether the usage-stats op is
     * allowed. Any other mode, such as ignored or default, counts as no access.
     */
    private boolean hasUsageAccess() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), 0);
        AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    private void showNotification() {
        // Builds an ongoing notification at minimum priority whose tap reopens MainActivity.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Notification.Builder mBuilder = new Notification.Builder(getActivity());
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.notif_desc_run));
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_MIN);
        mBuilder.setSmallIcon(R.drawable.ic_menu_add);
        mBuilder.setLargeIcon(icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(getResources().getColor(R.color.colorPrimaryBlueDark));
        }

        Intent resultIntent = new Intent(getActivity(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates it in place.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notif = mBuilder.build();
        // The manager is kept in AppState so cancelNotification can reach it later.
        // PogoInfo.versionCode serves as the notification id, so posting again replaces the
        // earlier notification instead of adding a second one.
        AppState.notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        AppState.notificationManager.notify(PogoInfo.versionCode, notif);
    }

    private void cancelNotification() {
        // If nothing was posted during this process, the manager is still null and there is
        // nothing to cancel.
        if(AppState.notificationManager != null) {
            AppState.notificationManager.cancel(PogoInfo.versionCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);

        // Only this preference gets the fragment as its change listener, so onPreferenceChange
        // runs for it alone.
        Preference myPref = findPreference("activate_mej");
        myPref.setOnPreferenceChangeListener(this);

        disablePocketIfOld();
        requestUsageAccess();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // The stored activate flag is read with false as the default; when it is already on, the
        // notification is posted again.
        if (sharedPreferences.getBoolean(Prefs.keyActivate, false)) {
            showNotification();
        }

        // Runs last so the switch reflects the current access state after the steps above.
        updateMejPreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference.getKey().equals("activate_mej")) {
            // For this switch preference the new value arrives as a Boolean.
            if ((Boolean)o) {
                showNotification();
            } else {
                cancelNotification();
            }
        }
        restartService();
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks access on return, for example after the user granted it on the settings screen.
        updateMejPreference();
    }
}
