/*
 * Stand-in for the system's USB permission prompt, for runs under Robolectric. It is not part of
 * the app. Robolectric's own UsbManager shadow grants nothing on requestPermission and sends no
 * result, so this one answers as a user who taps OK, or, once a test has called refuse(), as one
 * who taps Cancel.
 */
package com.norriren.usbhostlite.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionPrompt extends ShadowUsbManager {

    /**
     * The application of the test that asked for refusals. Robolectric runs no resetter of a
     * shadow of the project's, and each test gets an application of its own, so a refusal ends
     * with its test.
     */
    private static Application refusingFor;

    /** Makes every later prompt of this test answer as if the user refused. */
    public static void refuse() {
        refusingFor = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        boolean refusing = refusingFor == RuntimeEnvironment.getApplication();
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
