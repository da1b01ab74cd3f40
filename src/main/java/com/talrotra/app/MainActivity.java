/*
 * Hosts the Cordova web app and, each time the activity is created, checks whether the installed
 * version code differs from the one stored in private preferences. On a mismatch it sends an
 * update broadcast to every placed instance of 24 widget provider classes, then stores the new
 * code. A start-in-background extra moves the task back before this check, and the start page
 * loads last.
 */
package com.talrotra.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        verificarActualizacionYActualizarWidgets();

        loadUrl(launchUrl);
    }

    // Refreshes all widgets once whenever the installed version code changes
    private void verificarActualizacionYActualizarWidgets() {
        Log.d("MainActivity", "verificarActualizacionYActualizarWidgets");
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Defaults to -1 when nothing is stored yet, so the first launch counts as a change and
        // refreshes the widgets.
        int savedVersionCode = prefs.getInt("version_code", -1);

        int currentVersionCode;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On lookup failure it returns without refreshing or saving, so the check runs again
            // on the next launch.
            return;
        }

        Log.d("MainActivity", "currentVersionCode: " + currentVersionCode);
        Log.d("MainActivity", "savedVersionCode: " + savedVersionCode);

        if (currentVersionCode != savedVersionCode) {
            actualizarTodosLosWidgets();
            // Stored only after the broadcasts go out; for example, stored 5 and installed 6 sends
            // the updates and saves 6, so the next launch skips them.
            prefs.edit().putInt("version_code", currentVersionCode).apply();
        }
    }

    /**
     * For each provider class, asks the widget manager which of its widgets are placed and sends
     * those ids in one ACTION_APPWIDGET_UPDATE broadcast.
     */
    private void actualizarTodosLosWidgets() {
        Log.d("MainActivity", "actualizarTodosLosWidgets");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        Class<?>[] widgetProviders = new Class<?>[] {
                Wid1Provider.class,
                Wid2Provider.class,
                Wid3Provider.class,
                Wid4Provider.class,
                Wid5Provider.class,
                Wid6Provider.class,
                Wid7Provider.class,
                Wid8Provider.class,
                Wid9Provider.class,
                Wid10Provider.class,
                Wid11Provider.class,
                Wid12Provider.class,
                Wid13Provider.class,
                Wid14Provider.class,
                Wid15Provider.class,
                Wid16Provider.class,
                Wid17Provider.class,
                Wid18Provider.class,
                Wid19Provider.class,
                Wid20Provider.class,
                Wid21Provider.class,
                Wid22Provider.class,
                Wid23Provider.class,
                Wid24Provider.class
        };

        for (Class<?> provider : widgetProviders) {
            ComponentName thisWidget = new ComponentName(this, provider);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // A provider with no placed widgets gets no broadcast.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Setting the component makes the broadcast explicit, so only this provider
                // receives it.
                intent.setComponent(thisWidget);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);
            }
        }
    }

}
