/*
 * Shows every descriptor field of one attached USB device as nested configuration, interface and
 * endpoint rows. The device is picked by its position in the UsbManager device list, and the same
 * content is built as indented plain text in detailsText for copying. onCreateView fills the
 * device rows, then either loops over configurations or lists the device's interfaces directly,
 * calling addInterfaceViews for each; that method also wires every endpoint button to open
 * TransferDataActivity. Two broadcast receivers share this state: one asks for USB permission to
 * reveal the serial number, the other reacts when the shown device detaches. The host is
 * MainActivity, whose copy menu item is kept in step, or DetailsActivity.
 */
package com.norriren.usbhostlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class DeviceDetailsFragment extends Fragment {
    /**
     * Ties the permission PendingIntent to permissionFilter, so permissionReceiver only sees this
     * fragment's own request results.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.USB_Data.USB_PERMISSION";

    /**
     * Set in onCreateView and reused by addInterfaceViews, so that method must only run after
     * onCreateView has assigned it.
     */
    private LayoutInflater inflater = null;
    /**
     * Row views are kept per configuration, then per interface, then per endpoint. They start
     * empty and are replaced while the device is read.
     */
    private View[] configViews = new View[0];
    private View[][] interfaceViews = new View[0][0];
    private View[][][] endpointViews = new View[0][0][0];
    /**
     * Interface count of the configuration being built. addInterfaceViews reads this field instead
     * of taking a parameter, so it must be set before each call.
     */
    private int interfaceCount = 0;
    private UsbDevice device;
    /**
     * deviceName is matched against detach broadcasts; deviceKey is the device list key handed to
     * TransferDataActivity.
     */
    private String deviceName, deviceKey;
    private int vendorId, productId;
    private String productName = null, manufacturerName = null;
    /**
     * Stays 0 below Lollipop or for a device with no configurations, which routes both the layout
     * and addInterfaceViews to the device-level interface list.
     */
    private int configurationCount = 0;
    private Button serialNumberButton;
    private TextView serialNumberView;
    private Intent transferIntent;
    private View detailsView;
    /**
     * Plain-text copy of everything shown, one field per line, tab-indented by nesting depth, with
     * an empty line between sibling blocks.
     */
    final StringBuilder detailsText = new StringBuilder();
    /**
     * Caption for the shown device; it stays empty until a device at the index is found.
     */
    String title = "";

    /**
     * Index -1 yields an empty placeholder pane; any other value selects that position in the
     * device list.
     */
    public static DeviceDetailsFragment newInstance(int index) {
        DeviceDetailsFragment f = new DeviceDetailsFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nowhere to attach the view, so none is built and
        // nothing is registered.
        if (container == null) {
            return null;
        }

        final Context activity = getActivity();
        final int index = getIndex();

        ScrollView scroller;
        // Placeholder path: it returns before the detach receiver is registered and before
        // detailsView is set, which onDestroyView relies on.
        if (index == -1) {
            scroller = new ScrollView(activity);
            scroller.setFillViewport(true);
            return scroller;
        } else{
            // The copy item is hidden while details are built. It is shown again at the end only
            // if a device exists at this index, so an out-of-range index leaves it hidden.
            if (activity.getClass() == MainActivity.class) {
                if (((MainActivity) activity).copyMenuItem != null) {
                    ((MainActivity) activity).copyMenuItem.setVisible(false);
                    ((MainActivity) activity).copyMenuItem.setEnabled(false);
                }
            }
        }

        inflater = LayoutInflater.from(activity);
        scroller = new ScrollView(activity);
        detailsView = inflater.inflate(R.layout.activity_details, null);
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This is registered before the index is checked. It is unregistered by the receiver
        // itself once the shown device detaches, or with the view in onDestroyView.
        activity.registerReceiver(detachReceiver, filter);
        receiverActive = true;

        // The index must fall inside the current list, or the scroller is returned empty. For
        // example, with two devices index 1 passes (2 >= 2) and index 2 fails.
        if (deviceList.size() >= (index + 1)) {

            // The index is a position in the key set's iteration order, not in any sorted order.
            deviceKey = deviceList.keySet().toArray()[index].toString();
            device = deviceList.get(deviceKey);

            deviceName = device.getDeviceName();
            vendorId = device.getVendorId();
            productId = device.getProductId();

            TextView deviceNameView, vendorIdView, productIdView, classView, protocolView, configsOrInterfacesView, deviceIdView, versionView, manufacturerNameView;
            TextView productNameView;
            deviceNameView = detailsView.findViewById(R.id.txtDeviceName);
            deviceIdView = detailsView.findViewById(R.id.txtDeviceId);
            vendorIdView = detailsView.findViewById(R.id.txtVendorId);
            productIdView = detailsView.findViewById(R.id.txtProductId);
            versionView = detailsView.findViewById(R.id.txtVersion);
            manufacturerNameView = detailsView.findViewById(R.id.txtManufacturerName);
            productNameView = detailsView.findViewById(R.id.txtProductName);
            serialNumberView = detailsView.findViewById(R.id.txtSerialNumber);
            serialNumberButton = detailsView.findViewById(R.id.btnSerialNumber);
            configsOrInterfacesView = detailsView.findViewById(R.id.txtConfigsOrInterfaces);
            classView = detailsView.findViewById(R.id.txtClass);
            protocolView = detailsView.findViewById(R.id.txtProtocol);

            // Each row's text is appended right after it is set, so detailsText keeps the
            // on-screen order.
            deviceNameView.setText(getString(R.string.device, deviceName));
            this.title = getString(R.string.usbDevice, deviceName);
            detailsText.append(deviceNameView.getText());

            // Manufacturer and product names need API 21. Below that their rows are hidden and
            // left out of the text, and a null value is shown as the word "null".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manufacturerName = device.getManufacturerName();
                manufacturerNameView.setText(getString(R.string.manufacturerName, manufacturerName == null ? "null" : manufacturerName));
                detailsText.append("\n").append(manufacturerNameView.getText());

                productName = device.getProductName();
                productNameView.setText(getString(R.string.productName, productName == null ? "null" : productName));
                detailsText.append("\n").append(productNameView.getText());
            } else {
                manufacturerNameView.setVisibility(View.GONE);
                productNameView.setVisibility(View.GONE);
            }

            // IDs are printed as lowercase hex with no padding; for example, vendor 1133 gives
            // "0x46d".
            vendorIdView.setText(getString(R.string.vendorId, "0x" + Integer.toHexString(vendorId)));
            detailsText.append("\n").append(vendorIdView.getText());
            productIdView.setText(getString(R.string.productId, "0x" + Integer.toHexString(productId)));
            detailsText.append("\n").append(productIdView.getText());
            deviceIdView.setText(getString(R.string.deviceId, String.valueOf(device.getDeviceId())));
            detailsText.append("\n").append(deviceIdView.getText());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String version = device.getVersion();
                versionView.setText(getString(R.string.deviceVersion, version == null ? "null" : version));
                detailsText.append("\n").append(versionView.getText());
            } else {
                versionView.setVisibility(View.GONE);
            }

            // Below API 21 the serial row is hidden. From Android 10 (Q), reading the serial needs
            // USB permission, so without it a button is shown instead and the serial stays out of
            // the text until permissionReceiver adds it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !usbManager.hasPermission(device)) {
                    serialNumberButton.setVisibility(View.VISIBLE);
                    serialNumberView.setVisibility(View.GONE);

                    serialNumberButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The receiver is registered on the click and unregisters itself on
                            // the first matching broadcast it gets.
                            activity.registerReceiver(permissionReceiver, permissionFilter);
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), ActivityUtils.getPendingIntentFlags());
                            usbManager.requestPermission(device, permissionIntent);
                        }
                    });
                } else {
                    String serialNumber = device.getSerialNumber();
                    serialNumberView.setText(getString(R.string.serialNumber, serialNumber == null ? "null" : serialNumber));
                    detailsText.append("\n").append(serialNumberView.getText());
                }
            } else {
                serialNumberView.setVisibility(View.GONE);
            }

            classView.setText(getString(R.string.deviceClass, describeDeviceClass(device.getDeviceClass())));
            detailsText.append("\n").append(classView.getText());
            protocolView.setText(getString(R.string.protocol, String.valueOf(device.getDeviceProtocol())));
            detailsText.append("\n").append(protocolView.getText());

            // getConfigurationCount exists only from API 21. Below that configurationCount stays 0
            // and the else branch lists the device's interfaces.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                configurationCount = device.getConfigurationCount();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && configurationCount > 0) {
                configsOrInterfacesView.setText(getString(R.string.configurations, String.valueOf(configurationCount)));
                detailsText.append("\n").append(configsOrInterfacesView.getText());
                configViews = new View[configurationCount];
                // Each configuration gets its own row in the layout. Text blocks after the first
                // are separated by an empty line.
                for (int configIndex = 0; configIndex < configurationCount; configIndex++) {
                    if (configIndex != 0) {
                        detailsText.append("\n");
                    }

                    TextView idView, nameView, maxPowerView, remoteWakeupView, selfPoweredView, interfaceCountView;

                    UsbConfiguration configuration = device.getConfiguration(configIndex);
                    // Stored in the field because the addInterfaceViews call at the end of this
                    // iteration reads it for this configuration.
                    interfaceCount = device.getConfiguration(configIndex).getInterfaceCount();

                    // The arrays are sized from the current configuration's interface count before
                    // its interfaces are added.
                    interfaceViews = new View[configurationCount][interfaceCount];
                    endpointViews = new View[configurationCount][interfaceCount][0];

                    configViews[configIndex] = inflater.inflate(R.layout.layout_usb_configuration, null);
                    ((LinearLayout) detailsView.findViewById(R.id.lytConfigsOrInterfaces)).addView(configViews[configIndex]);

                    idView = configViews[configIndex].findViewById(R.id.txtId);
                    idView.setText(getString(R.string.id, String.valueOf(configuration.getId())));
                    detailsText.append("\n\t").append(idView.getText());

                    nameView = configViews[configIndex].findViewById(R.id.txtName);
                    nameView.setText(getString(R.string.name, configuration.getName() == null ? "null" : configuration.getName()));
                    detailsText.append("\n\t").append(nameView.getText());

                    maxPowerView = configViews[configIndex].findViewById(R.id.txtMaxPower);
                    maxPowerView.setText(getString(R.string.maxPower, String.valueOf(configuration.getMaxPower())));
                    detailsText.append("\n\t").append(maxPowerView.getText());

                    remoteWakeupView = configViews[configIndex].findViewById(R.id.txtRemoteWakeup);
                    remoteWakeupView.setText(getString(R.string.remoteWakeup, String.valueOf(configuration.isRemoteWakeup())));
                    detailsText.append("\n\t").append(remoteWakeupView.getText());

                    selfPoweredView = configViews[configIndex].findViewById(R.id.txtSelfPowered);
                    selfPoweredView.setText(getString(R.string.selfPowered, String.valueOf(configuration.isSelfPowered())));
                    detailsText.append("\n\t").append(selfPoweredView.getText());

                    interfaceCountView = configViews[configIndex].findViewById(R.id.txtInterfaceCount);
                    interfaceCountView.setText(getString(R.string.interfaceCount, String.valueOf(interfaceCount)));
                    detailsText.append("\n\t").append(interfaceCountView.getText());

                    // Configuration lines carry one tab, so the extra tab nests interface lines
                    // beneath them.
                    addInterfaceViews(configIndex, "\t");
                }
            } else {
                // Fallback when no configurations are read: interfaces come straight from the
                // device and are stored under slot 0 with no extra indent.
                interfaceCount = device.getInterfaceCount();

                configsOrInterfacesView.setText(getString(R.string.interfaceCount, String.valueOf(interfaceCount)));
                detailsText.append("\n").append(configsOrInterfacesView.getText());

                interfaceViews = new View[1][interfaceCount];
                endpointViews = new View[1][interfaceCount][0];

                addInterfaceViews(0, "");
            }

            // Pixels divided by density gives dp, truncated to int, and applyDimension turns that
            // back into pixels. For example, 16dp at density 2.0 goes 32px, then 16, then 32px.
            float density = getResources().getDisplayMetrics().density;
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (getResources().getDimension(R.dimen.activity_horizontal_margin) / density), metrics);
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (getResources().getDimension(R.dimen.activity_vertical_margin) / density), metrics);
            detailsView.setPadding(left, top, left, top);

            scroller.addView(detailsView);

            // The host learns the selection only after a device's rows are built. MainActivity
            // gets this fragment and the index and shows the copy item; any other host is cast to
            // DetailsActivity.
            if (activity.getClass() == MainActivity.class) {
                ((MainActivity) getActivity()).setDetailsFragment(this);
                ((MainActivity) getActivity()).lastIndex = index;
                if (((MainActivity) activity).copyMenuItem != null) {
                    ((MainActivity) activity).copyMenuItem.setVisible(true);
                    ((MainActivity) activity).copyMenuItem.setEnabled(true);
                }
            } else {
                ((DetailsActivity) getActivity()).selectedIndex = index;
            }
        }

        return scroller;
    }

    @Override
    public void onDestroyView() {
        // receiverActive stops a second unregister when detachReceiver has already unregistered
        // itself.
        super.onDestroyView();
        // Only a view with details registered the detach receiver
        if (receiverActive && detailsView != null) {
            // Cleared so the flag matches the registration state, which detachReceiver also checks
            // before it unregisters.
            receiverActive = false;
            getActivity().unregisterReceiver(detachReceiver);
        }
    }

    /**
     * Pads to at least 8 binary digits without truncating: 5 gives "00000101" and 129 gives
     * "10000001". A value above 255 keeps all of its digits.
     */
    private String toPaddedBinary(int b) {
        StringBuilder result = new StringBuilder(Integer.toBinaryString(b));
        while (result.length() < 8) {
            result.insert(0, "0");
        }
        return result.toString();
    }

    private final IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
    /**
     * Receives the result of the serial number button's request. On a grant it swaps the button
     * for the serial row and inserts that line into detailsText where onCreateView would have put
     * it. A denial changes nothing, and the button can be pressed again.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.Q)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Unregistering here pairs with the registration made on each button click.
                    context.unregisterReceiver(this);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        serialNumberButton.setVisibility(View.GONE);
                        serialNumberView.setVisibility(View.VISIBLE);
                        String serialNumber = device.getSerialNumber();
                        serialNumberView.setText(getString(R.string.serialNumber, serialNumber == null ? "null" : serialNumber));
                        // Insert the serial number line before the device class line
                        String preString = getString(R.string.deviceClass, "");
                        // The label is formatted with an empty value and searched for. indexOf
                        // returns the first match, which is the device class line because
                        // interface class lines, using the same label, come later in the text.
                        int pos = detailsText.indexOf(preString);
                        // A replace whose start and end are equal inserts the text at that
                        // position without removing anything.
                        detailsText.replace(pos, pos, serialNumberView.getText() + "\n");
                    }
                }
            }
        }
    };

    private boolean receiverActive = true;
    /**
     * Hears every device detach but acts only for the device shown here, matched by its device
     * name.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    String deviceName = usbDevice.getDeviceName();
                    if (deviceName.equals(DeviceDetailsFragment.this.deviceName)) {
                        // The flag keeps this unregister and the one in onDestroyView from both
                        // running.
                        if (receiverActive) {
                            receiverActive = false;
                            context.unregisterReceiver(this);
                        }
                        // getActivity is null once the fragment is detached. MainActivity
                        // refreshes its details pane and drops its reference to this fragment; any
                        // other host is finished.
                        Activity activity = getActivity();
                        if (activity != null) {
                            if (activity.getClass() == MainActivity.class) {
                                ((MainActivity) activity).refreshDetailsPane();
                                ((MainActivity) activity).setDetailsFragment(null);
                            } else {
                                activity.finish();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the rows for each interface of configIndex and their endpoints, and appends their
     * text. The prefix indent is added after the base tab of every line. It uses the interfaceCount
     * field, so the caller must set that first.
     */
    private void addInterfaceViews(int configIndex, String indent) {
        // With zero interfaces no rows and no text are added.
        if (interfaceCount > 0) {
            interfaceViews[configIndex] = new View[interfaceCount];
            for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
                TextView idView, nameView, classView, subclassView, protocolView, altSettingView, endpointsView;

                interfaceViews[configIndex][interfaceIndex] = inflater.inflate(R.layout.layout_usb_interface, null);
                // When configuration rows exist, interfaces go inside that configuration's row;
                // otherwise they go straight into the details layout.
                if (configViews != null && configViews.length > 0) {
                    ((LinearLayout) configViews[configIndex].findViewById(R.id.lytInterfaces)).addView(interfaceViews[configIndex][interfaceIndex]);
                } else {
                    ((LinearLayout) detailsView.findViewById(R.id.lytConfigsOrInterfaces)).addView(interfaceViews[configIndex][interfaceIndex]);
                }

                idView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtId);
                endpointsView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtEndpoints);
                classView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtClass);
                protocolView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtProtocol);
                subclassView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtSubclass);
                nameView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtName);
                altSettingView = interfaceViews[configIndex][interfaceIndex].findViewById(R.id.txtAltSetting);

                UsbInterface usbInterface;
                // Both tests are needed: getConfiguration exists only from API 21, and a zero
                // configurationCount means the fallback listing that uses device-level interfaces.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && configurationCount != 0) {
                    usbInterface = device.getConfiguration(configIndex).getInterface(interfaceIndex);
                } else {
                    usbInterface = device.getInterface(interfaceIndex);
                }

                int endpointCount = usbInterface.getEndpointCount();

                idView.setText(getString(R.string.id, String.valueOf(usbInterface.getId())));
                endpointsView.setText(getString(R.string.endpoints, String.valueOf(endpointCount)));
                classView.setText(getString(R.string.deviceClass, describeDeviceClass(usbInterface.getInterfaceClass())));
                protocolView.setText(getString(R.string.protocol, String.valueOf(usbInterface.getInterfaceProtocol())));
                subclassView.setText(getString(R.string.subclass, String.valueOf(usbInterface.getInterfaceSubclass())));

                // Name and alternate setting need API 21. Below that they are hidden, and the text
                // skips them as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String name = usbInterface.getName();
                    nameView.setText(getString(R.string.name, name == null ? "null" : name));
                    altSettingView.setText(getString(R.string.altSetting, String.valueOf(usbInterface.getAlternateSetting())));
                } else {
                    nameView.setVisibility(View.GONE);
                    altSettingView.setVisibility(View.GONE);
                }

                if (interfaceIndex != 0) {
                    detailsText.append("\n");
                }
                // Interface lines get a tab plus the indent, endpoint lines two tabs, and number
                // and direction three, nesting them under the address line. Under a configuration,
                // for example, an endpoint number line starts with four tabs.
                detailsText.append("\n\t").append(indent).append(idView.getText());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    detailsText.append("\n\t").append(indent).append(nameView.getText());
                    detailsText.append("\n\t").append(indent).append(altSettingView.getText());
                }
                detailsText.append("\n\t").append(indent).append(classView.getText());
                detailsText.append("\n\t").append(indent).append(subclassView.getText());
                detailsText.append("\n\t").append(indent).append(protocolView.getText());
                detailsText.append("\n\t").append(indent).append(endpointsView.getText());

                if (endpointCount > 0) {

                    // Arrays for this interface's endpoints are created just before its endpoint
                    // rows are inflated.
                    endpointViews[configIndex] = new View[interfaceCount][endpointCount];
                    endpointViews[configIndex][interfaceIndex] = new View[endpointCount];
                    for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                        TextView addressView, maxPacketSizeView, directionView, intervalView, typeView, numberView, attributesView;

                        endpointViews[configIndex][interfaceIndex][endpointIndex] = inflater.inflate(R.layout.layout_usb_endpoint, null);
                        ((LinearLayout) interfaceViews[configIndex][interfaceIndex].findViewById(R.id.lytEndpoints)).addView(endpointViews[configIndex][interfaceIndex][endpointIndex]);

                        addressView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtAddress);
                        attributesView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtAttributes);
                        directionView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtDirection);
                        numberView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtNumber);
                        intervalView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtInterval);
                        maxPacketSizeView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtMaxPacketSize);
                        typeView = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.txtType);

                        UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);

                        // Address and attributes are shown in hex and as 8-digit binary; for
                        // example, address 129 reads "0x81 (10000001)".
                        addressView.setText(getString(R.string.address, "0x" + Integer.toHexString(endpoint.getAddress()) + " (" + toPaddedBinary(endpoint.getAddress()) + ")"));
                        attributesView.setText(getString(R.string.attributes, "0x" + Integer.toHexString(endpoint.getAttributes()) + " (" + toPaddedBinary(endpoint.getAttributes()) + ")"));
                        directionView.setText(getString(R.string.direction, describeDirection(endpoint.getDirection())));
                        numberView.setText(getString(R.string.number, String.valueOf(endpoint.getEndpointNumber())));
                        intervalView.setText(getString(R.string.interval, String.valueOf(endpoint.getInterval())));
                        maxPacketSizeView.setText(getString(R.string.maxPacketSize, String.valueOf(endpoint.getMaxPacketSize())));
                        typeView.setText(getString(R.string.type, describeTransferType(endpoint.getType())));

                        if (endpointIndex != 0) {
                            detailsText.append("\n");
                        }
                        detailsText.append("\n\t\t").append(indent).append(addressView.getText());
                        detailsText.append("\n\t\t\t").append(indent).append(numberView.getText());
                        detailsText.append("\n\t\t\t").append(indent).append(directionView.getText());
                        detailsText.append("\n\t\t").append(indent).append(attributesView.getText());
                        detailsText.append("\n\t\t").append(indent).append(typeView.getText());
                        detailsText.append("\n\t\t").append(indent).append(intervalView.getText());
                        detailsText.append("\n\t\t").append(indent).append(maxPacketSizeView.getText());

                        // Copies of the loop variables are made so that each click listener keeps
                        // the indices of its own endpoint.
                        final int capturedInterface = interfaceIndex;
                        final int capturedEndpoint = endpointIndex;
                        View endpointButton = endpointViews[configIndex][interfaceIndex][endpointIndex].findViewById(R.id.btnEndpoint);
                        endpointButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the device list key and the interface, endpoint and
                                // configuration indices are passed. configIndex is the method
                                // parameter, so every listener in one call shares it.
                                transferIntent = new Intent(getActivity(), TransferDataActivity.class);
                                transferIntent.putExtra("USB_key", deviceKey);
                                transferIntent.putExtra("USB_interface", capturedInterface);
                                transferIntent.putExtra("USB_endpoint", capturedEndpoint);
                                transferIntent.putExtra("USB_configuration", configIndex);
                                startActivity(transferIntent);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Known class codes become hex followed by the constant's name; for example, 3 gives "0x3
     * USB_CLASS_HID". Any other code falls back to plain decimal.
     */
    private String describeDeviceClass(int deviceClass) {
        String rtnVal;
        switch (deviceClass) {
            case UsbConstants.USB_CLASS_APP_SPEC:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_APP_SPEC";
                break;
            case UsbConstants.USB_CLASS_AUDIO:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_AUDIO";
                break;
            case UsbConstants.USB_CLASS_COMM:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_COMM";
                break;
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_CONTENT_SEC";
                break;
            case UsbConstants.USB_CLASS_CDC_DATA:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_CDC_DATA";
                break;
            case UsbConstants.USB_CLASS_CSCID:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_CSCID";
                break;
            case UsbConstants.USB_CLASS_HID:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_HID";
                break;
            case UsbConstants.USB_CLASS_HUB:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_HUB";
                break;
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_MASS_STORAGE";
                break;
            case UsbConstants.USB_CLASS_MISC:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_MISC";
                break;
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_PER_INTERFACE";
                break;
            case UsbConstants.USB_CLASS_PHYSICA:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_PHYSICA";
                break;
            case UsbConstants.USB_CLASS_PRINTER:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_PRINTER";
                break;
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_STILL_IMAGE";
                break;
            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_VENDOR_SPEC";
                break;
            case UsbConstants.USB_CLASS_VIDEO:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_VIDEO";
                break;
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                rtnVal = "0x" + Integer.toHexString(deviceClass) + " USB_CLASS_WIRELESS_CONTROLLER";
                break;
            default:
                rtnVal = String.valueOf(deviceClass);
                break;

        }
        return rtnVal;
    }

    /**
     * Same scheme for the endpoint transfer type: 2 gives "0x2 USB_ENDPOINT_XFER_BULK" and an
     * unknown value prints in decimal.
     */
    private String describeTransferType(int transferType) {
        String rtnVal;
        switch (transferType) {
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                rtnVal = "0x" + Integer.toHexString(transferType) + " USB_ENDPOINT_XFER_BULK";
                break;
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                rtnVal = "0x" + Integer.toHexString(transferType) + " USB_ENDPOINT_XFER_CONTROL";
                break;
            case UsbConstants.USB_ENDPOINT_XFER_INT:
                rtnVal = "0x" + Integer.toHexString(transferType) + " USB_ENDPOINT_XFER_INT";
                break;
            case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                rtnVal = "0x" + Integer.toHexString(transferType) + " USB_ENDPOINT_XFER_ISOC";
                break;
            default:
                rtnVal = String.valueOf(transferType);
                break;

        }
        return rtnVal;
    }

    /**
     * Same scheme for direction: 0x80 gives "0x80 USB_DIR_IN" and 0 gives "0x0 USB_DIR_OUT".
     */
    private String describeDirection(int direction) {
        String rtnVal;
        switch (direction) {
            case UsbConstants.USB_DIR_IN:
                rtnVal = "0x" + Integer.toHexString(direction) + " USB_DIR_IN";
                break;
            case UsbConstants.USB_DIR_OUT:
                rtnVal = "0x" + Integer.toHexString(direction) + " USB_DIR_OUT";
                break;
            default:
                rtnVal = String.valueOf(direction);
                break;

        }
        return rtnVal;
    }

    public int getIndex() {
        // Falls back to 0 when no index was stored. It needs the arguments bundle that newInstance
        // sets.
        return getArguments().getInt("index", 0);
    }

    /**
     * Brings MainActivity's copy menu back in line with this fragment. With a real index it
     * registers this fragment and enables the copy item; for the -1 placeholder it disables the
     * item. Other hosts are left untouched.
     */
    void updateActivityMenu(Context context) {
        if (getIndex() != -1) {
            if (context.getClass() == MainActivity.class) {
                ((MainActivity) context).setDetailsFragment(this);
                if (((MainActivity) context).copyMenuItem != null) {
                    ((MainActivity) context).copyMenuItem.setVisible(true);
                    ((MainActivity) context).copyMenuItem.setEnabled(true);
                }
            }
        } else {
            if (context.getClass() == MainActivity.class) {
                if (((MainActivity) context).copyMenuItem != null) {
                    ((MainActivity) context).copyMenuItem.setVisible(false);
                    ((MainActivity) context).copyMenuItem.setEnabled(false);
                }
            }
        }
    }
}
