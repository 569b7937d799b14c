package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.standin.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest extends StandInTestBase {

    @Test
    public void connectPrintCheckDisconnectAndConnectAgain() {
        assertEquals(0, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
        // StandInPrinter's command() answers DLE EOT 1 with statusByte(1).
        assertTrue(received().contains(bytes(0x10, 0x04, 0x01)));
        printCheckAndDisconnect();
        assertEquals(0, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
        assertEquals(0, printer.disconnect());
    }

    @Test
    public void connectAndDisconnectRefuseTheWrongState() {
        assertEquals(ESCPOSConst.CMP_E_DISCONNECT, printer.disconnect());
        connect();
        assertEquals(ESCPOSConst.CMP_E_CONNECTED, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
    }

    @Test
    public void connectRefusesBadAddressesAndMissingPrinters() {
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "printer.local", port));
        // close() shuts the listener and joins its thread for up to a second, so nothing accepts
        // on port.
        standIn.close();
        assertEquals(ESCPOSConst.CMP_E_NOTCONNECT, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
    }

    @Test
    public void offlinePrinterIsRefusedOnConnect() {
        standIn.setState(StandInPrinter.OFFLINE);
        // In OFFLINE, statusByte(1) is 0x12 | 0x08 = 0x1A.
        assertEquals(ESCPOSConst.CMP_E_CONNECT_OFFLINE, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
    }

    @Test
    public void coverOpenAndPaperEndAreReportedAndStopPrinting() {
        connect();
        standIn.setState(StandInPrinter.COVER_OPEN);
        // status() sees the new state only after printerCheck; with COVER_OPEN, statusByte(2) is
        // 0x12 | 0x04 = 0x16.
        printer.printerCheck();
        assertEquals(ESCPOSConst.CMP_STS_COVER_OPEN, printer.status());
        assertEquals(ESCPOSConst.CMP_STS_COVER_OPEN, printer.status(ESCPOSConst.CMP_STS_COVER_OPEN));
        // status(mask) returns only the asked bits, so paper empty reads 0 while the cover is
        // open.
        assertEquals(0, printer.status(ESCPOSConst.CMP_STS_PAPER_EMPTY));
        assertEquals(ESCPOSConst.CMP_EPTR_COVER_OPEN, printer.printData("x".getBytes()));
        standIn.setState(StandInPrinter.PAPER_END);
        // With PAPER_END, statusByte(4) is 0x12 | 0x6C = 0x7E.
        printer.printerCheck();
        assertEquals(ESCPOSConst.CMP_STS_PAPER_EMPTY, printer.status());
        assertEquals(ESCPOSConst.CMP_EPTR_REC_EMPTY, printer.printData("x".getBytes()));
    }
}
