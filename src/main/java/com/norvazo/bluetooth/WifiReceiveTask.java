/*
 * Collects replies to WifiDiscovery's broadcast on its own thread. It waits until listening is
 * set, binds a reuse-address socket to listenPort, and uses receiveTimeout on each receive so the
 * loop rechecks listening and the scan deadline after every wait. Valid replies are recorded once
 * per source IP, adding to foundHosts and foundDevices in step. Any exit closes the socket, clears
 * listening and calls stopBroadcast, which ends the sender's loop.
 */
package com.norvazo.bluetooth;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** UDP echo response 受信タスク (Thread で実行) */
final class WifiReceiveTask implements Runnable {
	WifiReceiveTask(WifiDiscovery wifiDiscovery) {
		this.owner = wifiDiscovery;
	}

	@Override
	public final void run() {
		owner.receiveStatus = 1;
		owner.receiving = true;
		DatagramPacket dp;
		byte[] buf;
		DatagramSocket ds = null;
		// 受信データ用バッファを確保します
		buf = new byte[1024];
		dp = null;
		// 送信が開始されるまで待機します
		while (!owner.listening)
			;
		try {
			// 受信用のソケットを生成します
			InetSocketAddress sockAddr = new InetSocketAddress(owner.listenPort);
			ds = new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.setSoTimeout(owner.receiveTimeout);
			ds.bind(sockAddr);

			do {
				// 送信を継続していればループを継続します
				if (!owner.listening)
					break;

				// 受信可能なパケット構造体を作成します。
				dp = new DatagramPacket(buf, buf.length);
				int dataSize = 0;
				try {
					// データを受信します
					ds.receive(dp);
					dataSize = dp.getLength();
				} catch (SocketTimeoutException ste) {
					// A timeout is not an error; the loop just rechecks listening and the
					// deadline.
					dataSize = 0;
				}

				// データが受け取れている場合は応答を記録します
				if (0 < dataSize) {
					// Copies only the received length, because buf is reused and may still hold
					// bytes from a longer earlier datagram.
					byte[] data = Arrays.copyOf(dp.getData(), dataSize);
					if (WifiDiscovery.isValidResponse(data)) {
						String ipaddr = dp.getAddress().getHostAddress();
						if (owner.foundHosts.isEmpty()
								|| !owner.foundHosts.contains(ipaddr)) {
							owner.foundHosts.add(ipaddr);
							// 結果を追加します
							owner.foundDevices.add(WifiDiscovery.parseDevice(ipaddr, data));
						}
					}
					// Set after any non-empty datagram, valid reply or not, replacing the initial
					// 1.
					owner.receiveStatus = 0;
				}
				// 時間経過をチェックします
			} while (!owner.isTimedOut(owner.timeoutSeconds));
		} catch (SocketException se) {
			owner.receiveStatus = 2003;
		} catch (IOException ioe) {
			owner.receiveStatus = 2003;
		} finally {
			if (null != ds)
				ds.close();
			owner.listening = false;
			owner.stopBroadcast();
		}
		owner.receiving = false;
	}

	private WifiDiscovery owner;
}
