/*
 * Capacitor plugin that lets the web layer start and stop call keep-alive. start keeps the screen
 * on and launches CallKeepAliveService, and stop clears that flag and stops the service. Both
 * switch to the UI thread before changing the window and resolve the call only after that work.
 */
package com.dortatec.httpdns;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import unnamed.ForegroundServiceHelper;

@CapacitorPlugin(name = "CallKeepAwake")
public class CallKeepAwakePlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            // start needs an activity for the window flag and to launch the service, so without
            // one the call is rejected.
            call.reject("Activity is not available");
            return;
        }

        // Window flags must be changed on the UI thread, so the work runs there and resolves the
        // call afterward.
        activity.runOnUiThread(() -> startOnActivity(activity, call));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            // With no activity, stop resolves without doing anything, so a missing activity is not
            // reported as an error.
            call.resolve();
            return;
        }

        activity.runOnUiThread(() -> stopOnActivity(activity, call));
    }

    private static void startOnActivity(Activity activity, PluginCall call) {
        Window window = activity.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Intent intent = new Intent(activity, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.ACTION_START);
        // From API 26 a service started from the background must be a foreground service;
        // CallKeepAliveService then calls startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServiceHelper.startForegroundService(activity, intent);
        } else {
            activity.startService(intent);
        }
        call.resolve();
    }

    private static void stopOnActivity(Activity activity, PluginCall call) {
        Window window = activity.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Intent intent = new Intent(activity, CallKeepAliveService.class);
        intent.setAction(CallKeepAliveService.ACTION_STOP);
        // stopService ends the service whatever the intent's action is, and the service's
        // onDestroy releases the wake lock.
        activity.stopService(intent);
        call.resolve();
    }
}
