/*
 * Runs on the scanner's timeout thread. It marks the scan as searching, polls every 200 ms, and
 * calls finishScan at the first poll at or after startTime plus searchTime seconds. With
 * searchTime 10 and startTime T, the scan ends between T+10000 and about T+10200 ms. If running is
 * cleared elsewhere, the loop exits without calling finishScan.
 */
package com.norvazo.bluetooth;

final class DiscoveryTimeoutTask implements Runnable {

    private BluetoothScanner scanner;

    DiscoveryTimeoutTask(BluetoothScanner bluetoothScanner) {
        this.scanner = bluetoothScanner;
    }

    // Ends the Bluetooth scan once the search time (in seconds) has elapsed
    @Override
    public final void run() {
        BluetoothScanner.searching = true;
        while (BluetoothScanner.running) {
            if (!(this.scanner.startTime != 0 && System.currentTimeMillis() >= this.scanner.startTime + ((long) (this.scanner.searchTime * 1000)))) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException unused) {
                }
            } else {
                this.scanner.finishScan();
                BluetoothScanner.running = false;
                BluetoothScanner.searching = false;
                return;
            }
        }
        BluetoothScanner.running = false;
        BluetoothScanner.searching = false;
    }
}
