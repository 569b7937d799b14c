/*
 * Sends WifiDiscovery's request as a UDP broadcast on its own thread, once before the loop and
 * then every sendInterval ms while broadcasting stays true. After the first send it publishes the
 * socket's local port as listenPort and sets listening, which releases WifiReceiveTask's wait.
 * sendDone, set after a loop send or in finally, releases startScan's wait. Any interrupt or
 * socket error sets sendStatus to 2002.
 */
package com.norvazo.bluetooth;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/** UDP ブロードキャスト タスク (Thread で実行) */
final class WifiBroadcastTask implements Runnable {
    WifiBroadcastTask(WifiDiscovery wifiDiscovery) {
        this.owner = wifiDiscovery;
    }

    @Override
    public final void run() {
        // 送信結果の初期設定を行います
        owner.sendStatus = 0;
        owner.sending = true;
        owner.sendDone = false;

        final int PORT = owner.sendPort;
        final byte[] requestData = owner.getRequest();

        // ブロードキャストします
        DatagramPacket dp;
        InetSocketAddress sockAddr;
        DatagramSocket ds;
        ds = null;
        dp = null;
        sockAddr = new InetSocketAddress(WifiDiscovery.getBroadcastAddress(owner.context), PORT);
        try {
            // ブロードキャスト用のソケットを生成します
            dp = new DatagramPacket(requestData, requestData.length, sockAddr);
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.setBroadcast(true);
            ds.setSoTimeout(owner.socketTimeout);

            dp.setPort(PORT);
            // The socket was created unbound, so this send binds it to an ephemeral port;
            // getLocalPort below then replaces the 7303 that startScan set.
            ds.send(dp);
            // 送信に使用したポートで受信を開始させます
            owner.listenPort = ds.getLocalPort();
            // Must follow the listenPort write, because the receiver binds to listenPort as soon
            // as it sees listening.
            owner.listening = true;

            // キャンセル指令を受信しない限り、繰り返しブロードキャストします
            while (owner.broadcasting) {
                ds.send(dp);
                owner.sendStatus = 0;
                owner.sendDone = true;

                // 一定間隔で送信します
                Thread.sleep(owner.sendInterval);
            }
        }
        catch (InterruptedException ie) {
            owner.sendStatus = 2002;
        }
        catch (SocketException se) {
            owner.sendStatus = 2002;
        }
        catch (IOException ioe) {
            owner.sendStatus = 2002;
        }
        finally {
            if (null != ds) ds.close();
            // Set even on failure so startScan's wait loop ends; sendStatus then tells it whether
            // sending started.
            owner.sendDone = true;
            // Clearing listening here stops the receiver's loop.
            owner.listening = false;
            owner.stopBroadcast();
        }
        owner.sending = false;
    }

    private WifiDiscovery owner;
}
