package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;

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

    /** What the stand-in received, one char per byte, so that tests can look for command bytes. */
    protected String received() {
        return new String(standIn.received(), StandardCharsets.ISO_8859_1);
    }

    protected static String bytes(int... values) {
        StringBuilder sb = new StringBuilder();
        for (int v : values) {
            sb.append((char) (v & 0xFF));
        }
        return sb.toString();
    }
}
