/*
 * Sends bulk or control transfers to one endpoint of a chosen USB device and shows each result as
 * a page of binary and hex bytes. onCreate looks the device up by an intent key, asks for
 * permission through a broadcast, picks the configuration, interface and endpoint, and loads saved
 * transfer settings from the "history" preferences. The device is opened lazily by autoRequestTask
 * once permissionReceiver has recorded the grant. Each request, from the send button or the
 * repeating timer, runs a TransferTask: its background step rebuilds the out buffer from the
 * settings text and transfers, and its completion shows the newest page and reschedules the timer.
 * The configuration dialog edits the same settings fields and writes them back to history, while
 * the lifecycle methods manage receivers, saved pages and the time left on the timer.
 */
package com.norriren.usbhostlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TransferDataActivity extends Activity {
    /**
     * Static, so the value is shared by every instance of this activity. permissionReceiver sets
     * it when the user grants access, and onDestroy and a failed claim in openDevice reset it to
     * false.
     */
    private static boolean permissionGranted = false;
    /**
     * Also static. openDevice sets it true before opening the connection, so autoRequestTask opens
     * the device only once per grant instead of on every run.
     */
    private static boolean deviceConnected = false;
    /**
     * The task most recently started by autoRequestTask; its running flag keeps a second transfer
     * from starting while one is in progress. onStop sets it to null.
     */
    private TransferTask requestTask;
    /**
     * Every started task, so onStop can cancel them all; a task removes itself from this list when
     * it completes without being cancelled.
     */
    private ArrayList<TransferTask> runningTasks;
    /**
     * One formatted result text per transfer, oldest first. TransferTask keeps at most 99 entries,
     * and currentPage indexes into this list.
     */
    private ArrayList<String> dataPages = new ArrayList<>();
    private SharedPreferences historyPrefs;
    private SharedPreferences.Editor historyEditor;
    private ImageButton nextButton, previousButton;
    private TextView requestCountView, dataView;
    private EditText viewedRequestEdit;

    /**
     * Index of the endpoint within the interface, read from the intent extra "USB_endpoint"; it is
     * also part of historyId, so each endpoint keeps its own history.
     */
    private int endpointNumber = 0;
    private int interfaceNumber = 0;
    /**
     * Passed to UsbDevice.getConfiguration on API 21 and later; below that level the interface is
     * looked up on the device directly.
     */
    private int configurationValue = 0;
    private int controlIndex = 0;
    private int controlType = 129; // Default value: device to host endpoint
    private int controlRequest = 6; // Default value: get descriptor
    private int controlValue = 8704; // Default value: descriptor type 34

    /**
     * Used both as the transfer length and as the size of the buffers parseOutBytes allocates;
     * onCreate replaces both with the intent value or the endpoint's maximum packet size.
     */
    private int controlBufferSize = 100;
    private int bulkBufferSize = 100;
    private int transferType = 0; // 0 = bulk, 1 = control
    /**
     * Milliseconds from the end of one auto request to the start of the next; only positive values
     * are accepted, see onIntervalChanged.
     */
    private int requestInterval = 100;

    private int controlTimeout = 1000;
    private int bulkTimeout = 1000;
    private byte[] controlBuffer = null; // Initialized later
    private byte[] bulkBuffer = null; // Initialized later

    /**
     * Out bytes as the user typed them, such as "0x01, 2 3"; parseOutBytes turns this text into
     * the leading bytes of the buffer before every transfer.
     */
    private String controlOutBytes = "";
    /**
     * The text forms are kept next to the parsed ints so history and result pages show values as
     * entered, such as "0x06" rather than 6.
     */
    private String controlRequestText = "0x06"; // Default value: get descriptor
    private String controlTypeText = "0x81"; // Default value: device to host endpoint
    private String controlValueText = "0x2200"; // Default value: descriptor type 34
    private String bulkOutBytes = "";
    /**
     * Message of the closing dialog; onSaveInstanceState saves it while the dialog is showing so
     * it comes back after a restart, and a non-null value stops onCreate from showing the default
     * one.
     */
    private String closingMessage = null;
    /**
     * deviceName is the system device name that detachReceiver compares; historyId is the key that
     * locates this device's entry in history.
     */
    private String deviceName, historyId;

    /**
     * True from finding the device in onCreate until a detach or failed claim; autoRequestTask
     * does nothing while it is false, and onDestroy only releases the connection when it is true.
     */
    private boolean deviceActive = false;
    /**
     * These flags make each receiver get unregistered at most once across onStop, onDestroy and
     * the receivers removing themselves.
     */
    private boolean permissionReceiverRegistered = false;
    private boolean detachReceiverRegistered = false;
    /**
     * Mirrors the auto request toggle; while true, each finished transfer schedules the next one
     * and page navigation stays disabled.
     */
    private boolean autoRequestEnabled = false;
    /**
     * Cleared just before the code itself writes the page number field, so onRequestNumberChanged
     * ignores that write; afterTextChanged sets it back to true.
     */
    private boolean followsUserInput = true;
    /**
     * False until the first pre-draw pass of the send button, so button elevation is copied only
     * on a later pass, when it has been drawn.
     */
    private boolean firstDrawDone = false;
    /**
     * Wall-clock time in milliseconds when the next posted request is due. progressTask draws the
     * countdown from it, and onStop and onSaveInstanceState store the time left. Example: an
     * interval of 100 set at time 5000 gives 5100.
     */
    private long autoRequestDeadline = 0;

    /**
     * Separate handlers so the request timer and the progress redraw can be removed independently
     * with removeCallbacks.
     */
    private final Handler autoRequestHandler = new Handler();
    private final Handler progressHandler = new Handler();
    private Runnable autoRequestTask;
    private Runnable progressTask;
    /**
     * Time left on the request timer at onStop, which onStart reuses to resume the countdown;
     * values under 1 become 1 there.
     */
    private long savedRemainingTime = 0;
    /**
     * True while a request timer is already posted for this start, either by onCreate from saved
     * state or by a previous onStart; onStop clears it so the next onStart posts a new one.
     */
    private boolean restoredFromState = false;

    private final IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
    /**
     * The same action string names the PendingIntent created in onCreate, so the permission reply
     * is delivered to permissionReceiver.
     */
    private final IntentFilter permissionFilter = new IntentFilter("com.norriren.USB_Data.USB_PERMISSION");
    // Receives the result of the USB permission request
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norriren.USB_Data.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // The device is read from the reply before the grant is checked, so usbDevice
                    // is set even when permission is refused.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Permission counts only when the reply also carries a device; autoRequestTask
                    // then opens it on its next run.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbDevice != null) {
                            permissionGranted = true;
                        }
                    } else {
                        // A refusal closes the activity, as no transfer can be made without access
                        // to the device.
                        finish();
                    }

                    // Unregister the receiver
                    permissionReceiverRegistered = false;
                    // One reply is expected per request, so the receiver removes itself; the flag
                    // is cleared first so onStop and onDestroy do not unregister it a second time.
                    context.unregisterReceiver(this);
                }
            }
        }
    };
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;
    private AlertDialog configDialog, messageDialog;
    /**
     * Index of the shown page. A byte is enough because dataPages never holds more than 99
     * entries; it is saved with putByte across restarts.
     */
    private byte currentPage = 0;
    private Context appContext;

    /**
     * Only set in onCreateOptionsMenu, so it can still be null when a page is first shown;
     * showCurrentPage checks for that.
     */
    private MenuItem copyMenuItem;
    private LinearLayout sendingLayout;
    private ProgressBar autoRequestProgress;

    // Builds the history id from the device and the selected configuration, interface and endpoint
    private String buildDeviceId(UsbDevice device) {
        // The id concatenates the device's descriptors with the selected configuration, interface
        // and endpoint, so each endpoint of a device gets its own history entry. Names need API 21
        // and the version API 23, and below API 21 only the vendor and product ids are used and
        // the configuration is left out. Example below API 21: vendor 1234, product 5678,
        // interface 0 and endpoint 1 give "1234567801".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.getManufacturerName() + device.getProductName() + device.getVersion() + device.getVendorId()
                    + device.getProductId() + configurationValue + interfaceNumber + endpointNumber;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return device.getManufacturerName() + device.getProductName() + device.getVendorId() + device.getProductId()
                    + configurationValue + interfaceNumber + endpointNumber;
        } else {
            return "" + device.getVendorId() + device.getProductId() + interfaceNumber + endpointNumber;
        }
    }

    /**
     * Decimal text is tried first; anything else goes to Integer.decode, which accepts a sign and
     * a "0x", "0X" or "#" prefix for hex and a leading 0 for octal. Examples: "12" gives 12,
     * "0x2200" gives 8704, and "010" gives 10 because the decimal parse succeeds first. Text
     * neither accepts throws NumberFormatException from decode, which the validators use to mark a
     * field invalid.
     */
    private Integer parseIntValue(String string) {
        Integer value;
        try {
            value = Integer.parseInt(string);
        } catch (Exception e) {
            // Parse hex (with 0x)
            value = Integer.decode(string);
        }

        return value;
    }
    /**
     * Fields of the configuration dialog, kept as members so the validators and updateApplyButton
     * can read their text and errors; each call to showConfigDialog replaces them.
     */
    private EditText typeEdit = null, requestEdit = null, valueEdit = null, indexEdit = null,
            bufferSizeEdit = null, timeoutEdit = null, bytesEdit = null;
    // Show request configuration dialog to user
    private void showConfigDialog(int timeout, int bufferSize, int index,
                                  String typeEntry, String requestEntry, String valueEntry, String outBytes) {
        // Builds the dialog for the current transferType and returns after showing it. Apply
        // copies the edited values into the control or bulk fields, rebuilds that buffer and
        // writes the settings to history.
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = LayoutInflater.from(appContext).inflate(R.layout.layout_transfer_dialog, null);
        // Links each label to its field for accessibility services; setLabelFor needs API 17.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialogView.findViewById(R.id.txtRequestType).setLabelFor(R.id.entType);
            dialogView.findViewById(R.id.txtRequest).setLabelFor(R.id.entRequest);
            dialogView.findViewById(R.id.txtRequestValue).setLabelFor(R.id.entValue);
            dialogView.findViewById(R.id.txtIndex).setLabelFor(R.id.entIndex);
            dialogView.findViewById(R.id.txtBufferSize).setLabelFor(R.id.entBufferSize);
            dialogView.findViewById(R.id.txtTimeOut).setLabelFor(R.id.entTimeOut);
            dialogView.findViewById(R.id.txtBytes).setLabelFor(R.id.entBytes);
        }
        builder.setView(dialogView);

        // Set other dialog properties
        builder.setTitle(appContext.getString(R.string.configureRequest));

        typeEdit = dialogView.findViewById(R.id.entType);
        requestEdit = dialogView.findViewById(R.id.entRequest);
        valueEdit = dialogView.findViewById(R.id.entValue);
        indexEdit = dialogView.findViewById(R.id.entIndex);
        bufferSizeEdit = dialogView.findViewById(R.id.entBufferSize);
        timeoutEdit = dialogView.findViewById(R.id.entTimeOut);
        bytesEdit = dialogView.findViewById(R.id.entBytes);

        Resources res = getResources();

        // Control mode fills every field. The text is set before the watchers are added, so the
        // stored values are not validated when the dialog opens.
        if(transferType == 1) {
            timeoutEdit.setText(String.valueOf(timeout));
            bufferSizeEdit.setText(String.valueOf(bufferSize));
            indexEdit.setText(String.valueOf(index));
            typeEdit.setText(typeEntry);
            requestEdit.setText(requestEntry);
            valueEdit.setText(valueEntry);
            bytesEdit.setText(outBytes);

            // Each field gets a watcher that validates on every change and a length filter that
            // also validates once the field is at its limit; only the out bytes field accepts a
            // list of numbers.
            typeEdit.addTextChangedListener(new ValidationWatcher(typeEdit, false));
            addLengthFilter(typeEdit, res.getInteger(R.integer.maxLength10), false);
            requestEdit.addTextChangedListener(new ValidationWatcher(requestEdit, false));
            addLengthFilter(requestEdit, res.getInteger(R.integer.maxLength10), false);
            valueEdit.addTextChangedListener(new ValidationWatcher(valueEdit, false));
            addLengthFilter(valueEdit, res.getInteger(R.integer.maxLength10), false);
            indexEdit.addTextChangedListener(new ValidationWatcher(indexEdit, false));
            addLengthFilter(indexEdit, res.getInteger(R.integer.maxLength3), false);
            bufferSizeEdit.addTextChangedListener(new ValidationWatcher(bufferSizeEdit, false));
            addLengthFilter(bufferSizeEdit, res.getInteger(R.integer.maxLength5), false);
            timeoutEdit.addTextChangedListener(new ValidationWatcher(timeoutEdit, false));
            addLengthFilter(timeoutEdit, res.getInteger(R.integer.maxLength8), false);
            bytesEdit.addTextChangedListener(new ValidationWatcher(bytesEdit, true));
            addLengthFilter(bytesEdit, res.getInteger(R.integer.maxLength640), true);

            // Set positive and negative button text and click behaviours
            builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Update current settings based on what user changed
                    controlTimeout = parseIntValue(timeoutEdit.getText().toString());
                    controlBufferSize = parseIntValue(bufferSizeEdit.getText().toString());
                    controlIndex = parseIntValue(indexEdit.getText().toString());
                    controlType = parseIntValue(typeEdit.getText().toString());
                    controlRequest = parseIntValue(requestEdit.getText().toString());
                    controlValue = parseIntValue(valueEdit.getText().toString());
                    controlRequestText = requestEdit.getText().toString();
                    controlTypeText = typeEdit.getText().toString();
                    controlValueText = valueEdit.getText().toString();

                    // Parse hexes and decimals from the text
                    parseOutBytes(bytesEdit.getText().toString(), transferType);
                    controlOutBytes = bytesEdit.getText().toString();

                    // Update values (overwrite values) in history
                    saveHistory(false);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setNeutralButton(R.string.resetConfigureDialog, null);

            // Create dialog based on given parameters and show it to user
            configDialog = builder.create();
            configDialog.show();
            // Keeps the keyboard hidden until the user taps a field.
            configDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // The neutral listener is set on the button after show, because the dialog's buttons
            // are only available once it is shown; a listener set this way replaces the dialog's
            // own handler, so pressing reset keeps the dialog open.
            configDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset values back to defaults
                    typeEdit.setText(String.valueOf(endpoint.getAddress()));
                    bufferSizeEdit.setText(String.valueOf(endpoint.getMaxPacketSize()));
                    indexEdit.setText(String.valueOf(usbInterface.getId()));
                    timeoutEdit.setText(String.valueOf(1000));
                    requestEdit.setText("0x06");
                    valueEdit.setText("0x2200");

                    // Remove text and errors
                    bytesEdit.setText("");
                }
            });
        } else {
            // Remove unnecessary elements
            dialogView.findViewById(R.id.controlTransferOnly).setVisibility(View.GONE);

            // Here the watchers are added before the text is set, so the stored values are
            // validated as soon as the dialog opens.
            bufferSizeEdit.addTextChangedListener(new ValidationWatcher(bufferSizeEdit, false));
            addLengthFilter(bufferSizeEdit, res.getInteger(R.integer.maxLength5), false);
            timeoutEdit.addTextChangedListener(new ValidationWatcher(timeoutEdit, false));
            addLengthFilter(timeoutEdit, res.getInteger(R.integer.maxLength8), false);
            bytesEdit.addTextChangedListener(new ValidationWatcher(bytesEdit, true));
            addLengthFilter(bytesEdit, res.getInteger(R.integer.maxLength640), true);

            timeoutEdit.setText(String.valueOf(timeout));
            bufferSizeEdit.setText(String.valueOf(bufferSize));
            bytesEdit.setText(outBytes);

            // Set positive and negative button text and click behaviours
            builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Update current settings based on what user changed
                    bulkTimeout = parseIntValue(timeoutEdit.getText().toString());
                    bulkBufferSize = parseIntValue(bufferSizeEdit.getText().toString());

                    // Parse hexes and decimals from the text
                    parseOutBytes(bytesEdit.getText().toString(), transferType);
                    bulkOutBytes = bytesEdit.getText().toString();

                    // Update values (overwrite values) in history
                    saveHistory(false);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setNeutralButton(R.string.resetConfigureDialog, null);

            // Create dialog based on given parameters and show it to user
            configDialog = builder.create();
            configDialog.show();
            configDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            configDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset values back to defaults
                    bufferSizeEdit.setText(String.valueOf(endpoint.getMaxPacketSize()));
                    timeoutEdit.setText(String.valueOf(1000));

                    // Remove text and errors
                    bytesEdit.setText("");
                }
            });
        }
    }

    // Validate settings field
    private void validateNumberField(EditText field) {
        // The field is valid when parseIntValue accepts its text, so an empty field counts as an
        // error; every result then updates the Apply button.
        String value = field.getText().toString();
        try {
            // Try converting to integer
            parseIntValue(value);
            // Remove possible error
            field.setError(null);
        } catch (Exception e) {
            // Show error
            field.setError(getString(R.string.notIntError));
        }
        updateApplyButton();
    }

    // Validate settings field that may contain multiple integer values and is 'at least one line' long
    private void validateBytesField(EditText field) {
        // Separators are a comma or whitespace, with any whitespace around them. Example: "1, 2
        // 0x03" gives "1", "2", "0x03". A leading separator yields an empty first token, which
        // fails to parse and marks the field. Every token is checked, as Apply may parse them all
        // into a larger buffer, and nothing is written to the buffer a transfer may be using.
        String value = bytesEdit.getText().toString();
        // An empty bytes field is valid and means a buffer of zeros.
        if(!value.equals("")) {
            try {
                String[] bytes = value.split("\\s*(,|\\s)\\s*");
                // Convert given bytes into integers
                if(bytes.length > 0) {
                    // Parse every integer; Apply later keeps the low 8 bits of each as a byte
                    for (int i = bytes.length - 1; i >= 0; i--) {
                        parseIntValue(bytes[i]);
                    }
                }
                field.setError(null);
            } catch (Exception e) {
                field.setError(getString(R.string.notBytesError));
            }
        } else {
            field.setError(null);
        }
        updateApplyButton();
    }

    // Add length filter
    private void addLengthFilter(EditText field, int maxLength, boolean isBytes) {
        // The new filter is appended after the field's existing filters, so any limit they already
        // set still applies.
        InputFilter[] oldFilters = field.getFilters();
        InputFilter[] filters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, filters, 0, oldFilters.length);
        filters[filters.length - 1] = new MaxLengthFilter(field, maxLength, isBytes);
        field.setFilters(filters);
    }

    // Filters to validate settings before fields are full
    private class MaxLengthFilter implements InputFilter {
        private final EditText editText;
        private final int maxLength;
        private final boolean validatesBytes;

        MaxLengthFilter(EditText editText, int maxLength, boolean validatesBytes) {
            this.editText = editText;
            this.maxLength = maxLength;
            this.validatesBytes = validatesBytes;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // An input filter runs on every attempted edit, even one that leaves the text
            // unchanged, so a field already at maxLength is revalidated where the watcher may not
            // fire. It reads the field's current text, not the incoming change.
            CharSequence charSequence = editText.getText();
            if (charSequence.length() >= maxLength) {
                // Validate
                if(!validatesBytes) {
                    validateNumberField(editText);
                } else {
                    validateBytesField(editText);
                }
            }

            // Accept the input unchanged
            return null;
        }
    }

    // Validate settings fields whenever their text changes
    private class ValidationWatcher implements TextWatcher {
        private final EditText editText;
        private final boolean validatesBytes;

        ValidationWatcher(EditText field, boolean validatesBytes) {
            this.editText = field;
            this.validatesBytes = validatesBytes;
        }

        /**
         * Validation runs after the change is applied, so it sees the final text of the field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(!validatesBytes) {
                validateNumberField(editText);
            } else {
                validateBytesField(editText);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Called from the interval field's watcher and filter. Only plain decimal text is read;
     * unparsable text stays -1 and, like 0, shows an error without changing the interval. A new
     * positive value restarts a running countdown from zero with the new length and saves just the
     * interval to history. Example: typing 250 while auto requests run removes the pending request
     * and posts it again 250 ms from now.
     */
    private void onIntervalChanged(EditText edit, CharSequence text) {
        int value = -1;
        try {
            value = Integer.parseInt(text.toString());
        } catch(NumberFormatException ignored) {
        }

        if(value > 0) {
            if(requestInterval != value) {
                requestInterval = value;

                if (autoRequestEnabled) {
                    autoRequestHandler.removeCallbacks(autoRequestTask);
                    autoRequestDeadline = System.currentTimeMillis() + requestInterval;

                    autoRequestProgress.setMax(requestInterval);
                    autoRequestProgress.setProgress(0);

                    autoRequestHandler.postDelayed(autoRequestTask, requestInterval);
                }

                saveHistory(true);
            }
        } else {
            edit.setError(getString(R.string.errorMustBePositiveInt));
        }
    }

    /**
     * The field shows a 1-based page number, so "3" selects index 2, valid only while dataPages
     * holds at least three pages. Writes made by the code itself arrive with followsUserInput
     * false and are ignored.
     */
    private void onRequestNumberChanged(CharSequence text) {
        if(followsUserInput) {
            int value = -1;
            try {
                value = Integer.parseInt(text.toString()) - 1;
            } catch (NumberFormatException ignored) {
            }

            if (value >= 0 && value < dataPages.size()) {
                if (currentPage != value) {
                    currentPage = (byte) value;
                    updateNavButtons();
                    showCurrentPage();
                }
            } else {
                // The range error is shown only while the user can edit the field, which
                // updateNavButtons allows only with more than one page and auto requests off.
                if (viewedRequestEdit.isEnabled()) {
                    viewedRequestEdit.setError(getString(R.string.errorOutOfRange, "1", String.valueOf(dataPages.size())));
                }
            }
        }
    }

    // Parses string into buffer (string format is {bufferSize},{timeout},{outBytes} example: "64,500,0x01 0x02,0x03")
    private void parseBulkSettings(String settings) {
        // Commas inside out bytes are stored as "[comma]", so a plain split on commas yields at
        // most three parts. Java's split drops trailing empty strings, so an entry saved with no
        // out bytes has two parts and keeps the current bulkOutBytes. Example:
        // "64,500,0x01[comma]0x02" sets size 64, timeout 500 and out bytes "0x01,0x02".
        String[] values = settings.split(",");
        // Update values
        bulkBufferSize = Integer.parseInt(values[0]);
        bulkTimeout = Integer.parseInt(values[1]);

        if(values.length == 3) {
            bulkOutBytes = values[2].replace("[comma]", ",");
        }

        // Parse actual bytes to buffer from outBytes
        parseOutBytes(bulkOutBytes, 0);
    }

    /**
     * Allocates a new zero-filled buffer at the current size for the given transfer type, then
     * writes one byte per token from the start. Tokens past the buffer length are ignored and
     * missing ones leave zeros; byteValue keeps the low 8 bits, so 255 and 0x1FF both become 0xFF
     * and 256 becomes 0. Example: size 4 and "1, 0x02 3" give 01 02 03 00. A token that fails to
     * parse throws NumberFormatException after the new buffer is already assigned.
     */
    private void parseOutBytes(String outBytes, int transferType) {
        // Fill buffer with output data
        if(transferType == 1) {
            controlBuffer = new byte[controlBufferSize];

            if(!outBytes.equals("")) {
                String[] bytes = outBytes.split("\\s*(,|\\s)\\s*");
                // Convert given bytes into integers
                if(bytes.length > 0) {
                    // Copy integers into buffer as bytes and make sure buffer isn't overfilled
                    for (int i = Math.min(controlBuffer.length, bytes.length) - 1; i >= 0; i--) {
                        controlBuffer[i] = parseIntValue(bytes[i]).byteValue();
                    }
                }
            }
        } else {
            bulkBuffer = new byte[bulkBufferSize];

            if(!outBytes.equals("")) {
                String[] bytes = outBytes.split("\\s*(,|\\s)\\s*");
                // Convert given bytes into integers
                if(bytes.length > 0) {
                    // Copy integers into buffer as bytes and make sure buffer isn't overfilled
                    for (int i = Math.min(bulkBuffer.length, bytes.length) - 1; i >= 0; i--) {
                        bulkBuffer[i] = parseIntValue(bytes[i]).byteValue();
                    }
                }
            }
        }
    }

    // Parses string into buffer (string format is {bufferSize},{timeout},{index},{type},{request},{value},{outBytes} example: "100,1000,1,0x81,0x06,0x2200,0x01 0x02,0x03")
    private void parseControlSettings(String settings) {
        // Same layout as the bulk string with index, type, request and value in between. Size,
        // timeout and index are decimal, while type, request and value keep their entered text and
        // go through parseIntValue so hex works. Seven parts include out bytes; six mean none were
        // saved. Example: "100,1000,1,0x81,0x06,0x2200" sets type 129, request 6 and value 8704
        // and keeps the current out bytes.
        String[] values = settings.split(",");
        // Update values
        controlBufferSize = Integer.parseInt(values[0]);
        controlTimeout = Integer.parseInt(values[1]);
        controlIndex = Integer.parseInt(values[2]);
        controlTypeText = values[3];
        controlType = parseIntValue(controlTypeText);
        controlRequestText = values[4];
        controlRequest = parseIntValue(controlRequestText);
        controlValueText = values[5];
        controlValue = parseIntValue(controlValueText);

        if(values.length == 7) {
            controlOutBytes = values[6].replace("[comma]", ",");
        }

        // Parse actual bytes to buffer from outBytes
        parseOutBytes(controlOutBytes, 1);
    }

    // Either saves new values or overwrites old values of existing settings to history
    // This information can then be recalled on repeating read requests
    private void saveHistory(boolean updateIntervalOnly) {
        // Search for instance of this id
        int histNum = historyPrefs.getInt("HistTotal", 0);
        // History lives in the "history" preferences as entries numbered 0 to HistTotal - 1, each
        // under keys such as "3ID", "3Bulk", "3Ctrl" and "3Interval". The entry whose id equals
        // historyId is updated in place; otherwise a new one is added. Only the settings string of
        // the current transferType is written, and none when updateIntervalOnly is set, as from
        // onIntervalChanged.
        boolean saved = false;

        Log.v("TransferDataActivity", "history " + histNum);
        // Linear search over all stored entries; the first match is the one updated.
        for(int i = 0; i < histNum; i++) {
            if (historyId.equals(historyPrefs.getString(i + "ID", ""))) {
                // Update saved bulk settings to history (if it was the actual setting)
                if(!updateIntervalOnly) {
                    if (transferType == 0) {
                        historyEditor.putString(i + "Bulk", bulkSettingsString());
                    } else {
                        // Update saved control settings to history
                        historyEditor.putString(i + "Ctrl", controlSettingsString());
                    }
                }

                // Update saved interval to history
                historyEditor.putInt(i + "Interval", requestInterval);

                // apply commits the edits in memory and writes them to disk in the background, so
                // the main thread does not wait.
                historyEditor.apply();

                saved = true;
                break;
            }
        }

        if(!saved) {
            // Save to history
            if (histNum < 256) {
                historyEditor.putString(histNum + "ID", historyId);

                // Save bulk transfer settings to history (if it was the actual setting)
                if(!updateIntervalOnly) {
                    if (transferType == 0) {
                        historyEditor.putString(histNum + "Bulk", bulkSettingsString());
                    } else {
                        // Save control transfer settings to history
                        historyEditor.putString(histNum + "Ctrl", controlSettingsString());
                    }
                }

                // Save interval to history
                historyEditor.putInt(histNum + "Interval", requestInterval);

                // HistTotal grows only here, and only while below 256, so it never exceeds 256.
                historyEditor.putInt("HistTotal", histNum + 1);

                historyEditor.apply();

            } else {
                // History is full: shift elements one place to left and fill the last position
                for (int i = 0; i < 256; i++) {
                    historyEditor.putString((i - 1) + "ID", historyPrefs.getString(i + "ID", ""));
                    historyEditor.putString((i - 1) + "Bulk", historyPrefs.getString(i + "Bulk", ""));
                    historyEditor.putString((i - 1) + "Ctrl", historyPrefs.getString(i + "Ctrl", ""));
                    historyEditor.putInt((i - 1) + "Interval", historyPrefs.getInt(i + "Interval", 100));
                }

                // Update last history element
                historyEditor.putString(255 + "ID", historyId);
                // The last slot still holds the shifted entry's settings, which aren't this device's
                historyEditor.remove(255 + "Bulk").remove(255 + "Ctrl");

                // Save bulk transfer settings to history (if it was the actual setting)
                if(!updateIntervalOnly) {
                    if (transferType == 0) {
                        historyEditor.putString(255 + "Bulk", bulkSettingsString());
                    } else {
                        // Save control transfer settings to history
                        historyEditor.putString(255 + "Ctrl", controlSettingsString());
                    }
                }

                // Save interval to history
                historyEditor.putInt(255 + "Interval", requestInterval);

                historyEditor.apply();
            }
        }
    }

    private void updateNavButtons() {
        // While auto requests run every control is disabled, since each finished transfer moves
        // the view to the newest page anyway; otherwise the arrows follow the page position and
        // the number field needs at least two pages.
        int size = dataPages.size();
        previousButton.setEnabled(!autoRequestEnabled && currentPage > 0);
        nextButton.setEnabled(!autoRequestEnabled && currentPage < (size - 1));
        viewedRequestEdit.setEnabled(!autoRequestEnabled && size > 1);
    }

    // Loads history values into bulk and control settings variables
    private void loadHistory() {
        // Finds the entry for historyId and applies whichever saved settings strings are
        // non-empty, so an entry may restore bulk, control, both or only the interval. The parse
        // methods also rebuild the matching buffer at the loaded size.
        int histNum = historyPrefs.getInt("HistTotal", 0);
        for(int i = 0; i < histNum; i++) {
            if(historyId.equals(historyPrefs.getString(i + "ID", ""))) {
                String bulkSettings = historyPrefs.getString(i + "Bulk", "");
                String controlSettings = historyPrefs.getString(i + "Ctrl", "");

                if(!bulkSettings.equals("")) {
                    // Load saved bulk settings from history into values
                    parseBulkSettings(bulkSettings);
                }

                if(!controlSettings.equals("")) {
                    // Load saved control settings from history into values
                    parseControlSettings(controlSettings);
                }

                // Load saved interval from history into value
                requestInterval = historyPrefs.getInt(i + "Interval", requestInterval);
                historyEditor.apply();
                break;
            }
        }
    }

    // Show an error dialog to user - Ok button closes this activity
    private void showClosingDialog(String message) {
        // The message is kept in closingMessage so onSaveInstanceState can bring the dialog back
        // after a restart.
        closingMessage = message;

        messageDialog = new AlertDialog.Builder(appContext)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Entirely close the activity (and runs onDestroy)
                        finish();
                    }
                }).show();
    }

    /**
     * Inverse of parseBulkSettings: commas in the out bytes become "[comma]" so they aren't taken
     * for field separators. Example: size 64, timeout 500 and out bytes "1,2" give
     * "64,500,1[comma]2".
     */
    private String bulkSettingsString() {
        return bulkBufferSize + "," + bulkTimeout + "," + bulkOutBytes.replace(",", "[comma]");
    }

    /**
     * Inverse of parseControlSettings, with type, request and value in the text form the user
     * entered.
     */
    private String controlSettingsString() {
        return controlBufferSize + "," + controlTimeout + "," + controlIndex +
                "," + controlTypeText + "," + controlRequestText + "," + controlValueText + "," + controlOutBytes.replace(",", "[comma]");
    }

    // Disables apply button if fields aren't valid
    private void updateApplyButton() {
        // Called from every validation. configDialog is null until the first dialog is created;
        // all seven fields are checked, which also works in bulk mode because the hidden control
        // fields carry no error.
        if(configDialog != null) {
            Button button = configDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(button != null) {
                button.setEnabled(typeEdit.getError() == null && requestEdit.getError() == null && valueEdit.getError() == null &&
                        indexEdit.getError() == null && bufferSizeEdit.getError() == null && timeoutEdit.getError() == null && bytesEdit.getError() == null);
            }
        }
    }

    private void openDevice() {
        // Called from autoRequestTask once permission is granted. claimInterface with force true
        // detaches a kernel driver bound to the interface. On failure the flags are reset so later
        // runs do not treat the device as open, and the closing dialog ends the activity.
        deviceConnected = true;
        // Open the device and claim the interface
        connection = usbManager.openDevice(usbDevice);
        if (!connection.claimInterface(usbInterface, true)) {
            deviceActive = false;
            deviceConnected = false;
            permissionGranted = false;
            // onDestroy closes only an active device, so the unclaimed connection is closed here
            connection.close();
            showClosingDialog(getString(R.string.usbCantConnect2));
        }
    }

    /**
     * Requires currentPage to be a valid index into dataPages. Empty or single-space pages leave
     * the previous text on screen, and the copy item, once shown, is not hidden again here.
     */
    private void showCurrentPage() {
        String message = dataPages.get(currentPage);

        if(dataView != null && !message.equals("") && !message.equals(" ")) {
            dataView.setText(message);
        }

        if(!message.equals("") && copyMenuItem != null) {
            copyMenuItem.setVisible(true);
            copyMenuItem.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated below use it; the
        // result chooses lighter dividers and icons further down.
        boolean darkTheme = ActivityUtils.applyTheme(this);

        // The editor is kept for the activity's lifetime and shared by saveHistory and
        // loadHistory.
        historyPrefs = getSharedPreferences("history", Context.MODE_PRIVATE);
        historyEditor = historyPrefs.edit();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            findViewById(R.id.txtSending).setLabelFor(R.id.prgSending);
            findViewById(R.id.txtAutoRequest).setLabelFor(R.id.btnAutoRequest);
            findViewById(R.id.txtRequestInterval).setLabelFor(R.id.entInterval);
        }

        sendingLayout = findViewById(R.id.lytSendingRequest);

        autoRequestProgress = findViewById(R.id.prgAutoRequestTimer);

        if(darkTheme) {
            // Lighter divider lines for the dark theme.
            findViewById(R.id.viewDivider).setBackgroundColor(0x66ffffff);
            findViewById(R.id.viewDivider2).setBackgroundColor(0x66ffffff);
            findViewById(R.id.viewDivider3).setBackgroundColor(0x66ffffff);
        }

        dataView = findViewById(R.id.txtData);

        // The activity itself serves as context for receivers, dialogs and the USB service.
        appContext = this;

        // Request permission to use USB connection
        PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent("com.norriren.USB_Data.USB_PERMISSION"), ActivityUtils.getPendingIntentFlags());
        // Register the receiver
        permissionReceiverRegistered = true;
        // Registered well before the permission request below, so the reply has a receiver
        // waiting.
        appContext.registerReceiver(permissionReceiver, permissionFilter);

        // Register usb present receiver
        detachReceiverRegistered = true;
        // Watches for the device being unplugged while this screen exists.
        appContext.registerReceiver(detachReceiver, detachFilter);

        // Get the usb manager
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // Retrieve the HashMap of attached USB devices
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        // Get the usb device using the key passed in the intent
        UsbDevice device = deviceMap.get(getIntent().getExtras().getString("USB_key"));

        // The interval is checked on each text change rather than after it, and again by a filter
        // once the field is full.
        final EditText intervalEdit = findViewById(R.id.entInterval);
        intervalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onIntervalChanged(intervalEdit, s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The filter is appended after the existing ones, the same way addLengthFilter does it for
        // the dialog fields.
        InputFilter[] oldIntervalFilters = intervalEdit.getFilters();
        InputFilter[] intervalFilters = new InputFilter[oldIntervalFilters.length + 1];
        System.arraycopy(oldIntervalFilters, 0, intervalFilters, 0, oldIntervalFilters.length);
        final int maxLength = getResources().getInteger(R.integer.maxLength6);
        intervalFilters[intervalFilters.length - 1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                CharSequence charSequence = intervalEdit.getText();
                if (charSequence.length() >= maxLength) {
                    // Validate
                    onIntervalChanged(intervalEdit, charSequence);
                }

                // Accept the input unchanged
                return null;
            }
        };
        intervalEdit.setFilters(intervalFilters);

        ToggleButton autoRequestButton = findViewById(R.id.btnAutoRequest);
        autoRequestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The guard makes a toggle set to the state already held do nothing, so restoring
                // the button to its saved state does not post a second timer.
                if(autoRequestEnabled != isChecked) {
                    autoRequestEnabled = isChecked;

                    // Auto request may start/stop working
                    if(isChecked) {
                        // Turning on removes any pending request first and then waits one full
                        // interval before the first request; the progress redraw starts 1 ms
                        // later.
                        autoRequestHandler.removeCallbacks(autoRequestTask);
                        autoRequestDeadline = System.currentTimeMillis() + requestInterval;

                        autoRequestProgress.setMax(requestInterval);
                        autoRequestProgress.setProgress(0);

                        autoRequestHandler.postDelayed(autoRequestTask, requestInterval);
                        progressHandler.postDelayed(progressTask, 1);
                    } else {
                        // Turning off stops both timers and re-enables page navigation; a transfer
                        // already in progress still finishes but schedules nothing.
                        autoRequestHandler.removeCallbacks(autoRequestTask);
                        progressHandler.removeCallbacks(progressTask);

                        autoRequestProgress.setProgress(0);

                        updateNavButtons();
                    }
                }
            }
        });

        // Shared by the send button, the auto request timer and restarts. It first removes its own
        // pending posts so a duplicate doesn't run later. With permission but no connection it
        // opens the device; with a connection it starts a transfer unless the last one is still
        // running. Otherwise, with auto requests on, it tries again after one interval, which
        // covers waiting for the permission reply.
        autoRequestTask = new Runnable() {
            @Override
            public void run() {
                autoRequestHandler.removeCallbacks(this);
                if(deviceActive) {
                    if (!deviceConnected && permissionGranted) {
                        openDevice();
                    }

                    if (deviceConnected && connection != null) {
                        // Makes sure only one is executed at once
                        if(requestTask == null || !requestTask.running) {
                            requestTask = new TransferTask();
                            requestTask.execute();
                            runningTasks.add(requestTask);
                        }
                    } else if (autoRequestEnabled) {
                        autoRequestDeadline = System.currentTimeMillis() + requestInterval;

                        autoRequestProgress.setMax(requestInterval);
                        autoRequestProgress.setProgress(0);

                        autoRequestHandler.postDelayed(this, requestInterval);
                    }
                }
            }
        };

        // Redraws the countdown every 17 ms while auto requests are on and stops rescheduling once
        // they are off. Progress is the time elapsed in the interval: with an interval of 100 ms
        // and 30 ms left it shows 70. After the deadline passes the bar keeps its last value until
        // a new deadline is set.
        progressTask = new Runnable() {
            @Override
            public void run() {
                if(autoRequestEnabled) {
                    long time = System.currentTimeMillis();

                    if (autoRequestDeadline > time) {
                        long remTime = autoRequestDeadline - time;

                        autoRequestProgress.setProgress(requestInterval - (int) remTime);
                    }

                    progressHandler.postDelayed(this, 17);
                }
            }
        };

        // Load stuff
        if(savedInstanceState != null) {
            // A closing message saved by a previous instance suppresses the default dialog below
            // and is shown again further down.
            closingMessage = savedInstanceState.getString("closingDialog");
        }

        // No attached device has the given key, so nothing is set up for a transfer and the
        // closing dialog ends the activity.
        if(device == null) {
            deviceName = "";

            if (closingMessage == null) {
                showClosingDialog(getString(R.string.usbCantConnect));
            }
        } else {
            // Request permission to use the selected device
            usbManager.requestPermission(device, permissionIntent);

            // Load interface, endpoint and settings data for data transfer
            endpointNumber = getIntent().getExtras().getInt("USB_endpoint");
            interfaceNumber = getIntent().getExtras().getInt("USB_interface");
            configurationValue = getIntent().getExtras().getInt("USB_configuration");

            // Get selected interface and endpoint from selected device
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Configuration API was added in API 21
                usbInterface = device.getConfiguration(configurationValue).getInterface(interfaceNumber);
            } else {
                // Uses default setting
                usbInterface = device.getInterface(interfaceNumber);
            }

            // Endpoint is selected by its index in the interface
            endpoint = usbInterface.getEndpoint(endpointNumber);

            // Build the id used for loading and saving history
            if(device != null) {
                // historyId must be set before loadHistory and any saveHistory call, which compare
                // it against stored ids.
                historyId = buildDeviceId(device);
            }

            // The system device name identifies this device in detachReceiver.
            deviceName = device.getDeviceName();

            deviceActive = true;

            // Default parameters for control transfer
            controlIndex = interfaceNumber;
            // Control defaults come from the intent when given, otherwise the endpoint address as
            // request type and request 6 and value 8704 as in the field defaults; the index is the
            // interface number.
            controlType = getIntent().getExtras().getInt("USB_type", endpoint.getAddress());
            controlRequest = getIntent().getExtras().getInt("USB_request", 6);
            controlValue = getIntent().getExtras().getInt("USB_value", 8704);

            // Hex text forms for the dialog and the pages; 129 becomes "0x81" and 8704 becomes
            // "0x2200".
            controlTypeText = "0x" + Integer.toHexString(controlType);
            controlRequestText = "0x" + Integer.toHexString(controlRequest);
            controlValueText = "0x" + Integer.toHexString(controlValue);

            // Both sizes start from the intent or the endpoint's maximum packet size, and both
            // buffers are allocated so a transfer can run before any settings are applied.
            controlBufferSize = getIntent().getExtras().getInt("USB_buffer_size", endpoint.getMaxPacketSize());
            bulkBufferSize = controlBufferSize;
            controlBuffer = new byte[controlBufferSize];
            bulkBuffer = new byte[bulkBufferSize];
            transferType = getIntent().getExtras().getInt("USB_transfer_type", 0);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setTitle(getString(R.string.readDataTitleAPI21, ItemsFragment.describeDevice(device),
                        String.valueOf(configurationValue), String.valueOf(interfaceNumber), String.valueOf(endpointNumber)));
            } else {
                setTitle(getString(R.string.readDataTitle, ItemsFragment.describeDevice(device),
                        String.valueOf(interfaceNumber), String.valueOf(endpointNumber)));
            }

            // Keeps the screen on while this activity shows a device.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Load suggested settings for data transfer from history
            int interval = requestInterval;
            loadHistory();
            if(requestInterval != interval) {
                intervalEdit.setText(Integer.toString(requestInterval));
            }
        }

        if(savedInstanceState != null) {
            // Send error message to user before setting the whole layout up
            if(closingMessage != null) {
                showClosingDialog(closingMessage);
            }

            // Restore data that the user had received before activity restart
            ArrayList<String> restoredData = savedInstanceState.getStringArrayList("dataFromDevice");

            // The saved transfer type and auto request state override the intent and history
            // values.
            transferType = savedInstanceState.getInt("transferType", transferType);

            autoRequestEnabled = savedInstanceState.getBoolean("autoRequest", autoRequestEnabled);

            if(restoredData != null && restoredData.size() > 0) {
                dataPages = restoredData;
                // The saved index is used only together with its pages, so it stays within range
                // of the restored list.
                currentPage = savedInstanceState.getByte("currentDataPage", currentPage);
                showCurrentPage();
            }

            // A positive time left means a request was pending; it is posted again for that time,
            // and restoredFromState stops onStart from posting a second one.
            long remainingTime = savedInstanceState.getLong("restartHandler", -1);

            if(remainingTime > 0) {
                restoredFromState = true;

                if(autoRequestEnabled) {
                    autoRequestProgress.setMax(requestInterval);
                    autoRequestProgress.setProgress(0);
                }

                autoRequestDeadline = System.currentTimeMillis() + remainingTime;

                // Reload stopped ui handler event
                autoRequestHandler.postDelayed(autoRequestTask, remainingTime);
            }
        }

        // The radio buttons choose which settings the dialog edits and which transfer TransferTask
        // performs.
        RadioButton bulkTransferSelection = findViewById(R.id.rdbBulk);
        bulkTransferSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    transferType = 0;
                }
            }
        });
        RadioButton controlTransferSelection = findViewById(R.id.rdbControl);
        controlTransferSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    transferType = 1;
                }
            }
        });

        // autoRequestTask adds to this list; a post made earlier in onCreate runs only after
        // onCreate returns, when the list exists.
        runningTasks = new ArrayList<>();
        final Button button = findViewById(R.id.btnSendRequest);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Makes it so that requestTask is executed
                autoRequestDeadline = System.currentTimeMillis() + 1;
                autoRequestHandler.postDelayed(autoRequestTask, 1);
            }
        });
        nextButton = findViewById(R.id.btnNextRequest);
        previousButton = findViewById(R.id.btnPreviousRequest);

        if(darkTheme) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nextButton.setImageDrawable(getDrawable(R.drawable.ic_navigate_next_light));
                previousButton.setImageDrawable(getDrawable(R.drawable.ic_navigate_previous_light));
            } else {
                nextButton.setImageResource(R.drawable.ic_navigate_next_light);
                previousButton.setImageResource(R.drawable.ic_navigate_previous_light);
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nextButton.setImageDrawable(getDrawable(R.drawable.ic_navigate_next));
                previousButton.setImageDrawable(getDrawable(R.drawable.ic_navigate_previous));
            } else {
                nextButton.setImageResource(R.drawable.ic_navigate_next);
                previousButton.setImageResource(R.drawable.ic_navigate_previous);
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextButton.setTooltipText(getString(R.string.nextRequest));
            previousButton.setTooltipText(getString(R.string.prevRequest));
        }

        // When request button is first drawn - shadow can be drawn to buttons next to it
        ViewTreeObserver viewTreeObserver = button.getViewTreeObserver();
        // The first pass only sets firstDrawDone; a later pass with a measured button copies its
        // elevation to the two arrow buttons and removes the listener. Returning true lets each
        // draw go ahead.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Checks that the button has a size and has been drawn before
                if (button.getWidth() > 0 && button.getHeight() > 0 && firstDrawDone) {
                    button.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Here, button.getWidth() and button.getHeight() will not be 0
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // View elevation needs API 21.
                        float elevation = button.getElevation();

                        nextButton.setElevation(elevation);
                        previousButton.setElevation(elevation);
                    }
                }
                firstDrawDone = true;
                return true;
            }
        });

        requestCountView = findViewById(R.id.txtRequestCount);
        viewedRequestEdit = findViewById(R.id.entViewedRequest);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward only when a next page exists, then writes its 1-based
                // number into the field.
                if(dataPages.size() > 0 && currentPage < (dataPages.size() - 1)) {
                    currentPage++;
                    // This change shouldn't effect the current page change
                    followsUserInput = false;
                    // Change other interface elements accordingly
                    viewedRequestEdit.setError(null);
                    // Example: moving from index 1 to 2 writes "3"; the cursor goes to the end of
                    // the text.
                    viewedRequestEdit.setText(String.valueOf(currentPage + 1));
                    viewedRequestEdit.setSelection(viewedRequestEdit.getText().length());

                    updateNavButtons();
                    showCurrentPage();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back only when a previous page exists, using the same field
                // update as the next button.
                if(dataPages.size() > 0 && currentPage > 0) {
                    currentPage--;
                    // This change shouldn't effect the current page change
                    followsUserInput = false;
                    // Change other interface elements accordingly
                    viewedRequestEdit.setError(null);
                    viewedRequestEdit.setText(String.valueOf(currentPage + 1));
                    viewedRequestEdit.setSelection(viewedRequestEdit.getText().length());

                    updateNavButtons();
                    showCurrentPage();
                }
            }
        });

        // Starts from the restored page count, or 0 on a fresh start.
        requestCountView.setText(getString(R.string.requestCount, String.valueOf(dataPages.size())));

        viewedRequestEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Page changes are read as the text changes; afterTextChanged then marks later
                // edits as user input again.
                onRequestNumberChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // USER input has settled and can be accepted as a solid input
                followsUserInput = true;
            }
        });
        InputFilter[] oldFilters = viewedRequestEdit.getFilters();
        InputFilter[] filters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, filters, 0, oldFilters.length);
        // Same filter pattern as the interval field, with the request number's own limit.
        final int requestNumberMaxLength = getResources().getInteger(R.integer.maxLength2);
        filters[filters.length - 1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                CharSequence charSequence = viewedRequestEdit.getText();
                if (charSequence.length() >= requestNumberMaxLength) {
                    // Validate
                    onRequestNumberChanged(charSequence);
                }

                // Accept the input unchanged
                return null;
            }
        };
        viewedRequestEdit.setFilters(filters);

        Button configRequestButton = findViewById(R.id.btnConfigRequest);
        configRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog for the selected transfer type; bulk passes no index, type,
                // request or value since those fields are hidden.
                if(transferType == 1) {
                    showConfigDialog(controlTimeout, controlBufferSize, controlIndex, controlTypeText, controlRequestText, controlValueText, controlOutBytes);
                } else {
                    showConfigDialog(bulkTimeout, bulkBufferSize, 0, null, null, null, bulkOutBytes);
                }
            }
        });

        // With no pages, both arrows and the number field start disabled; restored pages enable
        // them as their position allows.
        updateNavButtons();

        ActivityUtils.disableTouchFocusBlock(this);
    }

    /**
     * Only a detach of this activity's device, matched by device name, counts. The interface is
     * released and the connection closed, deviceActive goes false so autoRequestTask and onDestroy
     * leave the connection alone, the closing dialog ends the activity and the receiver removes
     * itself.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    if(device.getDeviceName().equals(deviceName)) {
                        // Lost connection to device
                        deviceActive = false;
                        if(connection != null) {
                            if (usbInterface != null) {
                                connection.releaseInterface(usbInterface);
                            }
                            connection.close();
                        }

                        showClosingDialog(getString(R.string.usbDetached));

                        detachReceiverRegistered = false;
                        context.unregisterReceiver(this);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_read_data, menu);
        // The copy item stays hidden until a non-empty page exists; showCurrentPage shows it when
        // such a page arrives after the menu is created.
        copyMenuItem = menu.findItem(R.id.itmCopy);

        if(dataPages.size() > 0 && !dataPages.get(currentPage).equals("")) {
            copyMenuItem.setVisible(true);
            copyMenuItem.setEnabled(true);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The static flags are reset here because they would otherwise carry over to the next
        // instance of this activity.
        permissionGranted = false;
        deviceConnected = false;
        if(detachReceiverRegistered) {
            detachReceiverRegistered = false;
            appContext.unregisterReceiver(detachReceiver);
        }
        if(permissionReceiverRegistered) {
            permissionReceiverRegistered = false;
            appContext.unregisterReceiver(permissionReceiver);
        }
        // Only an active device still holds a claimed interface here; after a detach or a failed
        // claim the connection was already closed.
        if(deviceActive && connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            // Opens the project's page through ActivityUtils.
            case R.id.itmBuyFull:
                ActivityUtils.openProjectLink(this);
                break;
            case R.id.itmCopy:
                // Copy opened data to clipboard
                String readData = dataPages.get(currentPage);
                if(!readData.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    if(clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.copyLabel, deviceName), readData);
                        clipboard.setPrimaryClip(clip);

                        // From Android 13 the system shows its own notice when the clipboard
                        // changes, so the toast is shown only below that level.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            Toast.makeText(this, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
                        }
                        // A successful copy leaves the switch here; an empty page or a missing
                        // clipboard falls through to the error toast.
                        break;
                    }
                }

                Toast.makeText(this, getString(R.string.copyErrorToast), Toast.LENGTH_SHORT).show();

                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The closing message is saved only while its dialog is on screen.
        if(messageDialog != null && messageDialog.isShowing()) {
            state.putString("closingDialog", closingMessage);
        }

        state.putByte("currentDataPage", currentPage);
        // The whole page list goes into the bundle, up to 99 pages.
        state.putStringArrayList("dataFromDevice", dataPages);

        state.putInt("transferType", transferType);

        state.putBoolean("autoRequest", autoRequestEnabled);

        // Only a future deadline is saved; onCreate then reposts the request after the time left.
        long timeTillAutoRequest = autoRequestDeadline - System.currentTimeMillis();

        if(timeTillAutoRequest > 0) {
            state.putLong("restartHandler", timeTillAutoRequest);
        }
    }

    @Override
    public void onStart() {
        // Receivers are registered again after onStop removed them; the flags avoid registering
        // twice on the first start after onCreate.
        if(!permissionReceiverRegistered) {
            permissionReceiverRegistered = true;
            appContext.registerReceiver(permissionReceiver, permissionFilter);
        }

        if(!detachReceiverRegistered) {
            detachReceiverRegistered = true;
            appContext.registerReceiver(detachReceiver, detachFilter);
        }

        // This code runs whenever this activity needs to be redrawn (also on start)
        if(autoRequestEnabled) {
            // When no timer is posted yet, the request resumes with the time left at onStop, or
            // after 1 ms when none was saved. Example: stopped 40 ms before a request, it is
            // posted again 40 ms after the restart.
            if (!restoredFromState) {
                long remainingTime = Math.max(1, savedRemainingTime);

                autoRequestDeadline = System.currentTimeMillis() + remainingTime;

                autoRequestProgress.setMax(requestInterval);
                autoRequestProgress.setProgress(0);

                autoRequestHandler.postDelayed(autoRequestTask, remainingTime);
            } // Else the event already exists

            progressHandler.postDelayed(progressTask, 1);
        }

        super.onStart();

        // From here on onStart skips posting until onStop clears the flag again.
        restoredFromState = true;
    }

    @Override
    public void onStop() {
        if(permissionReceiverRegistered) {
            permissionReceiverRegistered = false;
            appContext.unregisterReceiver(permissionReceiver);
        }
        if(detachReceiverRegistered) {
            detachReceiverRegistered = false;
            appContext.unregisterReceiver(detachReceiver);
        }

        // Both timers stop while the activity is not visible.
        autoRequestHandler.removeCallbacks(autoRequestTask);
        progressHandler.removeCallbacks(progressTask);

        // Cancel running transfer tasks
        for(TransferTask task : runningTasks) {
            // Cancelling with true allows the background thread to be interrupted during the
            // transfer.
            task.cancel(true);
        }
        // The list is emptied and requestTask cleared, so the next autoRequestTask after a restart
        // starts a new transfer even if a cancelled one has not finished.
        runningTasks.removeAll(runningTasks);

        requestTask = null;

        // The time left is kept for onStart; an overdue deadline leaves the previous saved value
        // in place.
        long timeTillAutoRequest = autoRequestDeadline - System.currentTimeMillis();

        if(timeTillAutoRequest > 0) {
            savedRemainingTime = timeTillAutoRequest;
        }

        // Possible auto request UI handler runnable to be rescheduled
        restoredFromState = false;

        super.onStop();
    }

    private class TransferTask extends AsyncTask {
        /**
         * Set on the main thread in onPreExecute and cleared in onPostExecute; autoRequestTask
         * reads it to keep transfers from overlapping.
         */
        boolean running = false;
        @Override
        protected Void doInBackground(final Object[] params) {
            // Runs on a background thread. The buffer is rebuilt from the settings text, so the
            // out bytes occupy its start and the rest is zero, and one bulk or control transfer
            // then uses that buffer. The result is the number of bytes transferred, or negative on
            // failure.
            int result;

            // Send (and read inward data from IN endpoint if USB_DIR_IN is on)
            if(transferType == 0) {
                // Prepare bulk data
                parseOutBytes(bulkOutBytes, transferType);
                result = connection.bulkTransfer(endpoint, bulkBuffer, bulkBufferSize, bulkTimeout);
            } else {
                // Prepare control data
                parseOutBytes(controlOutBytes, transferType);
                result = connection.controlTransfer(controlType, controlRequest, controlValue, controlIndex, controlBuffer, controlBufferSize, controlTimeout);
            }

            // The timestamp records when the transfer finished.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String currentDateTime = simpleDateFormat.format(Calendar.getInstance().getTime());

            String writeText;
            // The page starts with the transfer kind and its settings, followed by the out bytes
            // when any were set.
            if(transferType == 0) {
                writeText = getString(R.string.bulkTransfer) + "\n" + getString(R.string.requestInfoBulk, String.valueOf(bulkBufferSize), String.valueOf(bulkTimeout)) + "\n\n";
                if(bulkOutBytes != null && !bulkOutBytes.equals("")) {
                    writeText += getString(R.string.outBytes) + "\n" + bulkOutBytes + "\n\n";
                }
            } else {
                writeText = getString(R.string.controlTransfer) + "\n" + getString(R.string.requestInfo, controlTypeText, controlRequestText, controlValueText, String.valueOf(controlBufferSize), String.valueOf(controlTimeout), String.valueOf(controlIndex)) + "\n\n";
                if(controlOutBytes != null && !controlOutBytes.equals("")) {
                    writeText += getString(R.string.outBytes) + "\n" + controlOutBytes + "\n\n";
                }
            }

            // Show data to user
            if(result >= 0) {
                // The bytes received are at the start of the buffer used by this transfer type.
                byte[] byteData = (transferType == 1) ? controlBuffer : bulkBuffer;

                writeText += getString(R.string.resultBin) + "\n";
                for(int i = 0; i < result; i++) {
                    if(i > 0) {
                        writeText += " ";
                    }
                    // Adding 256 and taking the remainder turns a signed byte into 0 to 255, and
                    // padding to eight digits shows every bit. Example: byte -1 gives 255 and
                    // "11111111", byte 5 gives "00000101".
                    writeText += String.format("%8s", Integer.toBinaryString((byteData[i] + 256) % 256)).replace(' ', '0');
                }

                writeText += "\n\n" + getString(R.string.resultHex) + "\n";
                for(int i = 0; i < result; i++) {
                    if(i > 0) {
                        writeText += " ";
                    }
                    // Same conversion in two hex digits: byte -1 gives "ff" and byte 5 gives "05".
                    writeText += String.format("%2s", Integer.toHexString((byteData[i] + 256) % 256)).replace(' ', '0');
                }

                writeText += "\n\n" + getString(R.string.time, currentDateTime);
            } else {
                // A negative result is shown as an error with its value instead of data.
                writeText += getString(R.string.transferError, String.valueOf(result));

                writeText += "\n\n" + getString(R.string.time, currentDateTime);
            }

            // The pages are read on the main thread, so they are changed there too, before
            // onPostExecute runs
            final String page = writeText;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The size is taken before adding, so once 99 pages exist each new page pushes
                    // out the oldest and the list stays at 99.
                    int size = dataPages.size();

                    // Show written data to the user
                    dataPages.add(page);

                    // Removes old pages if too many existed already
                    if (size > 98) {
                        dataPages.remove(0);
                    }
                }
            });

            return null;
        }

        /**
         * Runs on the main thread before the transfer, so running is already true when
         * autoRequestTask next checks it.
         */
        @Override
        protected void onPreExecute() {
            // Start working on the request
            running = true;
            // Show preparing/loading layout
            sendingLayout.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        /**
         * Runs on the main thread after the page runnable posted from doInBackground, so dataPages
         * already holds the new page. With auto requests on, the next one is posted a full
         * interval after this transfer ends, so the interval is counted from the end of each
         * transfer. It then jumps to the newest page and syncs the number field and buttons.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Check if the task was cancelled
            if(!this.isCancelled()) {
                // Show prepared/loaded layout
                sendingLayout.setVisibility(View.GONE);

                if(autoRequestEnabled) {
                    autoRequestDeadline = System.currentTimeMillis() + requestInterval;

                    autoRequestProgress.setMax(requestInterval);
                    autoRequestProgress.setProgress(0);

                    autoRequestHandler.postDelayed(autoRequestTask, requestInterval);
                }

                // Update request count
                requestCountView.setText(getString(R.string.requestCount, String.valueOf(dataPages.size())));
                // Always jump to latest "page"
                currentPage = (byte) (dataPages.size() - 1);
                // Update text views to show current page
                showCurrentPage();
                // This change shouldn't effect the current page change
                followsUserInput = false;
                // Change other interface elements accordingly
                viewedRequestEdit.setError(null);
                // Example: with 5 pages currentPage is 4 and the field shows "5".
                viewedRequestEdit.setText(String.valueOf(currentPage + 1));
                viewedRequestEdit.setSelection(viewedRequestEdit.getText().length());
                // Update buttons
                updateNavButtons();
                // Remove task from list
                runningTasks.remove(this);
            }
            // Make sure to update the task variable after this
            running = false;
        }
    }
}
