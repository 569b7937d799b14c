/*
 * Broadcasts UdpDeviceScanner's request packet on its own thread, repeating every
 * broadcastInterval ms until broadcastRunning is cleared, and shares the scanner's fields with the
 * receive task. It sets receiveRunning before the first send, which releases the receiver's wait.
 * A successful send leaves broadcastStatus at 0 and sets ready; any interrupt or socket error sets
 * 2002. However the loop ends, finally closes the socket, sets ready, clears receiveRunning and
 * calls stopBroadcast.
 */
package com.norvazo.bluetooth;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/** UDP ブロードキャスト タスク (Thread で実行) */
final class UdpBroadcastTask implements Runnable {
    UdpBroadcastTask(UdpDeviceScanner udpDeviceScanner) {
        this.scanner = udpDeviceScanner;
    }

    @Override
    public final void run() {
        // 送信結果の初期設定を行います
        scanner.broadcastStatus = 0;
        scanner.broadcasting = true;
        scanner.ready = false;

        final int PORT = scanner.broadcastPort;
        final byte[] requestData = UdpDeviceScanner.REQUEST_PACKET;
        final String bcastAddr = UdpDeviceScanner.getBroadcastAddress(scanner.context);

        // ブロードキャストします
        DatagramPacket dp;
        InetSocketAddress sockAddr;
        DatagramSocket ds;
        ds = null;
        dp = null;
        sockAddr = new InetSocketAddress(bcastAddr, PORT);
        try {
            // ブロードキャスト用のソケットを生成します
            dp = new DatagramPacket(requestData, requestData.length, sockAddr);
            // Created unbound so reuse-address can be set first; the first send then binds it to
            // an ephemeral local port.
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.setBroadcast(true);
            ds.setSoTimeout(scanner.socketTimeout);

            dp.setPort(PORT);
            // 受信スレッドに受信開始を指示します
            scanner.receiveRunning = true;

            // キャンセル指令を受信しない限り、繰り返しブロードキャストします
            while (scanner.broadcastRunning) {
                ds.send(dp);
                // Each successful send resets the status and sets ready, so a waiter on ready sees
                // 0 after the first send.
                scanner.broadcastStatus = 0;
                scanner.ready = true;
                // 一定間隔で送信します
                Thread.sleep(scanner.broadcastInterval);
            }
        }
        catch (InterruptedException ie) {
            // An interrupt during the sleep ends the loop like a socket failure, with the same
            // 2002 status.
            scanner.broadcastStatus = 2002;
        }
        catch (SocketException se) {
            scanner.broadcastStatus = 2002;
        }
        catch (IOException ioe) {
            scanner.broadcastStatus = 2002;
        }
        finally {
            if (null != ds) ds.close();
            // Set even on failure, so code waiting on ready cannot hang; broadcastStatus tells success
            // from failure.
            scanner.ready = true;
            scanner.receiveRunning = false;
            // ワーカーの停止を通知します
            UdpDeviceScanner.stopBroadcast(scanner);
        }
        // Reached only after finally, so broadcasting is still true while stopBroadcast runs.
        scanner.broadcasting = false;
    }

    private UdpDeviceScanner scanner;
}
