/*
 * The start: the stand-in for a phone's launcher, for runs under Robolectric, the app's host here.
 * It is no test and asserts nothing. It plugs in the stand-in devices, starts the activity that the
 * manifest names for the launcher, lets the device list poll, and prints what the screen shows.
 * Run it with: mvn test -Dtest=StartApp
 */
package com.norriren.usbhostlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInUsbDevices.attach(StandInUsbDevices.loopbackBoard(), StandInUsbDevices.secondBoard());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("== " + activity.getTitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getMessage());
        }
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(com.norriren.usbhostlite.R.id.txtListItem)).getText()
                    + " | " + ((TextView) row.findViewById(com.norriren.usbhostlite.R.id.txtListItem2)).getText());
        }
    }
}
