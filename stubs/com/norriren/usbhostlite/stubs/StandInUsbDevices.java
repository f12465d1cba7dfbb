/*
 * Stand-in for the USB devices and the system's USB host service, for runs under Robolectric. It
 * is not part of the app. It builds two loopback boards, each with one configuration, one
 * interface and a bulk OUT and a bulk IN endpoint, and plugs them in or out through Robolectric's
 * UsbManager. They come without permission, so from API 29 their serial number needs one.
 */
package com.norriren.usbhostlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

public class StandInUsbDevices {

    public static final int MAX_PACKET_SIZE = 64;

    public static UsbDevice loopbackBoard() {
        return build("/dev/bus/usb/001/002", 0x1234, 0x5678, "Loopback Board", "1.00", "LB0001");
    }

    public static UsbDevice secondBoard() {
        return build("/dev/bus/usb/001/003", 0x2345, 0x6789, "Second Board", "2.00", "SB0002");
    }

    /** Plugs the devices in, on a host that has the USB host feature. */
    public static void attach(UsbDevice... devices) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        for (UsbDevice device : devices) {
            ShadowLoopbackUsbConnection.plugIn(device);
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        }
    }

    /** Pulls the device out and tells the apps, as the system does. */
    public static void detach(UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        context.sendBroadcast(detached);
    }

    private static UsbDevice build(String name, int vendorId, int productId, String product, String version,
                                   final String serial) {
        UsbInterface loopback = new UsbInterface(0, 0, "Loopback", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        loopback.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0)});
        // Attributes 0xa0: bus powered, with remote wakeup.
        UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0xa0, 50);
        configuration.setInterfaces(new UsbInterface[] {loopback});
        final UsbDevice[] built = new UsbDevice[1];
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                // As on a device from API 29: only an app with permission reads the serial.
                UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
                if (!manager.hasPermission(built[0])) {
                    throw new SecurityException("No permission to read the serial number of " + built[0].getDeviceName());
                }
                return serial;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        built[0] = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Example Corp", product, version, new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(serialReader);
        return built[0];
    }
}
