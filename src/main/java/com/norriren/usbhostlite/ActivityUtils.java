/*
 * Static helpers shared by the activities: a PendingIntent flag chosen by platform level, opening
 * a fixed project web link with a toast fallback, choosing the light theme unless the
 * configuration reports night mode, and turning off touchscreen focus blocking on the framework
 * action bar views. The only state is one prebuilt view intent, and each helper acts on the
 * context or activity passed in.
 */
package com.norriren.usbhostlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Toast;

class ActivityUtils {

    /**
     * Built once and reused for every launch, since the target never changes.
     */
    private static final Intent projectLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/apps/pg/usb.html"));

    static int getPendingIntentFlags(){
        // On Android 12 (S) and later, FLAG_MUTABLE lets the system fill result extras into the
        // broadcast; earlier levels get 0, which adds no flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return PendingIntent.FLAG_MUTABLE;
        } else {
            return 0;
        }
    }

    static void openProjectLink(Context context) {
        // resolveActivity returns null when no installed app can handle the view intent, so the
        // toast replaces a launch that would otherwise throw.
        if(projectLinkIntent.resolveActivity(context.getPackageManager()) == null){
            Toast.makeText(context, context.getString(R.string.linkError), Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(projectLinkIntent);
        }
    }

    /**
     * Must run before the activity inflates its content for the theme to apply. Returns true for
     * night mode, where the manifest theme is kept.
     */
    static boolean applyTheme(Activity activity){
        boolean nightModeTheme = isNightMode(activity.getResources().getConfiguration());
        if (!nightModeTheme){
            activity.setTheme(R.style.AppThemeLight);
        }
        return nightModeTheme;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static boolean isNightMode(Configuration configuration){
        boolean isNightMode = false;
        // Masking keeps only the night bits of uiMode; undefined or any other value counts as not
        // night.
        int mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (mode) {
            case Configuration.UI_MODE_NIGHT_YES:
                isNightMode = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                break;
        }
        return isNightMode;
    }

    static void disableTouchFocusBlock(Activity activity){
        // getIdentifier returns 0 for an absent name. Any cast or null failure is swallowed, so
        // this call never disrupts the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                int actionBarContainer = activity.getResources().getIdentifier("action_bar_container", "id", "android");
                int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");

                // Disable touchscreen focus block for the action bar container
                if (actionBarContainer != 0)
                    ((ViewGroup) activity.findViewById(actionBarContainer)).setTouchscreenBlocksFocus(false);

                // Disable touchscreen focus block for the action bar
                if (actionBarId != 0)
                    ((ViewGroup) activity.findViewById(actionBarId)).setTouchscreenBlocksFocus(false);
            } catch (Exception ignored) {
                // Fail silently
            }
        }
    }
}
