/*
 * Opens a USB printer that has exactly one interface with bulk IN and OUT endpoints, asking for
 * permission first if needed, and sends queued print data to it in chunks. The constructor takes
 * the steps in order: endpoint discovery, requestPermission, openDevice, then claimInterface on
 * the inherited connection. processQueue drains pending input through read with a 1 ms read
 * timeout. It then takes one message from sendQueue and writes it through write in chunks, reading
 * a reply after each full chunk and passing it to parseResponse and checkResponse. write and
 * receive claim the interface again before each transfer. disconnect clears the connected flag and
 * releases and closes the device.
 */
package com.norvazo.port.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.connection.DeviceConnection;
import com.norvazo.connection.DeviceException;
import com.norvazo.connection.ByteArrayHolder;
import com.norvazo.connection.Message;
import com.norvazo.barcode.ByteStream;

/**
 * This class manages the connection to the usb printers.
 */
public final class UsbConnection extends DeviceConnection {

    /**
     * Used to get the USB service and to register permissionReceiver.
     */
    Context context;
    private UsbManager usbManager;
    private boolean connected = false;
    private int chunkSize = 3072; // the maximum bytes to send in one shot
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface = null;
    /**
     * Timeout in ms for each bulk OUT transfer.
     */
    private int writeTimeout = 8000;
    /**
     * Timeout in ms for each bulk IN transfer. processQueue changes it while a job runs.
     */
    private int readTimeout = 200;           // currently, we are polling usb
    /**
     * requestPermission polls for a grant for at most this many ms.
     */
    private long permissionTimeout = 30000;  // timeout for waiting on a grant request

