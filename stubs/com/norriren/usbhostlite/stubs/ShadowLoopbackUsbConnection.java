/*
 * Stand-in for a USB device behind UsbDeviceConnection, for runs under Robolectric. It is not part
 * of the app. It is a loopback device: what is sent to an OUT endpoint, or in a control transfer
 * whose request type has bit 7 clear, is kept, and handed back, first in first out, by the next
 * transfer from an IN endpoint, or control transfer with bit 7 set. The kept bytes belong to the
 * device, so every connection to it sees them.
 */
package com.norriren.usbhostlite.stubs;

import android.app.Application;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackUsbConnection extends ShadowUsbDeviceConnection {

    /** What a transfer gives when the device has nothing to hand back, as after a timeout. */
    static final int TIMED_OUT = -1;

    /** The bytes each device keeps, by device name and by pipe, bulk or control. */
    private static final Map<String, ArrayDeque<Byte>> kept = new HashMap<>();
    /**
     * The application that the kept bytes belong to. Robolectric runs no resetter of a shadow of
     * the project's, and each test gets an application of its own, so the bytes end with their
     * test.
     */
    private static Application keptFor;

    @RealObject
    private UsbDeviceConnection realConnection;

    private static synchronized ArrayDeque<Byte> kept(String deviceName, String pipe) {
        if (keptFor != RuntimeEnvironment.getApplication()) {
            keptFor = RuntimeEnvironment.getApplication();
            kept.clear();
        }
        ArrayDeque<Byte> bytes = kept.get(deviceName + pipe);
        if (bytes == null) {
            bytes = new ArrayDeque<>();
            kept.put(deviceName + pipe, bytes);
        }
        return bytes;
    }

    /** A device that is plugged in anew holds nothing. */
    static void plugIn(UsbDevice device) {
        kept(device.getDeviceName(), "bulk").clear();
        kept(device.getDeviceName(), "control").clear();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return transfer("bulk", endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        return transfer("control", (requestType & UsbConstants.USB_DIR_IN) != 0, buffer, offset, length);
    }

    private int transfer(String pipe, boolean in, byte[] buffer, int offset, int length) {
        ArrayDeque<Byte> bytes = kept(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice").getDeviceName(), pipe);
        synchronized (bytes) {
            if (!in) {
                for (int i = 0; i < length; i++) {
                    bytes.add(buffer[offset + i]);
                }
                return length;
            }
            if (bytes.isEmpty()) {
                return TIMED_OUT;
            }
            int count = 0;
            while (count < length && !bytes.isEmpty()) {
                buffer[offset + count++] = bytes.poll();
            }
            return count;
        }
    }
}
