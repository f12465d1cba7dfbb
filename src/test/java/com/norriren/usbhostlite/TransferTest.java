/*
 * Opens TransferDataActivity as a user does, from an endpoint button in the details pane, and
 * drives its configuration dialog, sending, paging, auto request, history, copy and closing.
 * attachBoard routes AsyncTask work to a paused executor, so a sent request stays in progress
 * until finishTransfer runs the queued background work and idles the main looper to deliver the
 * result. Every screen a test opens is recorded in screens, and closeScreens destroys any still
 * alive, so no timer or receiver outlives its test. The board gives back on an IN read what was
 * last written to OUT; an IN read with nothing waiting fails with the error text for -1.
 */
package com.norriren.usbhostlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norriren.usbhostlite.stubs.ShadowUsbPermissionPrompt;
import com.norriren.usbhostlite.stubs.StandInUsbDevices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Every job of the transfer screen, on the stand-in loopback board. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Positions of the endpoint buttons in layout order: the first endpoint, address 0x1, is OUT,
     * and the second, 0x81, is IN, as DETAILS in DevicesTest lists them.
     */
    private static final int OUT = 0;
    private static final int IN = 1;

    /**
     * The Robolectric application, used for intents, the USB and clipboard services and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbDevice board = StandInUsbDevices.loopbackBoard();
    /** Runs the transfer tasks' background work when a test says so. */
    private final PausedExecutorService background = new PausedExecutorService();

    /** The screens a test opened; each is closed after it, as a user leaves it. */
    private final List<ActivityController<TransferDataActivity>> screens = new ArrayList<>();

    @Before
    public void attachBoard() {
        StandInUsbDevices.attach(board);
        // ShadowPausedAsyncTask hands background work to the paused executor, so a transfer
        // finishes only when a test runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void closeScreens() {
        for (ActivityController<TransferDataActivity> screen : screens) {
            // Screens a test already destroyed are skipped; the others are paused, stopped and
            // destroyed in lifecycle order.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The transfer screen, opened by a click on the endpoint's button in the details pane. */
    private ActivityController<TransferDataActivity> open(int endpoint) {
        // Index 0 picks the first listed device, the board attached in attachBoard.
        Intent detailsIntent = new Intent(context, DetailsActivity.class).putExtra("index", 0);
        DetailsActivity details = Screens.start(DetailsActivity.class, detailsIntent);
        List<View> buttons = new ArrayList<>();
        // Buttons are collected in view-tree order, which matches the order of the endpoints in
        // the interface, so OUT and IN index the list.
        collectEndpointButtons(details.getWindow().getDecorView(), buttons);
        buttons.get(endpoint).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The transfer screen is built from the intent the details screen asked for, as
        // Robolectric only records it.
        ActivityController<TransferDataActivity> controller = Robolectric.buildActivity(TransferDataActivity.class, intent).setup();
        // The idle lets the permission request made on start be answered before the test acts.
        ShadowLooper.idleMainLooper();
        screens.add(controller);
        return controller;
    }

    private static void collectEndpointButtons(View view, List<View> buttons) {
        if (view.getId() == R.id.btnEndpoint) {
            buttons.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEndpointButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever was posted for that time,
        // such as the auto request timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a started transfer finish its background work, then the main looper run. */
    private void finishTransfer() {
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    private void send(TransferDataActivity activity) {
        activity.findViewById(R.id.btnSendRequest).performClick();
        // The 5 ms idle runs what the click posted, which starts the task; finishTransfer then
        // runs its background work and delivers the result.
        idle(5);
        finishTransfer();
    }

    private static String page(TransferDataActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtData)).getText().toString();
    }

    private static String text(TransferDataActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private AlertDialog configure(TransferDataActivity activity) {
        activity.findViewById(R.id.btnConfigRequest).performClick();
        ShadowLooper.idleMainLooper();
        // The newest dialog is the one this click opened, as long as nothing else showed one after
        // it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void apply(AlertDialog dialog) {
        // Apply is the positive button; the idle lets its handler finish before the next step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the hex line of a full buffer: the given bytes, then " 00" until there are count
     * values. For 64 and "01 02 03", split gives 3 tokens, so 61 more " 00" follow.
     */
    private static String hex(int count, String first) {
        StringBuilder hex = new StringBuilder(first);
        for (int i = first.split(" ").length; i < count; i++) {
            hex.append(" 00");
        }
        return hex.toString();
    }

    @Test
    public void openingNamesTheEndpointAndAsksPermission() {
        TransferDataActivity activity = open(IN).get();
        // The title counts configuration, interface and endpoint from zero, so the IN endpoint is
        // endpoint 1.
        assertEquals("Example Corp Loopback Board, configuration 0, interface 0, endpoint 1", activity.getTitle().toString());
        assertTrue(((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(board));
        assertEquals(View.GONE, activity.findViewById(R.id.lytSendingRequest).getVisibility());

        // Nothing was written to OUT, so the read fails; the sending row shows only while the task
        // runs.
        activity.findViewById(R.id.btnSendRequest).performClick();
        idle(5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytSendingRequest).getVisibility());
        finishTransfer();
        assertEquals(View.GONE, activity.findViewById(R.id.lytSendingRequest).getVisibility());
        assertTrue(page(activity), page(activity).contains(Screens.string(R.string.transferError, "-1")));
    }

    @Test
    public void bulkBytesSentOutComeBackIn() {
        ActivityController<TransferDataActivity> sender = open(OUT);
        AlertDialog dialog = configure(sender.get());
        // Decimal and 0x hex values, split by commas or spaces, are accepted; the out line repeats
        // the text as typed.
        type(dialog.getWindow().getDecorView(), R.id.entBytes, "1, 2 0x03");
        apply(dialog);
        send(sender.get());
        // The default bulk buffer is 64 bytes, so the three sent bytes come back followed by 61
        // zero bytes, in binary and in hex.
        assertTrue(page(sender.get()).startsWith("Bulk transfer\nBuffer size: 64, timeout: 1000 ms\n\nOut bytes:\n1, 2 0x03\n\n"
                + "Result (binary):\n00000001 00000010 00000011 00000000 "));
        assertTrue(page(sender.get()).contains("\n\nResult (hex):\n" + hex(64, "01 02 03") + "\n\nTime: "));
        assertEquals("Requests: 1", text(sender.get(), R.id.txtRequestCount));
        // The sender is destroyed before the receiver opens, so only one screen holds the board at
        // a time.
        sender.pause().stop().destroy();

        TransferDataActivity receiver = open(IN).get();
        send(receiver);
        assertTrue(page(receiver).contains("Result (hex):\n" + hex(64, "01 02 03") + "\n\n"));
        // The bytes were read once already, so a second read finds none; the count still rises,
        // since failed requests count too.
        send(receiver);
        assertTrue(page(receiver).contains(Screens.string(R.string.transferError, "-1")));
        assertEquals("Requests: 2", text(receiver, R.id.txtRequestCount));
    }

    @Test
    public void controlWriteThenReadGivesTheBytesBack() {
        TransferDataActivity activity = open(IN).get();
        activity.findViewById(R.id.rdbControl).performClick();
        AlertDialog dialog = configure(activity);
        View fields = dialog.getWindow().getDecorView();
        // On this IN screen the type field starts at 0x81; the OUT screen starts at 0x1.
        assertEquals("0x81", text(fields, R.id.entType));
        type(fields, R.id.entType, "0x41");
        type(fields, R.id.entRequest, "9");
        type(fields, R.id.entValue, "0x100");
        type(fields, R.id.entIndex, "2");
        // A 4-byte buffer, so the three written bytes are followed by one zero in the result.
        type(fields, R.id.entBufferSize, "4");
        type(fields, R.id.entTimeOut, "500");
        type(fields, R.id.entBytes, "5 6 7");
        apply(dialog);
        send(activity);
        // The header lists type, request, value, buffer size, timeout and then index, in that
        // order.
        assertTrue(page(activity).startsWith("Control transfer\nType: 0x41, request: 9, value: 0x100, buffer size: 4, "
                + "timeout: 500 ms, index: 2\n\nOut bytes:\n5 6 7\n\nResult (binary):\n00000101 00000110 00000111 00000000\n\n"));

        dialog = configure(activity);
        // Only the type and the bytes change; the other fields keep what was applied, so the read
        // asks for 4 bytes and gets the three written plus a zero.
        type(dialog.getWindow().getDecorView(), R.id.entType, "0xc1");
        type(dialog.getWindow().getDecorView(), R.id.entBytes, "");
        apply(dialog);
        send(activity);
        assertTrue(page(activity).contains("Result (hex):\n05 06 07 00\n\n"));
    }

    @Test
    public void pagesWalkBackAndForth() {
        TransferDataActivity activity = open(OUT).get();
        // Three sends of one byte each make pages 1 to 3; the last page is shown, so Next is
        // disabled.
        for (String bytes : new String[] {"1", "2", "3"}) {
            AlertDialog dialog = configure(activity);
            type(dialog.getWindow().getDecorView(), R.id.entBytes, bytes);
            apply(dialog);
            send(activity);
        }
        View previous = activity.findViewById(R.id.btnPreviousRequest);
        View next = activity.findViewById(R.id.btnNextRequest);
        EditText number = activity.findViewById(R.id.entViewedRequest);
        assertEquals("3", number.getText().toString());
        assertFalse(next.isEnabled());

        previous.performClick();
        previous.performClick();
        assertTrue(page(activity).contains("Out bytes:\n1\n"));
        assertEquals("1", number.getText().toString());
        assertFalse(previous.isEnabled());
        next.performClick();
        assertTrue(page(activity).contains("Out bytes:\n2\n"));

        // Typing a page number jumps to it at once. A number past the last page gets an error
        // naming the range 1 to 3, and the page shown stays as it was.
        number.setText("3");
        assertTrue(page(activity).contains("Out bytes:\n3\n"));
        assertNull(number.getError());
        number.setText("4");
        assertEquals(Screens.string(R.string.errorOutOfRange, "1", "3"), number.getError().toString());
        assertTrue(page(activity).contains("Out bytes:\n3\n"));
    }

    @Test
    public void autoRequestSendsEveryInterval() throws InterruptedException {
        TransferDataActivity activity = open(IN).get();
        EditText interval = activity.findViewById(R.id.entInterval);
        // The interval defaults to 100 ms.
        assertEquals("100", interval.getText().toString());
        interval.setText("1000");
        ProgressBar countdown = activity.findViewById(R.id.prgAutoRequestTimer);
        // Starting auto request sets the countdown's maximum to the interval in milliseconds.
        activity.findViewById(R.id.btnAutoRequest).performClick();
        assertEquals(1000, countdown.getMax());
        // The real sleep and then a looper idle let the countdown show progress above zero.
        Thread.sleep(100);
        idle(20);
        assertTrue(countdown.getProgress() > 0);

        // Each 1000 ms of looper time fires one request, and finishTransfer completes it, so the
        // count rises by one per loop.
        for (int request = 1; request <= 2; request++) {
            idle(1000);
            finishTransfer();
            assertEquals("Requests: " + request, text(activity, R.id.txtRequestCount));
        }
        // Paging is disabled while auto request runs.
        assertFalse(activity.findViewById(R.id.btnPreviousRequest).isEnabled());
        assertFalse(activity.findViewById(R.id.entViewedRequest).isEnabled());

        // A valid new interval restarts the countdown at zero with the new maximum.
        interval.setText("2000");
        assertEquals(2000, countdown.getMax());
        assertEquals(0, countdown.getProgress());
        // Zero and non-numbers are refused with an error and leave the running 2000 ms interval in
        // place.
        for (String wrong : new String[] {"0", "x"}) {
            interval.setText(wrong);
            assertEquals(Screens.string(R.string.errorMustBePositiveInt), interval.getError().toString());
            assertEquals(2000, countdown.getMax());
        }
        // Only 1000 ms of the new 2000 ms interval pass, so no request fires and the count stays
        // at 2.
        idle(1000);
        finishTransfer();
        assertEquals("Requests: 2", text(activity, R.id.txtRequestCount));

        // A second click stops auto request and enables paging again; 5000 ms then pass with no
        // new request.
        activity.findViewById(R.id.btnAutoRequest).performClick();
        assertTrue(activity.findViewById(R.id.btnPreviousRequest).isEnabled());
        idle(5000);
        finishTransfer();
        assertEquals("Requests: 2", text(activity, R.id.txtRequestCount));
    }

    @Test
    public void bulkDialogMarksWrongTextResetsAndApplies() {
        TransferDataActivity activity = open(OUT).get();
        AlertDialog dialog = configure(activity);
        View fields = dialog.getWindow().getDecorView();
        View apply = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Bulk defaults are a 1000 ms timeout and a 64-byte buffer, and the control-only fields
        // are hidden.
        assertEquals("1000", text(fields, R.id.entTimeOut));
        assertEquals("64", text(fields, R.id.entBufferSize));
        assertEquals(View.GONE, fields.findViewById(R.id.controlTransferOnly).getVisibility());

        type(fields, R.id.entBufferSize, "abc");
        // Each wrong field gets an error and disables Apply until it is fixed.
        assertEquals(Screens.string(R.string.notIntError), ((EditText) fields.findViewById(R.id.entBufferSize)).getError());
        assertFalse(apply.isEnabled());
        type(fields, R.id.entBufferSize, "8");
        assertTrue(apply.isEnabled());
        // "1,,x" is refused as a byte list, so Apply is disabled again.
        type(fields, R.id.entBytes, "1,,x");
        assertEquals(Screens.string(R.string.notBytesError), ((EditText) fields.findViewById(R.id.entBytes)).getError());
        assertFalse(apply.isEnabled());

        // The neutral button resets every field to its default and keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("64", text(fields, R.id.entBufferSize));
        assertEquals("", text(fields, R.id.entBytes));
        assertTrue(apply.isEnabled());

        type(fields, R.id.entBufferSize, "8");
        type(fields, R.id.entTimeOut, "500");
        type(fields, R.id.entBytes, "0x09");
        apply(dialog);
        send(activity);
        assertTrue(page(activity).startsWith("Bulk transfer\nBuffer size: 8, timeout: 500 ms\n\nOut bytes:\n0x09\n\n"));
        // The 8-byte buffer returns 0x09 followed by seven zeros.
        assertTrue(page(activity).contains("Result (hex):\n09 00 00 00 00 00 00 00\n"));

        // Tokens past the current 8-byte buffer are checked too, as Apply may parse them all.
        dialog = configure(activity);
        type(dialog.getWindow().getDecorView(), R.id.entBytes, "1 2 3 4 5 6 7 8 x");
        // Nine tokens against an 8-byte buffer, the last one wrong: Apply is still disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void controlDialogMarksWrongTextAndResetsToTheEndpoint() {
        TransferDataActivity activity = open(OUT).get();
        activity.findViewById(R.id.rdbControl).performClick();
        AlertDialog dialog = configure(activity);
        View fields = dialog.getWindow().getDecorView();
        assertEquals(View.VISIBLE, fields.findViewById(R.id.controlTransferOnly).getVisibility());
        // On the OUT screen the control fields open with these values.
        assertEquals("0x1", text(fields, R.id.entType));
        assertEquals("0x6", text(fields, R.id.entRequest));
        assertEquals("0x2200", text(fields, R.id.entValue));

        type(fields, R.id.entIndex, "one");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(fields, R.id.entRequest, "7");
        // The reset writes values whose text differs from the opening text, type "1" and request
        // "0x06" where "0x1" and "0x6" were shown, so tests must compare against the reset form.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("1", text(fields, R.id.entType));
        assertEquals("0x06", text(fields, R.id.entRequest));
        assertEquals("0", text(fields, R.id.entIndex));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void historyBringsBackSettingsUntilCleared() {
        // The buffer size, bytes and interval set on one screen come back on the next screen
        // opened for the same endpoint.
        ActivityController<TransferDataActivity> first = open(OUT);
        AlertDialog dialog = configure(first.get());
        type(dialog.getWindow().getDecorView(), R.id.entBufferSize, "8");
        type(dialog.getWindow().getDecorView(), R.id.entBytes, "1, 2");
        apply(dialog);
        ((EditText) first.get().findViewById(R.id.entInterval)).setText("250");
        first.pause().stop().destroy();

        ActivityController<TransferDataActivity> again = open(OUT);
        assertEquals("250", text(again.get(), R.id.entInterval));
        View fields = configure(again.get()).getWindow().getDecorView();
        assertEquals("8", text(fields, R.id.entBufferSize));
        assertEquals("1, 2", text(fields, R.id.entBytes));
        again.pause().stop().destroy();

        // Clear history removes the stored settings, so a third screen starts at the defaults of
        // 100 and 64.
        SettingsActivity settings = Screens.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        settings.findViewById(R.id.btnClear).performClick();
        TransferDataActivity cleared = open(OUT).get();
        assertEquals("100", text(cleared, R.id.entInterval));
        assertEquals("64", text(configure(cleared).getWindow().getDecorView(), R.id.entBufferSize));
    }

    @Test
    public void copyPutsTheShownPageOnTheClipboard() {
        TransferDataActivity activity = open(IN).get();
        send(activity);
        shadowOf(activity).clickMenuItem(R.id.itmCopy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy takes the whole text of the page shown.
        assertEquals(page(activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static void assertClosesThrough(TransferDataActivity activity, String message) {
        // The screen stays open while the dialog shows and finishes only when its positive button
        // is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detachClosesTheScreen() {
        TransferDataActivity activity = open(OUT).get();
        send(activity);
        // A detach shows a message dialog; the screen does not finish at once.
        StandInUsbDevices.detach(board);
        ShadowLooper.idleMainLooper();
        assertClosesThrough(activity, Screens.string(R.string.usbDetached));
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        // With the prompt set to refuse, the screen finishes as soon as it opens.
        ShadowUsbPermissionPrompt.refuse();
        assertTrue(open(OUT).get().isFinishing());
    }

    @Test
    public void deviceNoLongerAttachedClosesTheScreen() {
        // A device name no attached board has, so the screen cannot find its device and shows the
        // cannot-connect dialog.
        Intent intent = new Intent(context, TransferDataActivity.class).putExtra("USB_key", "/dev/bus/usb/009/009");
        ActivityController<TransferDataActivity> controller = Robolectric.buildActivity(TransferDataActivity.class, intent).setup();
        // Built directly rather than through open, so it is added to screens by hand for
        // closeScreens to destroy.
        screens.add(controller);
        assertClosesThrough(controller.get(), Screens.string(R.string.usbCantConnect));
    }

    @Test
    public void fullVersionOpensTheProjectLink() {
        TransferDataActivity activity = open(OUT).get();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/apps/pg/usb.html"));
        // The menu item starts the project link once a viewer for it is registered.
        Screens.installViewerFor(link);
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertTrue(link.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    /**
     * Reads a field from a dialog's view tree, which the activity overload cannot search.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