    /**
     * Each failure here becomes the same generic DeviceException. The boolean from
     * requestPermission is not checked. A device without permission is caught by openDevice and
     * the null check that follows.
     */
    public UsbConnection(String registryKey, Context ctx, UsbDevice usbDevice) throws DeviceException {
        this.outEndpoint = null;
        this.inEndpoint = null;
        this.context = ctx;
        this.usbDevice = usbDevice;
        try {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                throw new DeviceException("Can not open the device");
            }
                /* Confirm there is only one UsbInterface associated with this device */
            if (this.usbDevice.getInterfaceCount() != 1) {
                throw new DeviceException("Can not open the device");
            }
            this.usbInterface = this.usbDevice.getInterface(0);
            if (this.usbInterface.getEndpointCount() <= 0) {
                throw new DeviceException("Can not open the device");
            }
            // Only bulk endpoints are kept. If several bulk endpoints share a direction, the last
            // one found is used.
            for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        this.inEndpoint = endpoint;
                    } else {
                        this.outEndpoint = endpoint;
                    }
                }
            }
            if (this.inEndpoint == null || this.outEndpoint == null) {
                throw new DeviceException("Can not open the device");
            }
            // Can block the calling thread for up to permissionTimeout (30 s) while the user
            // decides.
            requestPermission(this.usbDevice);
            connection = usbManager.openDevice(this.usbDevice);
            if (connection == null) {
                throw new DeviceException("Can not open the device");
            }
            // Claims without forcing; write and receive later claim again with force before each
            // transfer.
            connection.claimInterface(this.usbInterface, false);
        } catch (Exception e) {
            throw new DeviceException("Can not open the device");
        }
        connected = true;
        this.name = registryKey;
        this.type = 2;
    }

    @Override
    protected final void disconnect() {
        this.connected = false;
        try {
            this.write(new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void processQueue() throws DeviceException {    // the thread looping
        int totalBytesSent = 0;    // total number of bytes was sent
        int currentBytes;    // current number of bytes to send
        int currentPos = 0;    // current read position
        int ret[] = {0, 0};    // return code: error; suppose no error
        this.buffer = new ByteStream();
        this.bufferLength = 0;
            /* Clear out the receiving buffer by reading first */
        byte[] bufRead = new byte[256];
        int length = bufRead.length;
        int usbTimeout = this.readTimeout;

        // With a 1 ms timeout each drain read returns almost at once when the printer has nothing
        // queued, because receive returns 0 on a timeout.
        this.readTimeout = 1;
        try {
            while (length > 0) {
                length = read(bufRead, length);
            }
        } catch (DeviceException e) {
            this.readTimeout = usbTimeout;        // restore the timeout
            throw e;
        }
        Message message = sendQueue.take();
        // A null message ends the call without sending anything.
        if (message == null) {
            this.readTimeout = usbTimeout;    // restore the timeout
            return;
        }
        ByteArrayHolder data = (ByteArrayHolder) message.payload;
        byte[] bytes = data.getData();
        int total = bytes.length;
        // Example: 4000 bytes go out as 3072 and then 928. A reply is read only after the 3072
        // chunk, when totalBytesSent reaches 3072 and is reduced back to 0. The last 928 bytes are
        // sent without a reply read.
        while (total > 0 && this.connected) {
            try {
                // Every chunk, including the first, waits 30 ms before it is sent.
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (total >= this.chunkSize) {
                currentBytes = this.chunkSize;
            } else {
                currentBytes = total;
            }
            try {
                            /* Fill the "chunk" to be sent */
                byte[] tempByteArray = new byte[currentBytes];
                System.arraycopy(bytes, currentPos, tempByteArray, 0, currentBytes);
                            /* Send the chunk data to the printer */
                write(tempByteArray);
                totalBytesSent += currentBytes;
                            /* Read the return code from printer */
                if (this.chunkSize <= totalBytesSent) {
                    bufRead = new byte[256];
                    length = bufRead.length;
                    length = read(bufRead, length);
                    for (int i = 0; i < length; i++) {
                        this.buffer.addByte(bufRead[i]);
                    }
                    bufferLength += length;
                    if (bufferLength > 0) {
                        ret[0] = 0;    // return code: error
                        ret[1] = 0;    // the number of bytes parsed
                        ret = parseResponse(this.buffer.toByteArray(), bufferLength);
                        checkResponse(this.buffer.toByteArray(), bufferLength);

                        // The first ret[1] bytes count as parsed and are dropped; the unparsed
                        // remainder is kept for the next reply.
                        byte[] tempBuffer = new byte[bufferLength - ret[1]];
                        System.arraycopy(this.buffer.toByteArray(), ret[1], tempBuffer, 0, bufferLength - ret[1]); // copy the remaining data to a temp buffer
                        this.buffer = new ByteStream();
                        this.buffer.addByteArray(tempBuffer);
                        bufferLength = tempBuffer.length;
                        // The readTimeout is put back before the error code is thrown, because
                        // this exits the method.
                        if (ret[0] != 0) {
                            this.readTimeout = usbTimeout;        // restore the timeout
                            throw new DeviceException(ret[0]);
                        }
                    }
                    totalBytesSent -= this.chunkSize; // subtract one chunk from the bytes counted as sent
                }
            } catch (DeviceException e) {
                this.readTimeout = usbTimeout;        // restore the timeout
                throw e;
            } catch (Exception e) {
                // Any failure other than DeviceException becomes code 1009.
                this.readTimeout = usbTimeout;        // restore the timeout
                throw new DeviceException(1009);
            }
            currentPos += currentBytes;
            total -= currentBytes;
        }
        this.readTimeout = usbTimeout;    // restore the timeout
    }

    @Override
    protected final int receive(byte[] buffer, int length) throws DeviceException {
        int ret = 0;    // number of bytes read.
        try {
            // Claims the interface with force before every read.
            if (connection.claimInterface(findInterface(inEndpoint), true)) {
                byte[] tempBuffer = new byte[inEndpoint.getMaxPacketSize()];
                int bytes_read = Math.min(length, connection.bulkTransfer(inEndpoint, tempBuffer, tempBuffer.length, readTimeout));
                if (bytes_read > 0) {
                    for (int i = 0; i < bytes_read; i++) {
                        buffer[i] = tempBuffer[i];
                    }
                    ret = bytes_read;
                }
            } else {
                throw new DeviceException(1009);
            }
        } catch (Exception e) {
            throw new DeviceException(1009);
        }
        return ret;
    }

    /**
     * Scans every interface and compares its endpoints by reference. It returns the first
     * interface that holds the endpoint, or null if none does.
     */
    private UsbInterface findInterface(UsbEndpoint endpoint) {
        boolean bfound = false;
        int i, j;
        UsbInterface iface = null;
        for (i = 0; i < usbDevice.getInterfaceCount(); i++) {
            iface = usbDevice.getInterface(i);
            for (j = 0; j < iface.getEndpointCount(); j++) {
                if (iface.getEndpoint(j) == endpoint) {
                    bfound = true;
                    break;
                }
            }
            if (bfound) {
                break;
            }
        }
        if (bfound) {
            return iface;
        }
        return null;
    }

    /**
     * Sends the array in a loop so that a partial transfer is continued from where it stopped. For
     * 3072 bytes with 2048 accepted, the next transfer sends the remaining 1024 starting at offset
     * 2048. A negative result throws "Write Fail". An empty array makes no transfer.
     */
    private void write(byte[] bytes) throws DeviceException, InterruptedException {
        int bytes_written = 0;
        if (connection.claimInterface(findInterface(outEndpoint), true)) {
            int offset = 0;
            int length = bytes.length;
            while (length > 0) {
                byte[] tempBuffer = new byte[length];
                System.arraycopy(bytes, offset, tempBuffer, 0, length);
                bytes_written = connection.bulkTransfer(outEndpoint, tempBuffer, tempBuffer.length, writeTimeout);
                if (bytes_written < 0) {
                    throw new DeviceException("Write Fail");
                }
                offset += bytes_written;
                length -= bytes_written;
                // Waits 2 ms after every bulk transfer.
                Thread.sleep(2);
            }
        } else {
            throw new DeviceException("Can not connect the device");
        }
    }

    /**
     * Returns at once when permission is already held. Otherwise it registers permissionReceiver,
     * sends the request, and checks hasPermission every 100 ms for up to 30 s, then returns the
     * final permission state.
     */
    private boolean requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            return true;
        }
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.norvazo.port.android.USB_PERMISSION"), 0);
        final IntentFilter filter = new IntentFilter("com.norvazo.port.android.USB_PERMISSION");
        context.registerReceiver(permissionReceiver, filter);
        usbManager.requestPermission(device, mPermissionIntent);
        long startTime = System.currentTimeMillis();
        while (!usbManager.hasPermission(device)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // no-op
            }
            if ((System.currentTimeMillis() - startTime) >= this.permissionTimeout) {
                break;
            }
        }
        return usbManager.hasPermission(device);
    }

    /**
     * Reads the device and the grant flag from the permission broadcast. requestPermission learns
     * the outcome by polling hasPermission, not from this receiver.
     */
    final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvazo.port.android.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // need to add the operator that want to do in the android here.
                        }
                    } else {
                        // need to add the operator that want to do in the android here.
                    }
                }
            }
        }
    };
}
