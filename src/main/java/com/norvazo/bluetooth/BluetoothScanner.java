/*
 * Runs a timed Bluetooth discovery and reports the discovered devices whose address starts with a
 * listed vendor prefix. startScan registers a DiscoveryReceiver, which adds each found device to
 * the static foundDevices list. It also starts a DiscoveryTimeoutTask thread, which calls
 * finishScan once searchTime seconds have passed. finishScan unregisters the receiver, filters the
 * list, and sends the result in a SEARCH_FINISHED broadcast; when a listener is set, it also
 * passes the result to DeviceSearcher.cacheDevices. The static searching and running flags are
 * shared by every instance and by the timeout thread, and getVendorDevices filters already-bonded
 * devices without running discovery.
 */
package com.norvazo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public final class BluetoothScanner {
    /**
     * Names are matched with a case-sensitive startsWith when filtering by DFTYPE_DEVICE_NAME.
     */
    private static final String[] deviceNamePrefixes = {"CITIZEN SYSTEMS"};
    /**
     * Address prefixes for DFTYPE_VENDOR_ADDRESS; an address such as 00:01:90:AA:BB:CC matches,
     * and the comparison is case-sensitive.
     */
    private static final String[] macPrefixes = {"00:01:90"};

    /**
     * Non-null only between registration in startScan and finishScan; DiscoveryReceiver reads it
     * to decide whether to restart discovery.
     */
    BroadcastReceiver receiver = null;
    /**
     * Only its presence matters: finishScan calls the static DeviceSearcher.cacheDevices when it
     * is set.
     */
    private DeviceSearcher listener;

    private Thread timeoutThread;

    BluetoothAdapter adapter = null;
    private int status;

    /**
     * Set just after the timeout thread starts; a value of 0 tells DiscoveryTimeoutTask that
     * timing has not begun.
     */
    long startTime = 0;

    /**
     * Shared with DiscoveryReceiver, which appends to it; it is replaced by each constructor call
     * made while no scan is searching.
     */
    static ArrayList foundDevices = null;
    /**
     * searching marks a scan in progress for all instances; startScan refuses a new scan while it
     * is set, and finishScan and the timeout thread clear it.
     */
    static volatile boolean searching = false;

    private Context context = null;
    /**
     * Keeps the timeout thread's loop alive; finishScan clears it.
     */
    static volatile boolean running = false;

    /**
     * Scan length in seconds, 10 by default; DiscoveryTimeoutTask multiplies it by 1000, so it
     * must be set before startScan.
     */
    public int searchTime;

    /**
     * When a scan is already searching, nothing is set: context stays null, and startScan on this
     * instance returns 1502. The timeout thread is created here but started only by startScan, so
     * each instance can run one successful scan; a second Thread.start would throw
     * IllegalThreadStateException.
     */
    public BluetoothScanner(Context context) {
        if (!searching) {
            this.context = context;
            foundDevices = new ArrayList();
            this.timeoutThread = new Thread(new DiscoveryTimeoutTask(this));
            this.searchTime = 10;
        }
    }

    /**
     * Returns bonded devices whose address has a vendor prefix, without running discovery; with no
     * adapter or a disabled adapter it returns an empty array.
     */
    public static BluetoothDevice[] getVendorDevices() {
        int[] iArr = new int[1];
        iArr[0] = 0;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            iArr[0] = 1504;
        } else if (!defaultAdapter.isEnabled()) {
            iArr[0] = 1505;
        } else {
            BluetoothDevice[] devices = filterDevices((BluetoothDevice[]) defaultAdapter.getBondedDevices().toArray(new BluetoothDevice[0]), DeviceFilterType.DFTYPE_VENDOR_ADDRESS);
            if (devices.length == 0) {
                iArr[0] = 1500;
            }
            return devices;
        }
        return new BluetoothDevice[0];
    }

    /**
     * Checks run in order: no context gives 1502, a scan already searching gives 1503, no adapter
     * gives 1504, and a disabled adapter gives 1505. Success returns 0, and the devices arrive
     * later through finishScan.
     */
    public final int startScan() {
        if (this.context == null) {
            this.status = 1502;
            return this.status;
        } else if (searching) {
            this.status = 1503;
            return this.status;
        } else {
            if (this.adapter == null) {
                this.adapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (this.adapter == null) {
                this.status = 1504;
            } else if (!this.adapter.isEnabled()) {
                this.status = 1505;
            } else {
                // A discovery already in progress is cancelled so that startDiscovery begins a
                // fresh one for this scan.
                if (this.adapter.isDiscovering()) {
                    this.adapter.cancelDiscovery();
                }
                this.receiver = new DiscoveryReceiver(this);
                if (this.context != null) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.bluetooth.device.action.FOUND");
                    intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                    intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                    this.context.registerReceiver(this.receiver, intentFilter);
                }
                // Cleared before discovery so that devices from an earlier scan are not reported
                // again.
                foundDevices.clear();
                // Once discovery starts, the searching flag is set by the timeout thread, not here.
                // Until that thread runs, a second startScan is not refused.
                if (this.adapter.startDiscovery()) {
                    this.status = 0;
                    running = false;
                    this.timeoutThread.start();
                    running = true;
                    // Set after the thread starts; until then startTime is 0, and the timeout task
                    // keeps waiting rather than ending the scan.
                    this.startTime = System.currentTimeMillis();
                } else {
                    // searching is raised so that finishScan ends this scan and unregisters the
                    // receiver.
                    searching = true;
                    finishScan();
                    this.status = 1502;
                }
            }
            return this.status;
        }
    }

    /**
     * Returns 255 when no scan is searching, so only the first of several calls does the work;
     * otherwise it returns 0.
     */
    final int finishScan() {
        if (!searching) {
            return 255;
        }
        searching = false;
        running = false;
        if (!(this.context == null || this.receiver == null)) {
            // The receiver is unregistered and nulled before discovery is cancelled, because
            // DiscoveryReceiver restarts discovery on DISCOVERY_FINISHED while the receiver field
            // is non-null.
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        if (!(this.adapter == null || !this.adapter.isDiscovering())) {
            this.adapter.cancelDiscovery();
        }
        // Dropped so that the next startScan fetches the default adapter again.
        this.adapter = null;
        BluetoothDevice[] filterDevices = filterDevices((BluetoothDevice[]) foundDevices.toArray(new BluetoothDevice[0]), DeviceFilterType.DFTYPE_VENDOR_ADDRESS);
        if (this.context != null) {
            Intent intent = new Intent();
            intent.putExtra("BLUETOOTH_DEVICE_ARRAY", filterDevices);
            intent.setAction("com.norvazo.intent.action.SEARCH_FINISHED");
            this.context.sendBroadcast(intent);
        }
        if (this.listener != null) {
            DeviceSearcher.cacheDevices(filterDevices);
        }
        return 0;
    }

    /**
     * Keeps input order, and null or empty input gives an empty array. Any type other than
     * DFTYPE_VENDOR_ADDRESS falls through to the name filter.
     */
    private static BluetoothDevice[] filterDevices(BluetoothDevice[] bluetoothDeviceArr, DeviceFilterType deviceFilterType) {
        if (bluetoothDeviceArr == null || bluetoothDeviceArr.length == 0) {
            return new BluetoothDevice[0];
        }
        ArrayList arrayList = new ArrayList();
        if (deviceFilterType == DeviceFilterType.DFTYPE_VENDOR_ADDRESS) {
            int length = bluetoothDeviceArr.length;
            for (int i = 0; i < length; i++) {
                BluetoothDevice bluetoothDevice = bluetoothDeviceArr[i];
                if (matchesMacPrefix(bluetoothDevice.getAddress())) {
                    arrayList.add(bluetoothDevice);
                }
            }
        } else {
            int length2 = bluetoothDeviceArr.length;
            for (int i2 = 0; i2 < length2; i2++) {
                BluetoothDevice bluetoothDevice2 = bluetoothDeviceArr[i2];
                if (matchesNamePrefix(bluetoothDevice2.getName())) {
                    arrayList.add(bluetoothDevice2);
                }
            }
        }
        return (BluetoothDevice[]) arrayList.toArray(new BluetoothDevice[0]);
    }

    private static boolean matchesMacPrefix(String address) {
        for (String prefix : macPrefixes) {
            if (address.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesNamePrefix(String name) {
        for (String prefix : deviceNamePrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be set before the scan finishes for finishScan to call cacheDevices.
     */
    public final void setListener(DeviceSearcher deviceSearcher) {
        this.listener = deviceSearcher;
    }
}
