/*
 * Stand-in for the system's USB permission prompt, for runs under Robolectric. It is not part of
 * the app. Robolectric's own UsbManager shadow grants nothing on requestPermission and sends no
 * result, so this one answers as a user who taps OK, or, once a test has called refuse(), as one
 * who taps Cancel.
 */
package com.norriren.usbhostlite.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionPrompt extends ShadowUsbManager {

    private static boolean refusing = false;

    /** Makes every later prompt answer as if the user refused. */
    public static void refuse() {
        refusing = true;
    }

    @Resetter
    public static void reset() {
        refusing = false;
        ShadowUsbManager.reset();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (!refusing) {
            grantPermission(device);
        }
        Intent result = new Intent();
        result.putExtra(UsbManager.EXTRA_DEVICE, device);
        result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !refusing);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            // The app cancelled its request; the system sends nothing then either.
        }
    }
}
