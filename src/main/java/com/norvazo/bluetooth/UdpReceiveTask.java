package com.norvazo.bluetooth;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** UDP echo response 受信タスク (Thread で実行) */
final class UdpReceiveTask implements Runnable {
    /**
     * The receive loop reads and writes the scanner's state fields from its own thread; the
     * sending side sets receiveRunning to true to release it.
     */
    UdpReceiveTask(UdpDeviceScanner udpDeviceScanner) {
        this.scanner = udpDeviceScanner;
    }

    @Override
    public final void run() {
        scanner.receiveStatus = 1;
        scanner.receiving = true;
        DatagramPacket dp;
        byte[] buf;
        DatagramSocket ds = null;
        // 受信データ用バッファを確保します
        buf = new byte[1024];
        dp = null;
        // 送信が開始されるまで待機します
        while (! scanner.receiveRunning);
        try
        {
            // 受信用のソケットを生成します
            InetSocketAddress sockAddr = new InetSocketAddress(scanner.receivePort);
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            // receiveTimeout bounds each receive call, so the loop rechecks receiveRunning and
            // the scan deadline at least once per timeout.
            ds.setSoTimeout(scanner.receiveTimeout);
            ds.bind(sockAddr);

            do {
                // 送信を継続していればループを継続します
                if (!scanner.receiveRunning) break;

                // 受信可能なパケット構造体を作成します。
                dp = new DatagramPacket(buf, buf.length);
                int dataSize = 0;
                try
                {
                    // データを受信します
                    ds.receive(dp);
                    dataSize = dp.getLength();
                }
                catch (SocketTimeoutException ste)
                {
                    dataSize = 0;
                }

                // データが受け取れている場合は応答を記録します
                if (0 < dataSize) {
                    byte[] data = Arrays.copyOf(dp.getData(), dataSize);
                    if (UdpDeviceScanner.isResponsePacket(data)) {
                        String ipaddr = dp.getAddress().getHostAddress();
                        // A host is recorded only once; later replies from the same address are
                        // ignored, so addresses and devices stay the same length and in
                        // the same order.
                        if (scanner.addresses.isEmpty()
                            || ! scanner.addresses.contains(ipaddr)) {
                            scanner.addresses.add(ipaddr);
                            final DeviceIdentity response = UdpDeviceScanner.parseDevice(ipaddr, data);
                            scanner.devices.add(response);
                        }
                    }
                    // Any nonempty datagram counts as success, even one that fails validation.
                    scanner.receiveStatus = 0;
                }
            }
            while (! UdpDeviceScanner.isTimedOut(scanner, scanner.searchTime) );
        }
        catch (SocketException se) {
            scanner.receiveStatus = 2003;
        }
        catch (IOException ioe) {
            scanner.receiveStatus = 2003;
        }
        finally {
            if (null != ds) ds.close();
            // receiveRunning is cleared, and stopBroadcast clears broadcastRunning, the sender's loop
            // condition, whichever way the receive loop exits.
            scanner.receiveRunning = false;
            // ワーカーの停止を通知します
            UdpDeviceScanner.stopBroadcast(scanner);
        }
        // Runs only after the finally block, so receiving stays true while stopBroadcast runs.
        scanner.receiving = false;
    }

    private UdpDeviceScanner scanner;
}
