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
        assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.1" }, search(ESCPOSConst.CMP_PORT_WiFi, 2));
        assertEquals(ESCPOSConst.CMP_SUCCESS, status[0]);
    }

    @Test(timeout = 30000)
    public void wifiSearchErrors() {
        assertEquals(0, search(ESCPOSConst.CMP_PORT_WiFi, 2).length);
        assertEquals(ESCPOSConst.CMP_E_NOCONTEXT, status[0]);
        printer.setContext(app);
        assertEquals(0, search(ESCPOSConst.CMP_PORT_WiFi, 2).length);
        assertEquals(ESCPOSConst.CMP_E_NO_LIST, status[0]);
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
        assertEquals(0, search(ESCPOSConst.CMP_PORT_Bluetooth, 5).length);
        assertEquals(ESCPOSConst.CMP_E_BT_DISABLE, status[0]);
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, search(ESCPOSConst.CMP_PORT_Bluetooth, 5).length);
        assertEquals(ESCPOSConst.CMP_E_NO_LIST, status[0]);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("00:01:90:12:34:56"), device("11:22:33:44:55:66"))));
        assertArrayEquals(new String[] { "00:01:90:12:34:56" }, search(ESCPOSConst.CMP_PORT_Bluetooth_Insecure, 5));
        assertEquals(ESCPOSConst.CMP_SUCCESS, status[0]);
    }

    private static BluetoothDevice device(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Printer " + address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x0680));
        return device;
    }
}
