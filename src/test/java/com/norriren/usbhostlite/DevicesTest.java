/*
 * Drives MainActivity's device list, DetailsActivity and DeviceDetailsFragment with USB devices
 * that StandInUsbDevices attaches and detaches. After each plug or unplug a test calls
 * Screens.poll, which advances the main looper 300 ms so the list can see the change before rows
 * are read. Tests with the w820dp-h1000dp qualifier get the wide layout, where the details
 * fragment sits in R.id.details beside the list; otherwise a row click starts DetailsActivity,
 * whose fragment fills android.R.id.content. The details text is compared whole against DETAILS,
 * so any change to labels, order or formatting in the fragment has to be made there too.
 */
package com.norriren.usbhostlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norriren.usbhostlite.stubs.StandInUsbDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The device list, the details pane, copy, serial number and detach. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own board object; the app lists it only after StandInUsbDevices.attach.
     */
    private final UsbDevice board = StandInUsbDevices.loopbackBoard();

    private MainActivity startMain() {
        return Screens.start(MainActivity.class, new Intent(context, MainActivity.class));
    }

    /**
     * Reads each laid-out row's two texts, the device path and then the manufacturer and product,
     * joined by " | ", one line per row. Only rows the ListView has as children are read, so every
     * device must fit on screen.
     */
    private static String rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.txtListItem)).getText()).append(" | ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.txtListItem2)).getText()).append('\n');
        }
        return rows.toString();
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // performItemClick takes the row view, its position and its id, and the position serves as
        // the id too; the poll lets work the click posted run.
        list.performItemClick(list.getChildAt(position), position, position);
        Screens.poll();
    }

    /**
     * Clicks the first row on a narrow screen and checks the intent it asks for. Robolectric only
     * records started activities, so DetailsActivity is then started by hand from that intent.
     */
    private DetailsActivity openDetails() {
        MainActivity main = startMain();
        clickRow(main, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        return Screens.start(DetailsActivity.class, details);
    }

    private static DeviceDetailsFragment pane(Activity activity, int container) {
        // Null when the container holds no fragment.
        return (DeviceDetailsFragment) activity.getFragmentManager().findFragmentById(container);
    }

    @Test
    public void listShowsDevicesAndFollowsPlugging() {
        StandInUsbDevices.attach(board);
        MainActivity activity = startMain();
        // The row shows the device path, then the manufacturer and product.
        assertEquals("/dev/bus/usb/001/002 | Example Corp Loopback Board\n", rows(activity));

        UsbDevice second = StandInUsbDevices.secondBoard();
        StandInUsbDevices.attach(second);
        Screens.poll();
        // The row order is not checked here; the wide-pane test covers sorting.
        assertTrue(rows(activity).contains("/dev/bus/usb/001/003 | Example Corp Second Board\n"));
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getChildCount());

        StandInUsbDevices.detach(board);
        Screens.poll();
        // The detach removes only the board's row; the second board stays.
        assertEquals("/dev/bus/usb/001/003 | Example Corp Second Board\n", rows(activity));
    }

    /** The details of the loopback board without permission, so without its serial number. */
    private static final String DETAILS = "Device: /dev/bus/usb/001/002\nManufacturer: Example Corp\n"
            + "Product: Loopback Board\nVendor ID: 0x1234\nProduct ID: 0x5678\nDevice ID: 0\nVersion: 1.00\n"
            + "Class: 0x0 USB_CLASS_PER_INTERFACE\nProtocol: 0\nConfigurations: 1\n"
            + "\tID: 1\n\tName: Default\n\tMax power: 100\n\tRemote wakeup: true\n\tSelf powered: false\n"
            + "\tInterfaces: 1\n"
            + "\t\tID: 0\n\t\tName: Loopback\n\t\tAlternate setting: 0\n\t\tClass: 0xff USB_CLASS_VENDOR_SPEC\n"
            + "\t\tSubclass: 0\n\t\tProtocol: 0\n\t\tEndpoints: 2\n"
            + "\t\t\tAddress: 0x1 (00000001)\n\t\t\t\tNumber: 1\n\t\t\t\tDirection: 0x0 USB_DIR_OUT\n"
            + "\t\t\tAttributes: 0x2 (00000010)\n\t\t\tType: 0x2 USB_ENDPOINT_XFER_BULK\n\t\t\tInterval: 0\n"
            + "\t\t\tMax packet size: 64\n\n"
            + "\t\t\tAddress: 0x81 (10000001)\n\t\t\t\tNumber: 1\n\t\t\t\tDirection: 0x80 USB_DIR_IN\n"
            + "\t\t\tAttributes: 0x2 (00000010)\n\t\t\tType: 0x2 USB_ENDPOINT_XFER_BULK\n\t\t\tInterval: 0\n"
            + "\t\t\tMax packet size: 64";

    /** What the pane shows: the lines of detailsText without their indents and blank lines. */
    private static String shownLines(String details) {
        // With (?m), ^ matches at every line start, so each run of leading tabs is removed.
        // Turning "\n\n" into "\n" drops the blank line between endpoints: "\t\t\tMax packet size:
        // 64\n\n\t\t\tAddress" becomes "Max packet size: 64\nAddress". The final "\n" matches the
        // one line per label that Screens.shownText gives.
        return details.replaceAll("(?m)^\\t+", "").replace("\n\n", "\n") + "\n";
    }

    @Test
    public void detailsOnPhoneShowEveryLabelInOrder() {
        StandInUsbDevices.attach(board);
        DetailsActivity activity = openDetails();
        DeviceDetailsFragment pane = pane(activity, android.R.id.content);
        // detailsText keeps the tabs and the blank line; the shown views keep neither.
        assertEquals(DETAILS, pane.detailsText.toString());
        assertEquals(shownLines(DETAILS), Screens.shownText(pane.getView()));
        // No permission has been asked for yet, so the serial number button is offered.
        assertEquals(View.VISIBLE, pane.getView().findViewById(R.id.btnSerialNumber).getVisibility());
    }

    @Test
    @Config(qualifiers = "w820dp-h1000dp")
    public void widePaneOpensBesideListAndFollowsItsDevice() {
        UsbDevice second = StandInUsbDevices.secondBoard();
        StandInUsbDevices.attach(second);
        MainActivity activity = startMain();
        // The item comes from the menu built at start; it stays hidden until a device is chosen.
        MenuItem copy = activity.copyMenuItem;
        assertFalse(copy.isVisible());

        clickRow(activity, 0);
        assertTrue(pane(activity, R.id.details).detailsText.toString().startsWith("Device: /dev/bus/usb/001/003\n"));
        assertTrue(copy.isVisible() && copy.isEnabled());
        // In the wide layout a click fills the side pane and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The board sorts before the second one, which moves to row 1; the pane stays with it.
        StandInUsbDevices.attach(board);
        Screens.poll();
        assertTrue(rows(activity).startsWith(board.getDeviceName()));
        // The checked row moved from 0 to 1 along with the device, so the selection follows the
        // device, not the position.
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getCheckedItemPosition());
        assertTrue(pane(activity, R.id.details).detailsText.toString().startsWith("Device: /dev/bus/usb/001/003\n"));
    }

    @Test
    public void copyPutsTheDetailsOnTheClipboard() {
        StandInUsbDevices.attach(board);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        MainActivity empty = startMain();
        // With no device chosen, Copy shows the error toast and leaves the clipboard untouched.
        shadowOf(empty).clickMenuItem(R.id.itmCopy);
        assertEquals(Screens.string(R.string.copyErrorToast), ShadowToast.getTextOfLatestToast());
        assertFalse(clipboard.hasPrimaryClip());

        DetailsActivity activity = openDetails();
        shadowOf(activity).clickMenuItem(R.id.itmCopy);
        assertEquals(DETAILS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A restart, as on a rotation, keeps the pane and so what Copy takes.
        clipboard.clearPrimaryClip();
        // recreate destroys and rebuilds the activity as a configuration change does; idling the
        // looper lets the restored pane attach before Copy reads it.
        DetailsActivity restarted = Robolectric.buildActivity(DetailsActivity.class, activity.getIntent())
                .setup().recreate().get();
        ShadowLooper.idleMainLooper();
        shadowOf(restarted).clickMenuItem(R.id.itmCopy);
        assertEquals(DETAILS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(qualifiers = "w820dp-h1000dp")
    public void copyInTwoPaneMode() {
        StandInUsbDevices.attach(board);
        MainActivity activity = startMain();
        clickRow(activity, 0);
        // In the wide layout the menu belongs to MainActivity, so its Copy has to read the side
        // pane.
        shadowOf(activity).clickMenuItem(R.id.itmCopy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DETAILS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void serialNumberShowsOnceGranted() {
        StandInUsbDevices.attach(board);
        DetailsActivity activity = openDetails();
        DeviceDetailsFragment pane = pane(activity, android.R.id.content);
        // The click asks for permission; the poll lets the answer arrive, and the serial number
        // showing proves it was granted.
        pane.getView().findViewById(R.id.btnSerialNumber).performClick();
        Screens.poll();

        assertEquals(View.GONE, pane.getView().findViewById(R.id.btnSerialNumber).getVisibility());
        assertEquals("Serial number: LB0001",
                ((TextView) pane.getView().findViewById(R.id.txtSerialNumber)).getText().toString());
        // The serial line goes into detailsText just before the class line, so Copy takes it too.
        assertEquals(DETAILS.replace("Class: 0x0", "Serial number: LB0001\nClass: 0x0"), pane.detailsText.toString());
    }

    @Test
    public void detachClosesDetails() {
        StandInUsbDevices.attach(board);
        DetailsActivity activity = openDetails();
        StandInUsbDevices.detach(board);
        Screens.poll();
        // The details screen finished itself on the detach broadcast.
        assertTrue(activity.isFinishing());

        // A details screen left before any detach stops listening for one.
        StandInUsbDevices.attach(board);
        // A second details screen runs its whole lifecycle with the board attached. The check
        // covers every receiver the application holds, so the first, finished screen must not keep
        // one either.
        Robolectric.buildActivity(DetailsActivity.class, activity.getIntent()).setup().pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
    }

    @Test
    @Config(qualifiers = "w820dp-h1000dp")
    public void detachEmptiesTheWidePane() {
        StandInUsbDevices.attach(board);
        MainActivity activity = startMain();
        clickRow(activity, 0);
        StandInUsbDevices.detach(board);
        Screens.poll();

        DeviceDetailsFragment pane = pane(activity, R.id.details);
        // The pane may either be removed or stay with an index of -1; the test accepts both.
        assertTrue(pane == null || pane.getIndex() == -1);
        assertFalse(activity.copyMenuItem.isVisible());
        // Unlike the phone's DetailsActivity, the wide main screen stays open after a detach.
        assertFalse(activity.isFinishing());
    }
}
