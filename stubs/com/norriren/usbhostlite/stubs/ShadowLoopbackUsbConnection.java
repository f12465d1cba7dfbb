/*
 * Stand-in for a USB device behind UsbDeviceConnection, for runs under Robolectric. It is not part
 * of the app. It is a loopback device: what is sent to an OUT endpoint, or in a control transfer
 * whose request type has bit 7 clear, is kept, and handed back, first in first out, by the next
 * transfer from an IN endpoint, or control transfer with bit 7 set. The kept bytes belong to the
 * device, so every connection to it sees them.
 */
package com.norriren.usbhostlite.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackUsbConnection extends ShadowUsbDeviceConnection {

    /** What a transfer gives when the device has nothing to hand back, as after a timeout. */
    static final int TIMED_OUT = -1;

    private static final Map<String, ArrayDeque<Byte>> bulkData = new HashMap<>();
    private static final Map<String, ArrayDeque<Byte>> controlData = new HashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    @Resetter
    public static void reset() {
        bulkData.clear();
        controlData.clear();
    }

    /** A device that is plugged in anew holds nothing. */
    static void plugIn(UsbDevice device) {
        bulkData.remove(device.getDeviceName());
        controlData.remove(device.getDeviceName());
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
        return transfer(bulkData, endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        return transfer(controlData, (requestType & UsbConstants.USB_DIR_IN) != 0, buffer, offset, length);
    }

    private int transfer(Map<String, ArrayDeque<Byte>> data, boolean in, byte[] buffer, int offset, int length) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        synchronized (data) {
            ArrayDeque<Byte> kept = data.get(device.getDeviceName());
            if (kept == null) {
                kept = new ArrayDeque<>();
                data.put(device.getDeviceName(), kept);
            }
            if (!in) {
                for (int i = 0; i < length; i++) {
                    kept.add(buffer[offset + i]);
                }
                return length;
            }
            if (kept.isEmpty()) {
                return TIMED_OUT;
            }
            int count = 0;
            while (count < length && !kept.isEmpty()) {
                buffer[offset + count++] = kept.poll();
            }
            return count;
        }
    }
}
