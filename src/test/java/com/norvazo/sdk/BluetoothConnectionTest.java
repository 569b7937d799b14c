package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Bluetooth links: the stand-in serves the pipes of Robolectric's (secure) RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest extends StandInTestBase {
    private static final String ADDRESS = "02:00:00:00:00:01";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bond() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("StandIn");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
    }

    /** Serves the next socket: the shadow hands out one socket until ShadowBluetoothDevice.reset(). */
    private void serve() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket pipes = shadowOf(socket);
        Thread link = new Thread(() -> standIn.serve(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder()));
        // Daemon, so a link still blocked after disconnect cannot keep the test JVM alive.
        link.setDaemon(true);
        link.start();
    }

    @Test
    public void connectByAddressAndByBondedNamePrintCheckAndConnectAgain() throws IOException {
        // ADDRESS comes twice to show that a disconnected address can be connected again;
        // "StandIn" resolves through the bonded name set in bond().
        for (String target : new String[] { ADDRESS, "StandIn", ADDRESS }) {
            serve();
            assertEquals(0, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth, target));
            printCheckAndDisconnect();
        }
    }

    /**
     * Robolectric 4.18.1 shadows only createRfcommSocketToServiceRecord. The insecure socket is built by the
     * real BluetoothDevice: a fresh socket whose pipes the test cannot reach. So the insecure branch is
     * covered up to that socket: it opens, nothing answers the status request, connect gives 1003 (after
     * the ~10 s status poll), the stand-in's secure socket gets nothing and the address is free again.
     */
    @Test
    public void insecureBranchReachesTheSocket() throws IOException {
        serve();
        assertEquals(ESCPOSConst.CMP_E_NOTCONNECT, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth_Insecure, ADDRESS));
        assertEquals(0, standIn.received().length);
        // Succeeds only if the failed insecure attempt released the address.
        assertEquals(0, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth, ADDRESS));
    }

    @Test
    public void refusesAdapterOffUnknownNameAndMalformedAddress() {
        assertEquals(ESCPOSConst.CMP_E_BT_NODEVICE, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth, "Nobody"));
        // One octet has a single digit, so the address is malformed rather than unknown.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth, "02:00:00:00:0:01"));
        // A known address is used here, so only the disabled adapter can explain the error.
        shadowOf(adapter).setEnabled(false);
        assertEquals(ESCPOSConst.CMP_E_BT_DISABLE, printer.connect(ESCPOSConst.CMP_PORT_Bluetooth, ADDRESS));
    }
}
