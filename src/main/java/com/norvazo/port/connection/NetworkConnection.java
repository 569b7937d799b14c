/*
 * Opens a TCP socket to host:port and sends queued print data over it in chunks, reading the
 * printer's replies between chunks. The constructor connects with a minimum 1 s timeout and fills
 * the inherited writer and reader streams. processQueue drains pending input through read, then
 * takes one message from sendQueue. It writes the message through write in pieces of at most
 * chunkSize bytes, and after each full chunk it feeds the reply bytes to parseResponse and
 * checkResponse. Before each write, write probes the host with HostReachability. disconnect clears
 * the connected flag and closes the streams and socket.
 */
package com.norvazo.port.connection;

import android.os.Build;
import android.os.StrictMode;

import com.norvazo.connection.DeviceConnection;
import com.norvazo.connection.DeviceException;
import com.norvazo.connection.ByteArrayHolder;
import com.norvazo.connection.Message;
import com.norvazo.barcode.ByteStream;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class manages the TCP/IP connection to the printers.
 */
public final class NetworkConnection extends DeviceConnection {
    /**
     * Recomputed by write before every write.
     */
    private boolean reachable;
    private boolean connected = false;
    /**
     * Besides capping each write, this is how many bytes processQueue sends before it reads a
     * reply.
     */
    private int chunkSize = 3072;  // the maximum bytes to send in one shot
    private String host = null;
    private int port = 0;
    private Socket socket = null;

    /**
     * Connect timeouts of 1000 ms or less become 1000, so 500 gives 1000 and 2500 stays 2500.
     * Every failure, such as an unresolvable host or a refused connection, ends in the same
     * DeviceException.
     */
    public NetworkConnection(String registryKey, String host, int port, int timeout) throws DeviceException {
        this.host = host;
        this.port = port;
        int _timeout = 1000;            // minimum connect timeout
        try {
                        /* Allows network operations on the calling thread */
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
            socket = new Socket();
            if (timeout > 1000) {
                _timeout = timeout;
            }
            socket.connect(socketAddress, _timeout);
            // A blocking read on the socket stream that waits more than 4 s throws instead of
            // hanging.
            socket.setSoTimeout(4000);
            writer = new PrintStream(socket.getOutputStream(), false);
            reader = socket.getInputStream();
        } catch (Exception e) {
            throw new DeviceException("Can not open the device");
        }
        connected = true;
        this.name = registryKey;
        this.type = 6;
    }

    @Override
    protected final void disconnect() {
        connected = false;
        try {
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
        int totalBytesSent = 0;    // total number of bytes was sent
        int currentBytes;  // current number of bytes to send
        int length;
        int ret[] = {0, 0};    // return code: error; suppose no error
        int i;
        int currentPos = 0; // current read position
        buffer = new ByteStream();
        bufferLength = 0;
        /* Read or clear the buff if there is any leftover or pending */
        byte[] bufRead = new byte[256];
        length = bufRead.length;
        // Reads 256-byte blocks until read returns 0, so that stale bytes are not taken as replies
        // to this job.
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

        // Example: 6144 bytes go out as two 3072-byte chunks, and a reply is read after each one.
        // totalBytesSent reaches 3072 each time and is then cut back to 0. A shorter last chunk is
        // sent without a reply read.
        while (total > 0 && connected) {
            try {
                // Every chunk, including the first, waits 30 ms before it is sent.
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
                    for (i = 0; i < length; i++) {
                        buffer.addByte(bufRead[i]);
                    }
                    bufferLength += length;
                    if (bufferLength > 0) {
                        ret[0] = 0;    // return code: error
                        ret[1] = 0;    // the number of bytes parsed
                        ret = parseResponse(buffer.toByteArray(), bufferLength);
                        checkResponse(buffer.toByteArray(), bufferLength);
                        // The first ret[1] bytes count as parsed and are dropped, and the unparsed
                        // rest is kept for the next reply. With 10 buffered and 4 parsed, 6 bytes
                        // remain.
                        byte[] bytesBuffer = new byte[bufferLength - ret[1]];
                        System.arraycopy(buffer.toByteArray(),
                                ret[1],
                                bytesBuffer,
                                0,
                                bufferLength - ret[1]);
                        buffer = new ByteStream();
                        buffer.addByteArray(bytesBuffer);
                        bufferLength = bytesBuffer.length;
                        if (ret[0] != 0) {
                            throw new DeviceException(ret[0]);
                        }
                    }
                    totalBytesSent -= chunkSize;
                }
            } catch (DeviceException e) {
                // DeviceException, including the one from an unreachable host in write, passes
                // through unchanged; any other failure becomes code 1009.
                throw e;
            } catch (Exception e) {
                throw new DeviceException(1009);
            }
            currentPos += currentBytes;
            total -= currentBytes;
        }
    }

    @Override
    protected final int receive(byte[] buffer, int length) throws DeviceException {
        int ret = 0;    // number of bytes read
        try {
            int avail = reader.available();
            if (reader.available() > 0) {
                int i;
                                    /* Make sure we don't go out of bounds */
                if (length < avail) {
                    avail = length;
                }
                                    /* Put the available data into the buffer */
                for (i = 0; i < avail; i++) {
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
     * The probe can take about 4 s when the host does not answer, and a failed probe throws before
     * any byte is written. When the host is reachable, the array is written and flushed, then the
     * method waits 2 ms.
     */
    private void write(byte[] bytes) throws DeviceException, IOException, InterruptedException {
                    /* Check for reachability of this print from the device */
        if ("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)) {
            // only used if you test on any emulator
            reachable = true;
        } else {
            reachable = HostReachability.isHostReachable(this.host);
        }
        if (reachable) {
            writer.write(bytes, 0, bytes.length);
            writer.flush();
            Thread.sleep(2);
            reader.available();
        } else {
            throw new DeviceException("Can not connect the device");
        }
    }
}
