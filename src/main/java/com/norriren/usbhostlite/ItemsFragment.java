/*
 * Lists the connected USB devices and polls the USB manager every 250 ms while the fragment is
 * started. Each poll compares the device keys with those of the last rebuild and rebuilds the
 * adapter's rows only on a change, finding the chosen device again by its key. In two-pane
 * layouts, selecting a row replaces the details fragment in R.id.details and reports it to
 * MainActivity. In one-pane layouts it starts DetailsActivity with the row index. The chosen key
 * and the scroll position survive recreation through the saved state.
 */
package com.norriren.usbhostlite;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ItemsFragment extends ListFragment {

    private Context context;

    private DeviceDetailsFragment detailsFragment;

    /**
     * Keys from the latest poll and a copy of those from the last rebuild; comparing them decides
     * whether the list must change.
     */
    private Object[] deviceIds;
    private Object[] previousIds;

    private ArrayList<HashMap<String, String>> items;
    private SimpleAdapter adapter;

    // Last clicked, current selected and returning from details index of list members
    private int selectedPosition = 0;
    /**
     * Device count after the last two-pane rebuild; zero suppresses reselection, and a click sets
     * it to 1 so the next rebuild reselects.
     */
    private int previousCount = 0;
    /**
     * Key of the chosen device: null when none is chosen, empty string when the two-pane details
     * were cleared.
     */
    private String currentChoice = null;
    private int deviceCount = 0;
    private int scrollPosition = 0;

    private boolean twoPane;

    private UsbManager usbManager;

    private final Handler handler = new Handler();

    /**
     * Reposts itself after each poll, so polling continues until onStop removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDeviceList(false);
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Builds the row label. On API 21 and later it joins manufacturer and product names; either
     * may be null, leaving one name or an empty label. On older versions it uses hexadecimal IDs,
     * e.g. vendor 4660 and product 22136 become "VID: 0x1234 PID: 0x5678".
     */
    static String describeDevice(UsbDevice device) {
        String description;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String vendor = device.getManufacturerName();
            String product = device.getProductName();
            description = "";
            if (vendor != null) {
                description = vendor + " ";
            }
            if (product != null) {
                description = description + product;
            }
        } else {
            String vid = Integer.toHexString(device.getVendorId());
            String pid = Integer.toHexString(device.getProductId());
            description = "VID: 0x" + vid + " PID: 0x" + pid;
        }
        return description;
    }

    private void updateDetailsPane() {
        // With no devices left, the activity is given the current pane reference so its copy menu
        // and pane refresh act on the right fragment.
        if (deviceCount == 0) {
            // Ensure that the activity knows there is no instance of the child fragment/pane
            ((MainActivity)getActivity()).setDetailsFragment(detailsFragment);
        }
    }

    /**
     * Two-pane mode checks the row and replaces the details pane; one-pane mode launches
     * DetailsActivity. Position -1 shows an empty pane in two-pane mode and starts nothing in
     * one-pane mode.
     */
    private void selectItem(int position, boolean userSelection) {
        // Empty detail is allowed in two pane mode
        if (twoPane || position > -1) {
            selectedPosition = position;
            if (twoPane) {
                getListView().setItemChecked(position, true);
                detailsFragment = (DeviceDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
                // A new pane is built on a click, when none exists, or when the shown one has
                // another index, e.g. after a device above it was unplugged.
                if (userSelection || detailsFragment == null || detailsFragment.getIndex() != position) {
                    if (position > -1) {
                        currentChoice = deviceIds[position].toString();
                    } else {
                        currentChoice = "";
                    }
                    // User made a selection or the details pane was never initialised
                    detailsFragment = DeviceDetailsFragment.newInstance(position);
                    // Ensure that the activity knows about this pane
                    ((MainActivity)getActivity()).setDetailsFragment(detailsFragment);
                    // Insert the fragment by replacing any existing fragment
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.details, detailsFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            } else {
                // Otherwise only launch a new activity
                Intent intent = new Intent();
                intent.setClass(getActivity(), DetailsActivity.class);
                intent.putExtra("index", position);
                startActivity(intent);
            }
        }
        if (position == -1) {
            // Device has been disconnected, ensure that the activity knows there is no instance of the child fragment/pane
            ((MainActivity)getActivity()).setDetailsFragment(detailsFragment);
        }
    }

    private void refreshDeviceList(boolean initializing) {

        boolean selected = false;
        boolean oneSelectable = false;

        ListView listView = getListView();

        // Without a USB service the list stays empty, so the unsupported-host notice can show.
        HashMap<String, UsbDevice> devices = usbManager != null ? usbManager.getDeviceList() : new HashMap<String, UsbDevice>();
        deviceCount = devices.size();
        deviceIds = devices.keySet().toArray();

        // Rebuild the list only when the connected devices changed
        if (!Arrays.equals(deviceIds, previousIds)) {
            previousIds = deviceIds.clone();

            updateDetailsPane();

            // The list is created on the first call only; later it is cleared in place, because
            // the adapter holds this same list object.
            if (initializing) {
                items = new ArrayList<HashMap<String, String>>();
            } else {
                items.clear();
            }

            for (int i = 0; i < deviceCount; i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                String deviceId = deviceIds[i].toString();
                item.put("id", deviceId);
                if (devices != null) {
                    item.put("label", describeDevice(devices.get(deviceId)));
                }
                items.add(item);
                // When the chosen key is found, its new row becomes the selection; oneSelectable
                // marks that it moved, e.g. from index 2 to 1 after an earlier device left, which
                // forces the pane to be rebuilt.
                if (currentChoice != null) {
                    if (currentChoice.equals(deviceId)) {
                        selected = true;
                        if (selectedPosition != i) {
                            selectedPosition = i;
                            oneSelectable = true;
                        }
                    }
                }
            }

            if (initializing) {
                adapter = new SimpleAdapter(getActivity().getBaseContext(),
                        items, R.layout.layout_list_item,
                        new String[]{"id", "label"},
                        new int[]{R.id.txtListItem, R.id.txtListItem2});
                setListAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            if (twoPane) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Reselects only when the previous rebuild had devices and the chosen device is
                // still present or nothing was chosen; otherwise the check mark is cleared.
                if ((selected || currentChoice == null) && previousCount > 0) {
                    if (deviceCount > 0) {
                        selectItem(selectedPosition, oneSelectable);
                    }
                } else {
                    listView.setItemChecked(selectedPosition, false);
                }
                previousCount = deviceCount;
            }

            if (deviceCount == 0) {
                // No more selections possible, start over from the beginning
                currentChoice = null;
                selectedPosition = 0;
                selectItem(-1, true);
            }

            // The saved scroll is restored only on the initial build.
            if (initializing && scrollPosition != 0) {
                listView.smoothScrollToPosition(scrollPosition);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        setEmptyText(getString(R.string.noConnectedDevices));

        // Check if the layout contains the details pane
        View detailsFrame = getActivity().findViewById(R.id.details);
        // Two-pane mode is detected from the activity's layout: a details frame that exists and is
        // visible.
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            currentChoice = savedInstanceState.getString("curChoice", null);  // Restore last state
            scrollPosition = savedInstanceState.getInt("returnScroll", 0);
        }

        // The first build creates the adapter; periodic polling starts only in onStart.
        refreshDeviceList(true);
        // Check if the device supports USB host mode
        if (usbManager == null || !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            ((MainActivity)getActivity()).showMessageDialog(getString(R.string.usbNotUnsupported));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        previousCount = 1;  // Force selection
        selectItem(position, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curChoice", currentChoice);
        // Saves the first visible row so the initial build after recreation can scroll back to it.
        outState.putInt("returnScroll", getListView().getFirstVisiblePosition());
    }

    @Override
    public void onStart() {
        // The first poll runs on the main thread after a 1 ms delay, then refreshRunnable keeps
        // rescheduling itself.
        handler.postDelayed(refreshRunnable, 1);
        updateDetailsPane();
        super.onStart();
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(refreshRunnable);
        super.onStop();
    }

}
