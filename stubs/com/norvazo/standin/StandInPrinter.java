/*
 * Stand-in for an ESC/POS receipt printer (a device, which is not rebuilt here). It speaks the
 * printer's side of the protocol the SDK uses: real-time status (DLE EOT n), printer ID (GS I n),
 * automatic status back (GS a n and its status words), the process ID response (GS ( H) and the
 * QR size query (GS ( k), and skips the data of image commands. Everything else is taken as
 * print data and echoed as hex and printable text. The same reply logic serves TCP (port 9100 by
 * default, on 127.0.0.1), any pair of streams (a Bluetooth socket's pipes) and single transfers
 * (USB bulk), and answers the two UDP discovery requests on ports 22093 and 7303.
 *
 * Run: java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     stubs/com/norvazo/standin/StandInPrinter.java [port] [state]
 * where state is normal, cover, paper, offline or near.
 */
package com.norvazo.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInPrinter {
    public static final int NORMAL = 0;
    public static final int COVER_OPEN = 1;
    public static final int PAPER_END = 2;
    public static final int OFFLINE = 3;
    public static final int NEAR_END = 4;
    static final String[] STATE_NAMES = { "normal", "cover", "paper", "offline", "near" };
    /** Byte-mode capacity of QR versions 1..20 at error level L. */
    static final int[] QR_CAPACITY = { 17, 32, 53, 78, 106, 134, 154, 192, 230, 271,
            321, 367, 425, 458, 520, 586, 644, 718, 792, 858 };

    private final String name;
    private final byte[] mac = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x01 };
    private volatile int state = NORMAL;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private boolean statusBack;
    private int qrModule = 3;
    private int qrLength;
    private PrintStream echo;
    private final List<AutoCloseable> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    public StandInPrinter(String name, PrintStream echo) {
        this.name = name;
        this.echo = echo;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Everything received since the start or the last call of clearReceived. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clearReceived() {
        received.reset();
    }

    /** Takes bytes from the host and returns the printer's reply (empty when there is none). */
    public synchronized byte[] accept(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        if (echo != null) {
            dump(data, offset, length);
        }
        byte[] buf = new byte[pending.length + length];
        System.arraycopy(pending, 0, buf, 0, pending.length);
        System.arraycopy(data, offset, buf, pending.length, length);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int i = 0;
        while (i < buf.length) {
            int used = command(buf, i, reply);
            if (used == 0) {
                break; // incomplete command: wait for the rest
            }
            i += used;
        }
        pending = Arrays.copyOfRange(buf, i, buf.length);
        return reply.toByteArray();
    }

    /** Length of the command at i (1 for a print data byte), 0 when it is not complete yet. */
    private int command(byte[] b, int i, ByteArrayOutputStream reply) {
        int left = b.length - i;
        if (b[i] == 0x10) {                                   // DLE
            if (left < 3) {
                return left < 2 || b[i + 1] == 0x04 || b[i + 1] == 0x14 ? 0 : 1;
            }
            if (b[i + 1] == 0x04) {                           // DLE EOT n: real-time status
                reply.write(statusByte(b[i + 2]));
                return 3;
            }
            if (b[i + 1] == 0x14) {                           // DLE DC4 fn m t: drawer pulse
                return left < 5 ? 0 : 5;
            }
            return 1;
        }
        if (b[i] == 0x1B && left >= 2 && b[i + 1] == 0x2A) {  // ESC * m nL nH: bit image
            if (left < 5) {
                return 0;
            }
            int size = ((b[i + 3] & 0xFF) + (b[i + 4] & 0xFF) * 256) * ((b[i + 2] & 0xFF) >= 32 ? 3 : 1);
            return left < 5 + size ? 0 : 5 + size;
        }
        if (b[i] != 0x1D) {
            return 1;
        }
        if (left < 3) {
            return 0;
        }
        switch (b[i + 1]) {
            case 0x49:                                        // GS I n: printer ID
                // Every n gets "_", the name and a NUL here, while on ESC/POS printers the reply
                // depends on n: n = 1 to 3 answer with a single ID byte and no header.
                reply.write(0x5F);
                reply.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
                reply.write(0);
                return 3;
            case 0x61:                                        // GS a n: automatic status back
                statusBack = b[i + 2] != 0;
                return 3;
            case 0x76:                                        // GS v 0 m xL xH yL yH: raster image
                if (left < 8) {
                    return 0;
                }
                int size = ((b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256) * ((b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256);
                return left < 8 + size ? 0 : 8 + size;
            case 0x28:                                        // GS ( X pL pH ...
                if (left < 5) {
                    return 0;
                }
                int length = 5 + (b[i + 3] & 0xFF) + (b[i + 4] & 0xFF) * 256;
                if (left < length) {
                    return 0;
                }
                if (b[i + 2] == 0x48 && length == 11) {       // GS ( H fn 48: process ID response
                    processId(b, i + 7, reply);
                } else if (b[i + 2] == 0x6B && length >= 8 && b[i + 5] == 49) {
                    qrCommand(b, i, length, reply);
                }
                return length;
            default:
                return 1;
        }
    }

    private int statusByte(byte n) {
        boolean offline = state == COVER_OPEN || state == PAPER_END || state == OFFLINE;
        switch (n) {
            case 1:
                return 0x12 | (offline ? 0x08 : 0);
            case 2:
                return 0x12 | (state == COVER_OPEN ? 0x04 : 0) | (state == PAPER_END ? 0x20 : 0);
            case 4:
                return 0x12 | (state == PAPER_END ? 0x6C : state == NEAR_END ? 0x0C : 0);
            // Here n = 3 gets the fixed 0x12 in every state, while ESC/POS printers answer it with
            // their error status.
            default:
                return 0x12;
        }
    }

    /** Answers a finished job with its ID, or with the status word of the error that stops it. */
    private void processId(byte[] b, int id, ByteArrayOutputStream reply) {
        if (statusBack && state == COVER_OPEN) {
            reply.writeBytes(new byte[] { 0x38, 0, 0, 0 });
        } else if (statusBack && state == PAPER_END) {
            reply.writeBytes(new byte[] { 0x18, 0, 0x0C, 0 });
        } else if (statusBack && state == OFFLINE) {
            reply.writeBytes(new byte[] { 0x18, 0, 0, 0 });
        } else {
            reply.write(0x37);
            reply.write(0x22);
            reply.write(b, id, 4);
            reply.write(0);
        }
    }

    /** GS ( k cn 49 (QR): keeps the module size and data length, answers the size query. */
    private void qrCommand(byte[] b, int i, int length, ByteArrayOutputStream reply) {
        if (b[i + 6] == 0x43) {
            qrModule = b[i + 7] & 0xFF;
        } else if (b[i + 6] == 0x50) {
            qrLength = length - 8;
        } else if (b[i + 6] == 0x52) {
            int version = 1;
            // The version is picked from the level L capacities whatever error correction level
            // the host set, because fn 69 is not kept. ESC/POS printers size the symbol for the
            // chosen level.
            while (version < QR_CAPACITY.length && QR_CAPACITY[version - 1] < qrLength) {
                version++;
            }
            byte[] dots = Integer.toString((17 + 4 * version) * qrModule).getBytes(StandardCharsets.US_ASCII);
            reply.write(0x37);
            reply.write(0x36);
            reply.writeBytes(dots);
            reply.write(0x1F);
            reply.writeBytes(dots);
            reply.writeBytes(new byte[] { 0x1F, 0x30, 0 });
        }
    }

    private void dump(byte[] data, int offset, int length) {
        for (int row = 0; row < length; row += 16) {
            StringBuilder hex = new StringBuilder();
            StringBuilder text = new StringBuilder();
            for (int k = row; k < Math.min(length, row + 16); k++) {
                int v = data[offset + k] & 0xFF;
                hex.append(String.format("%02X ", v));
                text.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
            }
            echo.printf("%-48s |%s|%n", hex, text);
        }
    }

    /** Serves one link until its input ends: every reply goes back on out. */
    public void serve(InputStream in, OutputStream out) {
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] reply = accept(buf, 0, n);
                if (reply.length > 0) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the host closed the link
        }
        if (echo != null) {
            echo.println("-- link closed");
        }
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and returns the port. */
    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        threads.add(daemon(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // closed
                }
            }
        }));
        return server.getLocalPort();
    }

    /**
     * Answers the UDP discovery requests: on port 22093 (received on the broadcast address
     * bcast) and on port 7303, each reply built from the request and this printer's own name,
     * MAC and address ip.
     */
    public void answerDiscovery(String bcast, String ip) throws IOException {
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(bcast, 22093));
        DatagramSocket wifi = new DatagramSocket(null);
        wifi.setReuseAddress(true);
        wifi.bind(new InetSocketAddress(7303));
        sockets.add(udp);
        sockets.add(wifi);
        daemon(() -> {
            for (DatagramPacket p; (p = receive(udp)) != null; ) {
                if (p.getLength() == 21 && p.getData()[6] == 0) {
                    ByteBuffer reply = ByteBuffer.allocate(188);
                    reply.put(p.getData(), 0, 11).put(6, (byte) 0xFF);
                    reply.put(("DEV = " + name + "\r\nVER = 1.0\r\nMAC = " + hexMac("")
                            + "\r\nIP = " + ip + "\r\nHOST_NAME = " + name + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    send(reply.array(), new InetSocketAddress(p.getAddress(), 22093));
                }
            }
        });
        daemon(() -> {
            byte[] query = constant("com.norvazo.bluetooth.WifiDiscovery", "queryMagic");
            byte[] magic = constant("com.norvazo.bluetooth.WifiDiscovery", "replyMagic");
            for (DatagramPacket p; (p = receive(wifi)) != null; ) {
                if (p.getLength() == 53 && Arrays.equals(p.getData(), 0, query.length, query, 0, query.length)) {
                    ByteBuffer reply = ByteBuffer.allocate(173).order(ByteOrder.LITTLE_ENDIAN);
                    reply.put(magic).put(mac);
                    text(reply, 19, name);
                    text(reply, 35, name);
                    text(reply, 55, "stand-in " + hexMac(":"));
                    text(reply, 87, "1.0");
                    text(reply, 95, "1");
                    text(reply, 99, "9100");
                    reply.putInt(105, 1).putInt(109, 0).putInt(113, 0).putInt(117, 9100).putInt(121, 0);
                    send(reply.array(), p.getSocketAddress());
                }
            }
        });
    }

    private static void text(ByteBuffer buffer, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        buffer.put(offset, bytes, 0, bytes.length);
    }

    private String hexMac(String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(sb.length() > 0 ? separator : "").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static DatagramPacket receive(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    private static void send(byte[] data, java.net.SocketAddress to) {
        try (DatagramSocket out = new DatagramSocket()) {
            out.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // the searcher has gone
        }
    }

    /** Reads a protocol constant of the SDK, which must be on the class path. */
    private static byte[] constant(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return (byte[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the SDK's classes are not on the class path", e);
        }
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "stand-in printer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Stops listening, and waits until the listener has let go of its port. */
    public void close() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
        sockets.clear();
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
    }

    public static void main(String[] args) throws Exception {
        StandInPrinter printer = new StandInPrinter("StandIn", System.out);
        int port = printer.listen(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        if (args.length > 1) {
            printer.setState(Arrays.asList(STATE_NAMES).indexOf(args[1]));
        }
        printer.answerDiscovery("127.255.255.255", "127.0.0.1");
        System.out.println("Stand-in printer on 127.0.0.1:" + port + ", state " + STATE_NAMES[printer.state]);
        Thread.currentThread().join();
    }
}
