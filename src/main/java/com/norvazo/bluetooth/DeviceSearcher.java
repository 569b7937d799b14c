/*
 * Searches for devices over the network or Bluetooth, returns their address strings, and keeps one
 * DiscoveryHolder per result in the static foundDevices array. searchWithStatus picks a path from
 * its first argument. A value of 0 runs UdpDeviceScanner and WifiDiscovery together in scanNetwork
 * and waits for both. A value of 1 or 2 with a time of 0 lists bonded vendor devices through
 * BluetoothScanner.getVendorDevices. A value of 1 or 2 with a positive time starts an asynchronous
 * BluetoothScanner, whose result later reaches cacheDevices. setContext must be called first,
 * because every valid path needs a context, and the status code is written to the caller's
 * one-element array.
 */
package com.norvazo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.norvazo.sdk.ESCPOSConst;

public final class DeviceSearcher {

    /**
     * Replaced by each searchWithStatus call and by cacheDevices; shared by all instances.
     */
    private static DiscoveryHolder[] foundDevices;
    private Context context;

    /**
     * Called by BluetoothScanner.finishScan. Null or empty input stores an empty array; otherwise
     * one holder per device replaces the array left by the earlier search call.
     */
    public static void cacheDevices(BluetoothDevice[] bluetoothDeviceArr) {
        if (bluetoothDeviceArr == null || bluetoothDeviceArr.length <= 0) {
            foundDevices = new DiscoveryHolder[0];
            return;
        }
        DiscoveryHolder[] scannedDeviceArr = new DiscoveryHolder[bluetoothDeviceArr.length];
        for (int i = 0; i < bluetoothDeviceArr.length; i++) {
            scannedDeviceArr[i] = new DiscoveryHolder();
            bluetoothDeviceArr[i].getAddress();
            bluetoothDeviceArr[i].getName();
        }
        foundDevices = new DiscoveryHolder[scannedDeviceArr.length];
        System.arraycopy(scannedDeviceArr, 0, foundDevices, 0, scannedDeviceArr.length);
    }

    /**
     * Always returns 0; every search path needs the context.
     */
    public final int setContext(Context context) {
        this.context = context;
        return 0;
    }

    /**
     * Runs the same search with the status discarded into a throwaway array.
     */
    public final synchronized String[] search(int i, int i2) {
        return searchWithStatus(i, i2, new int[1]);
    }

