/*
 * Opens an RFCOMM socket to a Bluetooth device by address and sends queued print data over it in
 * chunks, reading the device's replies between chunks. The constructor connects the socket and
 * fills the inherited writer and reader streams. processQueue first drains pending input through
 * read, then takes one message from sendQueue. It writes the message out through write in pieces
 * of at most chunkSize bytes, and after each full chunk it feeds the reply bytes to parseResponse
 * and checkResponse. disconnect clears the connected flag, which stops that loop between chunks,
 * and then closes the streams and socket.
 */
package com.norvazo.port.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norvazo.connection.DeviceConnection;
import com.norvazo.connection.DeviceException;
import com.norvazo.connection.ByteArrayHolder;
import com.norvazo.connection.Message;
import com.norvazo.barcode.ByteStream;

import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

/**
 * This class manages the connection to the bluetooth printers.
 */
public final class BluetoothConnection extends DeviceConnection {
    /**
     * The same fixed service UUID is used whether the secure or the insecure socket is created.
     */
    private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set only after a successful connect and cleared by disconnect; processQueue tests it before
     * each chunk.
     */
    private boolean connected = false;
    /**
     * Besides capping each write, this is how many bytes processQueue sends before it stops to
     * read a reply.
     */
    private int chunkSize = 3072; // the maximum bytes to send in one shot
    private BluetoothSocket socket = null;

    /**
     * Any failure here, including a missing adapter or an invalid address, ends in the same
     * DeviceException, and name and type are set only once the streams exist. The insecure flag
     * selects a socket created without authentication.
     */
    public BluetoothConnection(String registryKey, String address, boolean insecure) throws DeviceException {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // An ongoing discovery scan slows a connection attempt, so it is cancelled first.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if (insecure) {
                socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
            } else {
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            }
            if (socket == null) {
                throw new DeviceException("Can not open the device");
            }
            socket.connect();
            // Auto-flush is off, so write flushes explicitly after every chunk.
            writer = new PrintStream(socket.getOutputStream(), false);
            reader = socket.getInputStream();
        } catch (Exception e) {
            if (socket != null) {
                try {
                    socket.close();
                    // The one-second pause runs only on failure, and it delays the exception
                    // below; errors from close or sleep are swallowed so the failure still ends in
                    // that exception.
                    Thread.sleep(1000);
                } catch (Exception e2) {}
            }
            throw new DeviceException("Can not open the device");
        }
        connected = true;
        this.name = registryKey;
        this.type = 7;
    }

    @Override
    protected final void disconnect() {
        connected = false;
        try {
            // An empty write only flushes the stream and pauses 2 ms.
            write(new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reader.close();
            writer.close();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void processQueue() throws DeviceException {    // the thread looping
        int totalBytesSent = 0;// total number of bytes was sent
        int currentBytes;    // current number of bytes to send
        int currentPos = 0;    // current read position
        byte[] bufRead;
        int length;
        int ret[] = {0, 0};    // return code: error; suppose no error
        buffer = new ByteStream();
        bufferLength = 0;
                    /* Clear the buff if there is any leftover or pending */
        bufRead = new byte[256];
        length = bufRead.length;
        // Reads 256-byte blocks until read returns 0, so that stale bytes are not parsed as
        // replies to this job.
        while (length > 0) {
            length = read(bufRead, length);
        }
        Message message = sendQueue.take();
        // A null message ends the call without sending anything.
        if (message == null) {
            return;
        }
        ByteArrayHolder data = (ByteArrayHolder) message.payload;
        byte[] bytes = data.getData();
        int total = bytes.length;
        // Example: 7000 bytes go out as 3072, 3072 and 856. A reply is read after each 3072 chunk,
        // because totalBytesSent reaches 3072 and is then reduced back to 0. After the 856-byte
        // tail the counter is 856, so no reply is read for it.
        while (total > 0 && connected) {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (total >= chunkSize) {
                currentBytes = chunkSize;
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
                if (chunkSize <= totalBytesSent) {
                    bufRead = new byte[256];
                    length = bufRead.length;
                    length = read(bufRead, length);
                    for (int i = 0; i < length; i++) {
                        buffer.addByte(bufRead[i]);
                    }
                    bufferLength += length;
                    if (bufferLength > 0) {
                        ret[0] = 0;    // return code: error
                        ret[1] = 0;    // the number of bytes parsed
                        ret = parseResponse(buffer.toByteArray(), bufferLength);
                        checkResponse(buffer.toByteArray(), bufferLength);

                        // The first ret[1] bytes are taken as parsed and dropped, and the rest is
                        // kept for the next reply. For example, with 10 buffered and 6 parsed, 4
                        // bytes remain.
                        byte[] tempBuffer = new byte[bufferLength - ret[1]];
                        System.arraycopy(buffer.toByteArray(), ret[1], tempBuffer, 0, bufferLength - ret[1]); // copy the remaining data to a temp buffer
                        buffer = new ByteStream();
                        buffer.addByteArray(tempBuffer);
                        bufferLength = tempBuffer.length;
                        // The buffer is trimmed before a nonzero code aborts the job.
                        if (ret[0] != 0) {
                            throw new DeviceException(ret[0]);
                        }
                    }
                    totalBytesSent -= chunkSize; // subtract one chunk from the bytes counted as sent
                }
            } catch (DeviceException e) {
                throw e;
            } catch (Exception e) {
                // DeviceException passes through unchanged; any other failure, such as an I/O
                // error or an interrupt, becomes code 1009.
                throw new DeviceException(1009);
            }
            currentPos += currentBytes;
            total -= currentBytes;
        }
    }

    @Override
    protected final int receive(byte[] buffer, int length) throws DeviceException {
        int ret = 0;    // number of bytes read.
        try {
            int avail = reader.available();
            if (reader.available() > 0) {
                                    /* Make sure we don't go out of bounds */
                if (length < avail) {
                    avail = length;
                }
                                    /* Put the available data into the buffer */
                for (int i = 0; i < avail; i++) {
                    buffer[i] = (byte) reader.read();
                }
                ret = avail;
            }
        } catch (IOException e) {
            throw new DeviceException(1009);
        }
        return ret;
    }

    /**
     * Writes the whole array, flushes, and waits 2 ms before returning.
     */
    private void write(byte[] bytes) throws IOException, InterruptedException {
        writer.write(bytes, 0, bytes.length);
        writer.flush();
        Thread.sleep(2);
        reader.available();
    }
}
