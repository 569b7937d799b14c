/*
 * Handles the discovery broadcasts that BluetoothScanner.startScan registers it for, adding each
 * newly found device once to the scanner's shared foundDevices list. When adapter discovery
 * finishes while the scan is still registered, it starts discovery again. Devices keep being
 * collected this way until finishScan unregisters the receiver and nulls its field.
 */
package com.norvazo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver extends BroadcastReceiver {

    private BluetoothScanner scanner;

    DiscoveryReceiver(BluetoothScanner bluetoothScanner) {
        this.scanner = bluetoothScanner;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.bluetooth.device.action.FOUND".equals(action)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (bluetoothDevice != null) {
                // contains relies on BluetoothDevice.equals, so a device reported more than once
                // is stored once.
                if (BluetoothScanner.foundDevices.isEmpty() || !BluetoothScanner.foundDevices.contains(bluetoothDevice)) {
                    BluetoothScanner.foundDevices.add(bluetoothDevice);
                }
            }
        }
        // Discovery is restarted while the scan is still registered
        if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action) && this.scanner.receiver != null) {
            this.scanner.adapter.startDiscovery();
        }
    }
}
