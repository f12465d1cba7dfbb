package com.norriren.usbhostlite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shows how to use the app once, on the first start after install. MainActivity keeps the dialog
 * across a restart by itself, so later starts show nothing.
 */
class StartupChecker {

    private final MainActivity activity;

    StartupChecker(MainActivity activity) {
        this.activity = activity;
    }

    void check() {
        SharedPreferences preferences = activity.getSharedPreferences("startup", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("noticeShown", false)) {
            activity.showMessageDialog(activity.getString(R.string.startupNotice));
            // Remembered at once, so a restart while the notice is open does not queue a second
            // one.
            preferences.edit().putBoolean("noticeShown", true).apply();
        }
    }
}
