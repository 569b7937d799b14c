package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.standin.StandInPrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;

/** Starts the stand-in printer on a free loopback port; subclasses connect to it over TCP. */
public abstract class StandInTestBase {
    protected final ESCPOSPrinter printer = new ESCPOSPrinter();
    protected StandInPrinter standIn;
    protected int port;

    @Before
    public void startStandIn() throws IOException {
        standIn = new StandInPrinter("StandIn", null);
        // Port 0 lets the system pick a free port; listen returns the one bound.
        port = standIn.listen(0);
    }

    @After
    public void stopStandIn() {
        printer.disconnect();
        standIn.close();
    }

    /** Connects over Wi-Fi and forgets what the connect sent. */
    protected void connect() {
        assertEquals(ESCPOSConst.CMP_SUCCESS, printer.connect(ESCPOSConst.CMP_PORT_WiFi, "127.0.0.1", port));
        standIn.clearReceived();
    }

    /** On a link just opened: sends raw data, checks the status and disconnects, each giving 0. */
    protected void printCheckAndDisconnect() {
        assertTrue(received().contains(bytes(0x1D, 0x61, 0x0F)));
        standIn.clearReceived();
        assertEquals(0, printer.printData("raw\n".getBytes()));
        assertTrue(received().startsWith("raw\n"));
        assertEquals(0, printer.printerCheck());
        assertEquals(ESCPOSConst.CMP_STS_NORMAL, printer.status());
        assertEquals(0, printer.disconnect());
    }

    /** Asserts that the stand-in received the parts in this order, then forgets what it received. */
    protected void assertSent(String... parts) {
        String got = received();
        int at = 0;
        for (int k = 0; k < parts.length; k++) {
            // Searches from the end of the previous match, so parts must come in order and may not
            // overlap; gaps between them are allowed.
            at = got.indexOf(parts[k], at);
            assertTrue("part " + k + " not sent", at >= 0);
            at += parts[k].length();
        }
        standIn.clearReceived();
    }

    /** What the stand-in received, one char per byte, so that tests can look for command bytes. */
    protected String received() {
        // ISO-8859-1 maps each byte 0 to 255 to one char, so no byte is lost or merged.
        return new String(standIn.received(), StandardCharsets.ISO_8859_1);
    }

    protected static String bytes(int... values) {
        StringBuilder sb = new StringBuilder();
        for (int v : values) {
            // Masks to one byte, so 0xFF becomes the same char ISO-8859-1 decodes from that byte.
            sb.append((char) (v & 0xFF));
        }
        return sb.toString();
    }
}