    /**
     * The second argument is the time in seconds and must be 0 to 30, otherwise the result is
     * CMP_E_ILLEGAL. A first argument of 0 with a time of 0, or any first argument other than 0, 1
     * or 2, also leaves the initial CMP_E_ILLEGAL. Results are gathered into 100-slot buffers, and
     * the count in iArr2 sizes both returned arrays.
     */
    public final synchronized String[] searchWithStatus(int i, int i2, int[] iArr) {
        String[] strArr2 = new String[100];
        DiscoveryHolder[] scannedDeviceArr = new DiscoveryHolder[100];
        int[] iArr2 = new int[1];
        int i3 = ESCPOSConst.CMP_E_ILLEGAL;
        if (i2 < 0 || i2 > 30) {
            i3 = ESCPOSConst.CMP_E_ILLEGAL;
        } else if (i == 0) {
            if (i2 != 0) {
                i3 = scanNetwork(i2, strArr2, scannedDeviceArr, iArr2);
            }
        } else if (i == 1 || i == 2) {
            // A time of 0 only lists bonded devices that match the vendor MAC prefix; no discovery
            // runs, so the call returns at once.
            if (i2 == 0) {
                if (this.context == null) {
                    i3 = ESCPOSConst.CMP_E_NOCONTEXT;
                } else if (BluetoothAdapter.getDefaultAdapter() == null) {
                    i3 = ESCPOSConst.CMP_E_BT_DISABLE;
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    i3 = ESCPOSConst.CMP_E_BT_DISABLE;
                } else {
                    // getVendorDevices is static; building the scanner here still replaces
                    // BluetoothScanner's shared found-device list when no scan is searching.
                    new BluetoothScanner(this.context);
                    BluetoothDevice[] vendorDevices = BluetoothScanner.getVendorDevices();
                    int i4 = 0;
                    int length = vendorDevices.length;
                    for (int i5 = 0; i5 < length; i5++) {
                        BluetoothDevice bluetoothDevice = vendorDevices[i5];
                        strArr2[i4] = bluetoothDevice.getAddress();
                        scannedDeviceArr[i4] = new DiscoveryHolder();
                        bluetoothDevice.getAddress();
                        bluetoothDevice.getName();
                        i4++;
                        // Diagnostic text; it is built but not used
                        String str = new StringBuilder(String.valueOf("")).append("MAC:[").append(bluetoothDevice.getAddress()).append("] \t").toString();
                        new StringBuilder(String.valueOf(str)).append("Device Name:[").append(bluetoothDevice.getName()).append("] \t");
                        String str2 = new StringBuilder(String.valueOf("")).append("BondState:[").append(bluetoothDevice.getBondState()).append("] \t").toString();
                        // getBluetoothClass can return null; these calls are then skipped.
                        if (bluetoothDevice.getBluetoothClass() != null) {
                            String str3 = new StringBuilder(String.valueOf(str2)).append("BluetoothClass.describeContents:[").append(bluetoothDevice.getBluetoothClass().describeContents()).append("] \t").toString();
                            String str4 = new StringBuilder(String.valueOf(str3)).append("BluetoothClass.getDeviceClass:[").append(bluetoothDevice.getBluetoothClass().getDeviceClass()).append("] \t").toString();
                            String str5 = new StringBuilder(String.valueOf(str4)).append("BluetoothClass.getMajorDeviceClass:[").append(bluetoothDevice.getBluetoothClass().getMajorDeviceClass()).append("] \t").toString();
                            new StringBuilder(String.valueOf(str5)).append("BluetoothClass.hashCode:[").append(bluetoothDevice.getBluetoothClass().hashCode()).append("] \t");
                        }
                    }
                    iArr2[0] = i4;
                    // For example, two matching bonded devices give a count of 2 and CMP_SUCCESS;
                    // none gives CMP_E_NO_LIST.
                    i3 = i4 > 0 ? ESCPOSConst.CMP_SUCCESS : ESCPOSConst.CMP_E_NO_LIST;
                }
            } else if (this.context == null) {
                i3 = ESCPOSConst.CMP_E_NOCONTEXT;
            } else if (BluetoothAdapter.getDefaultAdapter() == null) {
                i3 = ESCPOSConst.CMP_E_BT_DISABLE;
            } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                i3 = ESCPOSConst.CMP_E_BT_DISABLE;
            } else {
                // Asynchronous path: startScan returns right away and the count stays 0, so an
                // empty array comes back. The discovered devices arrive later through the
                // SEARCH_FINISHED broadcast and cacheDevices, since the listener is set.
                BluetoothScanner bluetoothScanner2 = new BluetoothScanner(this.context);
                bluetoothScanner2.searchTime = i2;
                bluetoothScanner2.setListener(this);
                i3 = bluetoothScanner2.startScan() == 0 ? ESCPOSConst.CMP_SUCCESS : ESCPOSConst.CMP_E_NO_LIST;
            }
        }
        // Every path ends here, so foundDevices is replaced even by a failed or asynchronous
        // search.
        iArr[0] = i3;
        String[] strArr3 = new String[iArr2[0]];
        System.arraycopy(strArr2, 0, strArr3, 0, iArr2[0]);
        foundDevices = new DiscoveryHolder[iArr2[0]];
        System.arraycopy(scannedDeviceArr, 0, foundDevices, 0, iArr2[0]);
        return strArr3;
    }

    /**
     * Runs both network scanners at once with the same time and waits for them; if Wi-Fi is off it
     * returns 1104 without scanning. The combined count goes into iArr, and the result is
     * CMP_SUCCESS when either scanner's status is 0.
     */
    private int scanNetwork(int i, String[] strArr, DiscoveryHolder[] scannedDeviceArr, int[] iArr) {
        if (this.context == null) {
            return ESCPOSConst.CMP_E_NOCONTEXT;
        }
        if (!((WifiManager) this.context.getSystemService("wifi")).isWifiEnabled()) {
            return 1104;
        }
        UdpDeviceScanner udpDeviceScanner = new UdpDeviceScanner(this.context);
        WifiDiscovery wifiDiscovery = new WifiDiscovery(this.context);
        udpDeviceScanner.searchTime = i;
        wifiDiscovery.timeoutSeconds = i;
        boolean z = false;
        // Each flag is true only if its scanner started with status 0, so a scanner that failed to
        // start is never polled.
        boolean z2 = udpDeviceScanner.start() == 0;
        boolean z3 = wifiDiscovery.startScan() == 0;
        if (z2 || z3) {
            z = true;
        }
        // Polls every 300 ms; each flag drops when its scanner reports idle, and the loop ends
        // when both have dropped. Interrupts are ignored and polling continues.
        while (z) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException unused) {
            }
            if (z2 && !udpDeviceScanner.isBusy()) {
                z2 = false;
            }
            if (z3 && !wifiDiscovery.isActive()) {
                z3 = false;
            }
            z = z2 || z3;
        }
        // Waits for the scanners' threads to stop before their results are read.
        udpDeviceScanner.waitForThreads();
        wifiDiscovery.waitForStop();
        // Both start at 2000 and are overwritten by the getters; for UDP, 0 means at least one
        // address was found.
        int[] udpStatus = {2000};
        int[] wifiStatus = {2000};
        String[] addresses = udpDeviceScanner.getAddresses(udpStatus);
        String[] hosts = wifiDiscovery.getHosts(wifiStatus);
        // UDP addresses come first, then Wi-Fi hosts, and they are copied only when both fit in
        // the 100-slot buffer. With 3 addresses and 2 hosts, slots 0 to 2 hold addresses, slots 3
        // to 4 hold hosts, and the count is 5. The count is set even when nothing is copied.
        if (strArr.length >= addresses.length + hosts.length) {
            System.arraycopy(addresses, 0, strArr, 0, addresses.length);
            System.arraycopy(hosts, 0, strArr, addresses.length, hosts.length);
        }
        iArr[0] = addresses.length + hosts.length;
        DeviceIdentity[] devices = udpDeviceScanner.getDevices();
        DeviceResponse[] wifiDevices = wifiDiscovery.getDevices();
        DiscoveryHolder[] scannedDeviceArr2 = new DiscoveryHolder[0];
        if (devices != null && devices.length > 0) {
            scannedDeviceArr2 = new DiscoveryHolder[devices.length];
            for (int i2 = 0; i2 < devices.length; i2++) {
                scannedDeviceArr2[i2] = new DiscoveryHolder();
                // Diagnostic text; it is built but not used
                String str4 = new StringBuilder(String.valueOf("")).append("MAC:[").append(devices[i2].mac).append("]\t").toString();
                String str5 = new StringBuilder(String.valueOf(str4)).append("IP:[").append(devices[i2].address).append("]\t").toString();
                new StringBuilder(String.valueOf(str5)).append("Device Name:[").append(String.valueOf(devices[i2].deviceName).trim()).append("]\t");
                String str6 = new StringBuilder(String.valueOf("")).append("Version:[").append(devices[i2].version).append("]\t").toString();
                String str7 = new StringBuilder(String.valueOf(str6)).append("Configured IP Address:[").append(devices[i2].configuredIp).append("]\t").toString();
                String str8 = new StringBuilder(String.valueOf(str7)).append("MAC Address:[").append(devices[i2].mac).append("]\t").toString();
                String str9 = new StringBuilder(String.valueOf(str8)).append("Host Name:[").append(devices[i2].hostName).append("]\t").toString();
                new StringBuilder(String.valueOf(str9)).append("Serial Number:[").append((Object) null).append("]\t");
            }
        }
        DiscoveryHolder[] wifiHolders = toScannedDevices(wifiDevices);
        // Holders keep the same order, UDP devices first, under the same fit check.
        if (scannedDeviceArr.length >= scannedDeviceArr2.length + wifiHolders.length) {
            System.arraycopy(scannedDeviceArr2, 0, scannedDeviceArr, 0, scannedDeviceArr2.length);
            System.arraycopy(wifiHolders, 0, scannedDeviceArr, scannedDeviceArr2.length, wifiHolders.length);
        }
        // Success from either scanner is enough.
        return (wifiStatus[0] == 0 || udpStatus[0] == 0) ? ESCPOSConst.CMP_SUCCESS : ESCPOSConst.CMP_E_NO_LIST;
    }

    /**
     * Null or empty input gives an empty array; otherwise it returns one new holder per entry, in
     * input order.
     */
    private static DiscoveryHolder[] toScannedDevices(DeviceResponse[] deviceInfos) {
        DiscoveryHolder[] scannedDeviceArr = new DiscoveryHolder[0];
        if (deviceInfos == null || deviceInfos.length <= 0) {
            return scannedDeviceArr;
        }
        DiscoveryHolder[] scannedDeviceArr2 = new DiscoveryHolder[deviceInfos.length];
        for (int i = 0; i < deviceInfos.length; i++) {
            scannedDeviceArr2[i] = new DiscoveryHolder();
            // Diagnostic text; it is built but not used
            String s = new StringBuilder(String.valueOf("")).append("MAC:[").append(deviceInfos[i].mac).append("]\t").toString();
            String s1 = new StringBuilder(String.valueOf(s)).append("IP:[").append(deviceInfos[i].ip).append("]\t").toString();
            new StringBuilder(String.valueOf(s1)).append("Device Name:[").append(deviceInfos[i].deviceName.trim()).append("]\t");
            String s2 = new StringBuilder(String.valueOf("")).append("Board Name:[").append(deviceInfos[i].boardName).append("]\t").toString();
            String s3 = new StringBuilder(String.valueOf(s2)).append("Description:[").append(deviceInfos[i].description).append("]\t").toString();
            String s4 = new StringBuilder(String.valueOf(s3)).append("FirmwareVersion:[").append(deviceInfos[i].firmwareVersion).append("]\t").toString();
            String s5 = new StringBuilder(String.valueOf(s4)).append("Protocol Version:[").append(deviceInfos[i].protocolVersion).append("]\t").toString();
            String s6 = new StringBuilder(String.valueOf(s5)).append("Identify:[").append(deviceInfos[i].identify).append("]\t").toString();
            String s7 = new StringBuilder(String.valueOf(s6)).append("NetworkType:[").append(deviceInfos[i].networkType).append("]\t").toString();
            String s8 = new StringBuilder(String.valueOf(s7)).append("SoftwareBus:[").append(deviceInfos[i].softwareBus).append("]\t").toString();
            String s9 = new StringBuilder(String.valueOf(s8)).append("IsUds:[").append(deviceInfos[i].isUds).append("]\t").toString();
            String s10 = new StringBuilder(String.valueOf(s9)).append("NPort:[").append(deviceInfos[i].nPort).append("]\t").toString();
            new StringBuilder(String.valueOf(s10)).append("StorageMode:[").append(deviceInfos[i].storageMode).append("]\t");
        }
        return scannedDeviceArr2;
    }
}
