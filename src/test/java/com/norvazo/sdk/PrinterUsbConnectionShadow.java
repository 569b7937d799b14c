package com.norvazo.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.norvazo.standin.StandInPrinter;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A USB printer behind UsbDeviceConnection: OUT bulk transfers go to the stand-in's accept(),
 * IN transfers hand back its queued replies (0 bytes when there are none).
 */
@Implements(UsbDeviceConnection.class)
public class PrinterUsbConnectionShadow {
    /** The printer that answers; set by the test. */
    static StandInPrinter printer;
    /** Claims to refuse, as a device that fails for a moment does; set by the test. */
    static int refusedClaims;
    /** The timeout of the last IN transfer. */
    static int readTimeout;
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Post-decrement: with refusedClaims = 2 the first two claims fail and the third succeeds;
        // from then on every claim succeeds.
        return refusedClaims-- <= 0;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            replies.writeBytes(printer.accept(buffer, 0, length));
            return length;
        }
        readTimeout = timeout;
        byte[] queued = replies.toByteArray();
        int n = Math.min(length, queued.length);
        System.arraycopy(queued, 0, buffer, 0, n);
        // Keeps what did not fit: 10 queued bytes and length 4 hand back 4 and leave 6.
        replies.reset();
        replies.write(queued, n, queued.length - n);
        return n;
    }
}
