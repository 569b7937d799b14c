/*
 * Robolectric tests of the USB connect path. Each test attaches UsbDevice objects built by
 * device() to the shadowed UsbManager and points PrinterUsbConnectionShadow at standIn, so bulk
 * transfers reach standIn. Connects by search and by device object must succeed. Missing context,
 * an interface class of 8 and vendor 0x1234 must each give their own error code.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

/** USB links: the stand-in answers the bulk transfers through PrinterUsbConnectionShadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterUsbConnectionShadow.class)
public class UsbConnectionTest extends StandInTestBase {
    /**
     * Used both to reach USB_SERVICE and as the argument of setContext.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowUsbManager usb;

    @Before
    public void plugIn() {
        // The shadow lets tests attach devices; addOrUpdateUsbDevice with true also grants
        // permission for them.
        usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // The shadow reads this static field, so it is reassigned before every test to this
        // instance's standIn.
        PrinterUsbConnectionShadow.printer = standIn;
    }

    /** A device with one interface of the given class and a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice device(String name, int vendorId, int interfaceClass) {
        UsbInterface iface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        iface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[] { iface });
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void connectBySearchAndByDevicePrintCheckAndDisconnect() {
        UsbDevice device = device("/dev/bus/usb/001/002", 0x1D90, 7);
        usb.addOrUpdateUsbDevice(device, true);
        assertEquals(0, printer.setContext(context));
        for (int round = 0; round < 2; round++) {
            // Round 0 connects by search with an empty string, round 1 by the UsbDevice itself, so
            // both forms are checked and a connect after a disconnect must also succeed.
            assertEquals(0, round == 0 ? printer.connect(ESCPOSConst.CMP_PORT_USB, "") : printer.connect(ESCPOSConst.CMP_PORT_USB, device));
            printCheckAndDisconnect();
        }
        // A send whose first read fails leaves the 200 ms read timeout for the next reads.
        assertEquals(0, printer.connect(ESCPOSConst.CMP_PORT_USB, device));
        PrinterUsbConnectionShadow.refusedClaims = 1;
        // With the shadow's refusedClaims at 1, printData must return a nonzero result.
        assertNotEquals(0, printer.printData("raw\n".getBytes()));
        printer.printerCheck();
        assertEquals(200, PrinterUsbConnectionShadow.readTimeout);
    }

    @Test
    public void refusesMissingContextNonPrintersAndOtherVendors() {
        UsbDevice other = device("/dev/bus/usb/001/003", 0x1234, 7);
        // Without setContext, both forms return CMP_E_NOCONTEXT, even for a device never attached,
        // so the context is checked before any device lookup.
        assertEquals(ESCPOSConst.CMP_E_NOCONTEXT, printer.connect(ESCPOSConst.CMP_PORT_USB, ""));
        assertEquals(ESCPOSConst.CMP_E_NOCONTEXT, printer.connect(ESCPOSConst.CMP_PORT_USB, other));
        printer.setContext(context);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1D90, 8), true);
        // With only the interface-class-8 device attached, a search gives CMP_E_NOTCONNECT rather
        // than CMP_E_CONNECT_NOTFOUND.
        assertEquals(ESCPOSConst.CMP_E_NOTCONNECT, printer.connect(ESCPOSConst.CMP_PORT_USB, ""));
        usb.addOrUpdateUsbDevice(other, true);
        // Once the vendor 0x1234 device is attached too, search and direct connect both give
        // CMP_E_CONNECT_NOTFOUND.
        assertEquals(ESCPOSConst.CMP_E_CONNECT_NOTFOUND, printer.connect(ESCPOSConst.CMP_PORT_USB, ""));
        assertEquals(ESCPOSConst.CMP_E_CONNECT_NOTFOUND, printer.connect(ESCPOSConst.CMP_PORT_USB, other));
    }
}
