/*
 * Finds devices on the local network over UDP. start launches a receive thread and a broadcast
 * thread, waits for ready, and starts the clock only when the broadcast status is 0. The threads
 * share this object's volatile flags, status fields, and the addresses and devices lists. Static
 * helpers check a packet's header, parse a reply into a DeviceIdentity, compute the subnet
 * broadcast address and test the time limit. scanNetwork polls isBusy until both threads are idle,
 * calls waitForThreads, then reads getAddresses and getDevices.
 */
package com.norvazo.bluetooth;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public final class UdpDeviceScanner {
    /**
     * REQUEST_PACKET and RESPONSE_HEADER are fixed packet prefixes; the remaining arrays are the
     * line end and the field keys that parseDevice searches for.
     */
    static final byte[] REQUEST_PACKET;
    static final byte[] RESPONSE_HEADER;
    static final int HEADER_LENGTH;
    static final byte[] LINE_END;
    static final byte[] DEVICE_NAME_KEY;
    static final byte[] VERSION_KEY;
    static final byte[] MAC_KEY;
    static final byte[] IP_KEY;
    static final byte[] HOST_NAME_KEY;

    /**
     * Seconds; scanNetwork sets it to the caller's search time.
     */
    public int searchTime;
    Context context;
    private Thread receiveThread;
    private Thread broadcastThread;
    long startTime;
    int receivePort;
    int broadcastPort;
    int receiveTimeout;
    int socketTimeout;
    int broadcastInterval;
    /**
     * Both start at 2000. start returns broadcastStatus, and getAddresses compares both with 0.
     */
    int receiveStatus;
    int broadcastStatus;
    /**
     * These flags are volatile because they are written and read across the caller and worker
     * threads.
     */
    volatile boolean ready;
    volatile boolean receiving;
    volatile boolean broadcasting;
    volatile boolean receiveRunning;
    volatile boolean broadcastRunning;
    ArrayList addresses;
    ArrayList devices;

    static {
        byte[] bArr2 = new byte[21];
        bArr2[1] = 13;
        bArr2[2] = -84;
        bArr2[4] = 13;
        bArr2[5] = -84;
        bArr2[7] = 1;
        bArr2[11] = 42;
        bArr2[12] = 69;
        bArr2[13] = 78;
        bArr2[14] = 68;
        bArr2[15] = 42;
        bArr2[16] = 32;
        bArr2[17] = 61;
        bArr2[18] = 32;
        bArr2[19] = 13;
        bArr2[20] = 10;
        REQUEST_PACKET = bArr2;
        byte[] bArr = new byte[11];
        bArr[1] = 13;
        bArr[2] = -84;
        bArr[4] = 13;
        bArr[5] = -84;
        bArr[6] = -1;
        bArr[7] = 1;
        RESPONSE_HEADER = bArr;
        HEADER_LENGTH = bArr.length;
        LINE_END = new byte[]{13, 10};
        DEVICE_NAME_KEY = new byte[]{68, 69, 86, 32, 61, 32};
        VERSION_KEY = new byte[]{86, 69, 82, 32, 61, 32};
        MAC_KEY = new byte[]{77, 65, 67, 32, 61, 32};
        IP_KEY = new byte[]{73, 80, 32, 61, 32};
        HOST_NAME_KEY = new byte[]{72, 79, 83, 84, 95, 78, 65, 77, 69, 32, 61, 32};
    }

    /**
     * Defaults: a 10-second search, port 22093 for both sending and receiving, and statuses of
     * 2000 until a run reports.
     */
    public UdpDeviceScanner(Context context2) {
        this.context = context2;
        this.receiveRunning = false;
        this.receiving = false;
        this.broadcastRunning = false;
        this.broadcasting = false;
        this.ready = false;
        this.searchTime = 10;
        this.receiveTimeout = 200;
        this.socketTimeout = 1000;
        this.broadcastInterval = 1200;
        this.startTime = 0;
        this.receivePort = 22093;
        this.broadcastPort = 22093;
        this.receiveStatus = 2000;
        this.broadcastStatus = 2000;
        this.addresses = new ArrayList();
        this.devices = new ArrayList();
    }

    /**
     * iArr[0] is 0 when addresses exist. When none exist it is 1500 if both statuses are 0, and
     * 2000 otherwise; scanNetwork treats 0 as success.
     */
    public final String[] getAddresses(int[] iArr) {
        iArr[0] = 0;
        if (this.addresses == null || this.addresses.size() == 0) {
            if (this.broadcastStatus == 0 && this.receiveStatus == 0) {
                iArr[0] = 1500;
            } else {
                iArr[0] = 2000;
            }
            return new String[0];
        }
        return (String[]) this.addresses.toArray(new String[0]);
    }

    /**
     * Returns the parsed identities, or an empty array when there are none.
     */
    public final DeviceIdentity[] getDevices() {
        int[] iArr = new int[1];
        iArr[0] = 0;
        if (this.devices == null || this.devices.size() == 0) {
            if (this.broadcastStatus == 0 && this.receiveStatus == 0) {
                iArr[0] = 1500;
            } else {
                iArr[0] = 2000;
            }
            return new DeviceIdentity[0];
        }
        return (DeviceIdentity[]) this.devices.toArray(new DeviceIdentity[0]);
    }

    // Returns the trimmed text between startKey and the following endKey, searching from offset
    static String extractField(byte[] data, int offset, byte[] startKey, byte[] endKey) {
        // A value of 0 means the start key has not been found; a match never yields 0, because
        // valueStart is the match offset plus the key length.
        int valueStart = 0;
        for (; offset < data.length; offset++) {
            if (valueStart == 0) {
                // Each inner loop compares key bytes only while the whole key still fits in data
                // and stops at the first mismatch; reaching the key's last byte means a match.
                for (int j = 0; j < startKey.length && (offset + startKey.length <= data.length && data[offset + j] == startKey[j]); j++) {
                    if (j == startKey.length - 1) {
                        valueStart = offset + startKey.length;
                    }
                }
            } else {
                // After the start key, scanning continues forward to the first end key. For a
                // 6-byte start key matched at offset 20 and an end key at 40, the result is bytes
                // 26 to 39, decoded with the default charset and trimmed. The method returns null
                // when either key is absent.
                for (int j = 0; j < endKey.length && (offset + endKey.length <= data.length && data[offset + j] == endKey[j]); j++) {
                    if (j == endKey.length - 1) {
                        return new String(data, valueStart, offset - valueStart).trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the broadcast thread's status once it sets ready. Timing starts only when that status
     * is 0.
     */
    public final int start() {
        // Both lists are cleared so that results from an earlier run are not returned again.
        this.addresses.clear();
        this.devices.clear();
        this.ready = false;
        this.receiveRunning = false;
        this.receiveThread = new Thread(new UdpReceiveTask(this));
        this.receivePort = 22093;
        this.receiveThread.start();
        this.broadcastRunning = false;
        this.broadcastThread = new Thread(new UdpBroadcastTask(this));
        this.broadcastPort = 22093;
        this.broadcastRunning = true;
        this.broadcastThread.start();
        // This busy-waits with no limit if the broadcast thread never sets ready.
        while (!this.ready) {
            try {
                Thread.sleep(100);
                continue;
            } catch (InterruptedException unused) {
                // An interrupt ends the wait with status 2002, which start then returns.
                this.broadcastStatus = 2002;
            }
            break;
        }
        int status = this.broadcastStatus;
        if (status == 0) {
            this.startTime = System.currentTimeMillis();
        } else {
            // On failure startTime is not set here, and the receive flag is lowered.
            this.receiveRunning = false;
        }
        return status;
    }

    public final boolean isBusy() {
        // True while either thread reports activity; scanNetwork polls this to decide when to stop
        // waiting.
        return this.receiving || this.broadcasting;
    }

    /**
     * Waits up to 2 s for each thread. It returns the receive status as read before the joins.
     */
    public final int waitForThreads() {
        // The joins run one after the other, so the total wait can reach 4 s.
        int i = this.receiveStatus;
        if (this.broadcastThread != null) {
            try {
                this.broadcastThread.join(2000L);
            } catch (InterruptedException unused) {
            }
        }
        if (this.receiveThread != null) {
            try {
                this.receiveThread.join(2000L);
            } catch (InterruptedException unused2) {
            }
        }
        return i;
    }

    // Broadcast address of the Wi-Fi network, built from the DHCP address and netmask
    static String getBroadcastAddress(Context context) {
        DhcpInfo dhcpInfo = ((WifiManager) context.getSystemService("wifi")).getDhcpInfo();
        int broadcast = dhcpInfo.ipAddress & dhcpInfo.netmask | ~dhcpInfo.netmask;
        return String.format("%d.%d.%d.%d", Integer.valueOf(broadcast & 0xff), Integer.valueOf(broadcast >> 8 & 0xff),
                Integer.valueOf(broadcast >> 16 & 0xff), Integer.valueOf(broadcast >>> 24));
    }

    /**
     * Lowers the broadcast thread's run flag.
     */
    static void stopBroadcast(UdpDeviceScanner scanner) {
        scanner.broadcastRunning = false;
    }

    /**
     * A packet counts as a reply only if it is at least 188 bytes long and begins with every byte
     * of RESPONSE_HEADER.
     */
    static boolean isResponsePacket(byte[] bArr) {
        if (bArr.length < 188) {
            return false;
        }
        for (int i = 0; i < RESPONSE_HEADER.length; i++) {
            if (RESPONSE_HEADER[i] != bArr[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fields are searched from just after the header, each ending at LINE_END; a missing field
     * stays null, except mac.
     */
    static DeviceIdentity parseDevice(String address, byte[] bArr) {
        DeviceIdentity identity = new DeviceIdentity();
        identity.address = address;
        identity.deviceName = extractField(bArr, HEADER_LENGTH, DEVICE_NAME_KEY, LINE_END);
        identity.version = extractField(bArr, HEADER_LENGTH, VERSION_KEY, LINE_END);
        // A reply without a MAC field leaves mac empty.
        String mac = extractField(bArr, HEADER_LENGTH, MAC_KEY, LINE_END);
        StringBuffer buffer = new StringBuffer(mac != null ? mac : "");
        // Separate the hex pairs of the MAC address with colons
        for (int i = 2; i <= 15 && i <= buffer.length(); i += 3) {
            buffer.insert(i, ':');
        }
        identity.mac = buffer.toString();
        identity.configuredIp = extractField(bArr, HEADER_LENGTH, IP_KEY, LINE_END);
        identity.hostName = extractField(bArr, HEADER_LENGTH, HOST_NAME_KEY, LINE_END);
        return identity;
    }

    /**
     * A startTime of 0 means timing never began, so this returns false; otherwise it returns true
     * once seconds times 1000 ms have passed since startTime.
     */
    static boolean isTimedOut(UdpDeviceScanner scanner, int seconds) {
        if (scanner.startTime != 0L) {
            if (System.currentTimeMillis() >= scanner.startTime + seconds * 1000) {
                return true;
            }
            return false;
        }
        return false;
    }
}
