package com.norvazo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Printer search: Wi-Fi broadcast on loopback only (127.255.255.255), and bonded Bluetooth devices. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Out parameter: each search writes its result code here.
     */
    private final int[] status = new int[1];

    @Before
    public void pointWifiAtLoopback() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private String[] search(int port, int timeout) {
        return printer.searchESCPOSPrinter(port, timeout, status);
    }

    @Test(timeout = 30000)
    public void wifiSearchListsTheStandInThatAnswersBothProtocols() throws Exception {
        assertEquals(0, printer.setContext(app));
        standIn.answerDiscovery("127.255.255.255", "127.0.0.1");
        // The address appears twice, once for each discovery protocol that standIn answers.
        assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.1" }, search(ESCPOSConst.CMP_PORT_WiFi, 2));
        assertEquals(ESCPOSConst.CMP_SUCCESS, status[0]);
        // Two more devices on port 22093: one whose reply has no DEV and no MAC line, one whose
        // reply is shorter than 188 bytes.
        String header = bytes(0, 0x0D, 0xAC, 0, 0x0D, 0xAC, 0xFF, 1, 0, 0, 0);
        // Arrays.copyOf pads the first reply with zeros to 188 bytes, so it is listed without DEV
        // and MAC lines; the second carries both but is too short and is left out.
        try (DatagramSocket noMac = replier("127.0.0.2",
                        Arrays.copyOf((header + "VER = 1.0\r\n").getBytes(StandardCharsets.ISO_8859_1), 188));
                DatagramSocket tooShort = replier("127.0.0.3",
                        (header + "DEV = Short\r\nMAC = 0123456789AB\r\n").getBytes(StandardCharsets.ISO_8859_1))) {
            String[] found = search(ESCPOSConst.CMP_PORT_WiFi, 2);
            // Sorted first, since replies can arrive in any order.
            Arrays.sort(found);
            assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.1", "127.0.0.2" }, found);
        }
    }

    /** A device at ip that sends reply to the scanner's port every 100 ms until its socket is closed. */
    private static DatagramSocket replier(String ip, byte[] reply) throws Exception {
        // Bound to the given loopback address on a free port, so packets come from that address
        // and the search takes it as the device's IP.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 0));
        Thread thread = new Thread(() -> {
            try {
                // Loops until send or sleep throws, which happens once the try-with-resources in
                // the test closes the socket.
                while (true) {
                    socket.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 22093));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so a thread still looping does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test(timeout = 30000)
    public void wifiSearchErrors() {
        // Without setContext the search returns an empty list and CMP_E_NOCONTEXT.
        assertEquals(0, search(ESCPOSConst.CMP_PORT_WiFi, 2).length);
        assertEquals(ESCPOSConst.CMP_E_NOCONTEXT, status[0]);
        printer.setContext(app);
        assertEquals(0, search(ESCPOSConst.CMP_PORT_WiFi, 2).length);
        // With a context but no device answering, the result is CMP_E_NO_LIST.
        assertEquals(ESCPOSConst.CMP_E_NO_LIST, status[0]);
        // Timeouts 0 and 31 are refused, while 2 and 5 are accepted elsewhere.
        search(ESCPOSConst.CMP_PORT_WiFi, 0);
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, status[0]);
        search(ESCPOSConst.CMP_PORT_WiFi, 31);
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, status[0]);
        wifi.setWifiEnabled(false);
        assertEquals(0, search(ESCPOSConst.CMP_PORT_WiFi, 2).length);
        assertEquals(ESCPOSConst.CMP_E_FAILURE, status[0]);
    }

    @Test
    public void bluetoothSearchListsBondedVendorDevices() {
        printer.setContext(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadowed adapter starts disabled here, so the first search gives CMP_E_BT_DISABLE.
        assertEquals(0, search(ESCPOSConst.CMP_PORT_Bluetooth, 5).length);
        assertEquals(ESCPOSConst.CMP_E_BT_DISABLE, status[0]);
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, search(ESCPOSConst.CMP_PORT_Bluetooth, 5).length);
        assertEquals(ESCPOSConst.CMP_E_NO_LIST, status[0]);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("00:01:90:12:34:56"), device("11:22:33:44:55:66"))));
        // The insecure port also searches bonded devices; of the two, only 00:01:90:12:34:56 is
        // expected in the list.
        assertArrayEquals(new String[] { "00:01:90:12:34:56" }, search(ESCPOSConst.CMP_PORT_Bluetooth_Insecure, 5));
        assertEquals(ESCPOSConst.CMP_SUCCESS, status[0]);
    }

    /**
     * Both devices get the same name pattern, bond state and class, differing only in address.
     */
    private static BluetoothDevice device(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Printer " + address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x0680));
        return device;
    }
}
