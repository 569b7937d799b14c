/*
 * Finds devices on the connected Wi-Fi network. startScan clears earlier results, starts a
 * WifiReceiveTask thread and a WifiBroadcastTask thread that share this object's volatile flags,
 * and blocks until the first broadcast has been sent or has failed. The sender repeats
 * getRequest's packet every sendInterval ms. The receiver keeps each reply that starts with
 * replyMagic, once per source IP, until timeoutSeconds have passed since startTime. The exit of
 * either task calls stopBroadcast, waitForStop joins both threads, and getHosts and getDevices
 * copy the collected results into arrays.
 */
package com.norvazo.bluetooth;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Time;

import java.util.ArrayList;

/**
 * WiFi プリンタ検索クラス
 */
public final class WifiDiscovery {

    /** 検索要求データの識別文字列です */
    static final byte[] queryMagic = { 'W', 'H', 'E', 'R', 'E', ' ', 'A', 'R', 'E', ' ', 'Y', 'O', 'U', ' ', 'K', 'C', '3', '0', '0' };

    /** デバイスの MAC アドレスです */
    byte[] macAddress = new byte[6];
    /** 送信日時:年 */
    byte[] timeYear = new byte[4];
    /** 送信日時:月 (0-11 を 1-12 に変換) */
    byte[] timeMonth = new byte[4];
    /** 送信日時:日 */
    byte[] timeDay = new byte[4];
    /** 送信日時:時 */
    byte[] timeHour = new byte[4];
    /** 送信日時:分 */
    byte[] timeMinute = new byte[4];
    /** 送信日時:秒 */
    byte[] timeSecond = new byte[4];
    /** チェックサム */
    byte[] timeChecksum = new byte[4];

    /** 検索応答用の識別用先頭文字列です */
    final static byte[] replyMagic = { 'T', 'H', 'I', 'S', ' ', 'I', 'S', ' ', 'K', 'C', '3', '0', '0' };

    /** 検索応答用の識別用先頭文字列の長さです */
    final static int replyMagicLength = replyMagic.length;

    /** 応答データの位置:MAC アドレス */
    final static int offsetMac = replyMagicLength;
    /** 応答データの位置:文字列（16 バイト） */
    final static int offsetText16 = offsetMac + 6;
    /** 応答データの位置:文字列（20 バイト） */
    final static int offsetText20 = offsetText16 + 16;
    /** 応答データの位置:文字列（32 バイト） */
    final static int offsetText32 = offsetText20 + 20;
    /** 応答データの位置:文字列（8 バイト） */
    final static int offsetText8 = offsetText32 + 32;
    /** 応答データの位置:文字列（4 バイト） */
    final static int offsetText4 = offsetText8 + 8;
    /** 応答データの位置:文字列（6 バイト） */
    final static int offsetText6 = offsetText4 + 4;
    /** 応答データの位置:int 1 */
    final static int offsetInt1 = offsetText6 + 6;
    /** 応答データの位置:int 2 */
    final static int offsetInt2 = offsetInt1 + 4;
    /** 応答データの位置:int 3 */
    final static int offsetInt3 = offsetInt2 + 4;
    /** 応答データの位置:int 4 */
    final static int offsetInt4 = offsetInt3 + 4;
    /** 応答データの位置:int 5 */
    final static int offsetInt5 = offsetInt4 + 4;

    /** 検索を実行するための Context */
    Context context;

    /**
     * 応答を受信するタスクを実行するスレッド
     */
    private Thread receiveThread;

    /**
     * ブロードキャストを送信するタスクを実行するスレッド
     */
    private Thread sendThread;

    /**
     * 受信状態（ブロードキャストリスンを実行中）
     */
    volatile boolean listening;

    /**
     * 受信状態（データ受信中）
     */
    volatile boolean receiving;

    /**
     * 送信状態（ブロードキャスト未送信または送信中）
     */
    volatile boolean broadcasting;

    /**
     * 送信状態（送信ループ中）
     */
    volatile boolean sending;

    /**
     * 送信状態（ループの中の送信を完了）
     */
    volatile boolean sendDone;

    /**
     * 検索タイムアウト秒
     */
    public int timeoutSeconds;

    /**
     * データ受信タイムアウトの時間[ms]（応答の有無を監視する間隔）
     */
    int receiveTimeout;

    /**
     * ソケットタイムアウトの時間[ms]（ブロードキャスト応答を取得する間隔）
     */
    int socketTimeout;

    /**
     * ループ送信の時間[ms]（ブロードキャストを再送する間隔）
     */
    int sendInterval;

    /**
     * 検索開始時刻
     */
    long startTime;

    /**
     * 受信ポート番号
     */
    int listenPort;

    /**
     * 送信ポート番号
     */
    int sendPort;

    /**
     * 受信結果
     */
    int receiveStatus;

    /**
     * 送信結果
     */
    int sendStatus;

    /**
     * 応答したデバイスの IP アドレスを保持します
     */
    ArrayList foundHosts;

    /**
     * 通信に成功した時のデバイスのプロパティを保持します
     */
    ArrayList foundDevices;


    /**
     * コンストラクタ
     * @param context 検索に使用する Context
     */
    public WifiDiscovery(Context context) {
        this.context = context;
        listening = false;
        receiving = false;
        broadcasting = false;
        sending = false;
        sendDone = false;
        // Defaults: the scan runs 10 s from the first successful send, each receive call waits at
        // most 200 ms before the receiver rechecks its flags, and broadcasts repeat every 1200 ms.
        timeoutSeconds = 10;
        receiveTimeout = 200;
        socketTimeout = 1000;
        sendInterval = 1200;
        startTime = 0;
        // Both ports start at 7303; startScan sets them again, and the sender later replaces
        // listenPort with its own socket's local port.
        listenPort = 7303;
        sendPort = 7303;

        // 2000 stays until a task overwrites it; getHosts reports 1500 only when both statuses
        // have become 0.
        receiveStatus = 2000;
        sendStatus = 2000;

        foundHosts = new ArrayList();
        foundDevices = new ArrayList();
    }

    /**
     * 検索結果の IP アドレスを取得します
     * @param status 成功または失敗コードを格納する配列
     * @return 発見されたデバイスの IP アドレスの配列
     */
    public final String[] getHosts(int[] status) {
        // 変数宣言
        status[0] = 0;

        // ホスト名が無い場合は空の配列を返します
        if (foundHosts == null || foundHosts.size() == 0) {
            // ホスト一覧が無い場合はステータスを判定します
            if (sendStatus == 0
                    && receiveStatus == 0) {
                // Both tasks succeeded yet no reply was recorded, so 1500 marks an empty scan
                // rather than a failed one.
                status[0] =  1500;
            } else {
                // receiveStatus stays 1 until the first datagram arrives, so a scan still running
                // with no data also lands here, as do 2000, 2002 and 2003.
                status[0] =  2000;
            }
            return new String[] { };
        }

        // 戻り値を作成します
        String[] result;
        // foundHosts is a raw ArrayList, so each element is cast; the receiver adds only String
        // addresses to it.
        Object[] list = foundHosts.toArray();
        result = new String[list.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String)list[i];
        }

        return result;
    }

    /**
     * 検索結果の詳細情報を取得します。
     * @return 発見されたデバイスの配列
     */
    public final DeviceResponse[] getDevices() {
        // 変数宣言
        int[] status = new int[1];

        status[0] = 0;

        // ホスト名が無い場合は空の配列を返します
        if (foundDevices == null || foundDevices.size() == 0) {
            // デバイス一覧が無い場合はステータスを判定します
            if (this.sendStatus == 0
                    && this.receiveStatus == 0) {
                status[0] =  1500;
            } else {
                status[0] =  2000;
            }
            return new DeviceResponse[] { };
        }

        // 戻り値を作成します
        DeviceResponse[] result;
        // Elements are the DeviceResponse objects from parseDevice, added in step with foundHosts,
        // so index i in both refers to the same host.
        Object[] list = foundDevices.toArray();
        result = new DeviceResponse[list.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (DeviceResponse)list[i];
        }

        return result;
    }

    /**
     * １ケタの16進数のキャラクタを Byte に変換します
     * @param b １ケタの16進数のキャラクタを表す Byte
     * @return 文字を表す Byte
     */
    private static byte toHexChar(byte b) {
        byte result;
        // Maps 0–9 to '0'–'9' and 10–15 to 'a'–'f'; for example 11 gives 'a' + 1 = 'b'.
        // parseDevice masks each nibble to 0–15.
        if (b < 10) {
            result = (byte) ('0' + b);
        } else if (b < 16) {
            result = (byte) ('a' + b - 10);
        } else {
            result = (byte) '?';
        }
        return result;
    }

    /**
     * プリミティブ型のバイト配列から Int を読み取ります。（リトルエンディアン）
     * @param buffer Int を含むバイト配列
     * @param offset 読込開始位置
     * @return Int 型の値
     */
    static int readInt(byte[] buffer, int offset) {
        int result;
        // A buffer too short for four bytes yields -1, so a stored -1 and a short buffer look the
        // same to callers.
        if (buffer.length < offset + 4) {
            result = -1;
        } else {
            // Little-endian: bytes 0x2C, 0x01, 0x00, 0x00 give 0x2C + 0x100 = 300. The top byte
            // needs no mask because shifting by 24 pushes its sign-extended bits out of the int.
            result = (buffer[offset] & 0xFF)
                          + ((buffer[offset + 1] & 0xFF) << 8)
                          + ((buffer[offset + 2] & 0xFF) << 16)
                          + (buffer[offset + 3] << 24);
        }
        return result;
    }

    /**
     * 検索を開始します
     * @return 送信開始時のステータスコード
     */
    public final int startScan() {
        // Clears earlier results so a rescan starts empty and the lists fill only from the new
        // receiver.
        foundHosts.clear();
        foundDevices.clear();

        // Reset before the receiver starts so it waits for the new sender to publish listenPort.
        listening = false;
        sendDone = false;

        // 応答を受信するスレッドを作成します
        receiveThread = new Thread(new WifiReceiveTask(this));
        listenPort = 7303;
        receiveThread.start();

        // ブロードキャストするスレッドを作成します
        broadcasting = false;
        sendThread = new Thread(new WifiBroadcastTask(this));
        sendPort = 7303;
        // Must be true before the sender starts, since its loop only runs while broadcasting
        // holds.
        broadcasting = true;
        sendThread.start();

        // ブロードキャストを開始し、最初の送信が完了するまで待機します
        // Waits for sendDone, which is set after the first loop send or in the sender's finally
        // block. The wait has no upper bound other than an interrupt.
        while (!sendDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt of the calling thread is reported as a send failure, although the
                // sender thread keeps running.
                sendStatus = 2002;
                break;
            }
        }

        // 送信ループが起動した事を確認します。初期化の失敗はエラーを返します
        int result = sendStatus;
        if (result == 0) {
            // 検索時間の計測を開始します
            startTime = System.currentTimeMillis();
        } else {
            // Clearing listening stops the receiver, whose finally calls stopBroadcast, so a
            // failed start also ends the sender's loop.
            listening = false;
        }

        return result;
    }

    /**
     * 検索が有効かどうかを示す値を取得します。
     */
    public final boolean isActive() {
        // receiving and sending are set as each task's run starts and cleared as it ends, so this
        // is true while either task is running.
        if (!receiving && !sending) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * スレッドの終了をそれぞれ最大 2 秒待機し、検索結果のステータスを取得します
     * @return 待機前の受信ステータスコード
     */
    public final int waitForStop() {
        // Read before joining, so a status the receiver sets while stopping is not returned.
        int result = receiveStatus;
        if (sendThread != null) {
            try {
                // Each join waits at most 2000 ms and an interrupt is ignored, so the method
                // returns within about 4 s even if a thread is still running.
                sendThread.join(2000);
            } catch (InterruptedException e) {
            }
        }
        if (receiveThread != null) {
            try {
                receiveThread.join(2000);
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    /**
     * 検索要求データを作成します
     * @return 識別文字列、MAC アドレス、送信日時、チェックサムを連結したデータ
     */
    byte[] getRequest() {
        // MAC アドレスを設定します
        String[] parts = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress().split(":", 0);
        // If the MAC string does not split into six parts, macAddress keeps its previous bytes,
        // which are zeros on first use.
        if (parts.length == 6) {
            for (int i = 0; i < 6; i++) {
                // Each part is read as hex; for example "3a" becomes Integer.decode("0x3a") = 58.
                macAddress[i] = (byte) Integer.decode("0x" + parts[i]).intValue();
            }
        }

        // 送信日時を設定します
        Time time = new Time();
        time.setToNow();
        // Year is stored little-endian in two bytes; for example 1234 (0x04D2) gives 0xD2, 0x04.
        timeYear[0] = (byte) time.year;
        timeYear[1] = (byte) (time.year >> 8);
        timeYear[2] = 0;
        timeYear[3] = 0;
        // Time.month counts from 0, so 1 is added to send months as 1–12.
        timeMonth[0] = (byte) (time.month + 1);
        timeMonth[1] = 0;
        timeMonth[2] = 0;
        timeMonth[3] = 0;
        timeDay[0] = (byte) time.monthDay;
        timeDay[1] = 0;
        timeDay[2] = 0;
        timeDay[3] = 0;
        timeHour[0] = (byte) time.hour;
        timeHour[1] = 0;
        timeHour[2] = 0;
        timeHour[3] = 0;
        timeMinute[0] = (byte) time.minute;
        timeMinute[1] = 0;
        timeMinute[2] = 0;
        timeMinute[3] = 0;
        timeSecond[0] = (byte) time.second;
        timeSecond[1] = 0;
        timeSecond[2] = 0;
        timeSecond[3] = 0;

        // 日時の合計をチェックサムにします
        int checksum = time.year + time.month + 1 + time.monthDay + time.hour + time.minute + time.second;
        timeChecksum[0] = (byte) checksum;
        timeChecksum[1] = (byte) (checksum >> 8);
        timeChecksum[2] = (byte) (checksum >> 16);
        timeChecksum[3] = (byte) (checksum >> 24);

        // 各項目を連結します
        byte[] request = new byte[queryMagic.length + macAddress.length + timeYear.length + timeMonth.length
                + timeDay.length + timeHour.length + timeMinute.length + timeSecond.length + timeChecksum.length];
        System.arraycopy(queryMagic, 0, request, 0, queryMagic.length);
        // Resulting layout: MAC at 19, year 25, month 29, day 33, hour 37, minute 41, second 45,
        // checksum 49–52.
        int offset = queryMagic.length;
        System.arraycopy(macAddress, 0, request, offset, macAddress.length);
        offset += macAddress.length;
        System.arraycopy(timeYear, 0, request, offset, timeYear.length);
        offset += timeYear.length;
        System.arraycopy(timeMonth, 0, request, offset, timeMonth.length);
        offset += timeMonth.length;
        System.arraycopy(timeDay, 0, request, offset, timeDay.length);
        offset += timeDay.length;
        System.arraycopy(timeHour, 0, request, offset, timeHour.length);
        offset += timeHour.length;
        System.arraycopy(timeMinute, 0, request, offset, timeMinute.length);
        offset += timeMinute.length;
        System.arraycopy(timeSecond, 0, request, offset, timeSecond.length);
        offset += timeSecond.length;
        System.arraycopy(timeChecksum, 0, request, offset, timeChecksum.length);
        return request;
    }

    /**
     * 接続中の Wi-Fi ネットワークのブロードキャストアドレスを取得します
     * @param context アプリケーションの Context
     * @return ブロードキャストアドレス
     */
    static String getBroadcastAddress(Context context) {
        DhcpInfo dhcpInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        // Keeps the network bits of the IP and sets every host bit. DhcpInfo holds the first octet
        // in the lowest byte, so with a 24-bit mask the first three octets are kept and the last
        // becomes 255.
        int broadcast = dhcpInfo.ipAddress & dhcpInfo.netmask | ~dhcpInfo.netmask;
        // The top byte uses >>> so the last octet prints as 0–255 rather than a negative number.
        return String.format("%d.%d.%d.%d", broadcast & 0xff, broadcast >> 8 & 0xff,
                broadcast >> 16 & 0xff, broadcast >>> 24);
    }

    /**
     * ブロードキャストを停止します
     */
    void stopBroadcast() {
        // Only clears the sender's loop flag; the sender sees it after its current sleep, up to
        // sendInterval ms later.
        broadcasting = false;
    }

    /**
     * 受信データが検索応答かどうかを判定します
     * @param data 受信データ
     * @return 検索応答であれば true
     */
    static boolean isValidResponse(byte[] data) {
        // 応答データの最小長
        if (data.length < 173) {
            // The int fields end at offset 125 (the 13-byte magic, 6 MAC bytes, 86 text bytes and
            // five 4-byte ints), so 173 bytes keeps every read in parseDevice within bounds.
            return false;
        }
        // Only the 13-byte replyMagic prefix is compared; the rest of the reply is not checked.
        for (int i = 0; i < replyMagicLength; i++) {
            if (replyMagic[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 応答データからデバイス情報を作成します
     * @param address 応答元の IP アドレス
     * @param data 応答データ
     * @return デバイス情報
     */
    static DeviceResponse parseDevice(String address, byte[] data) {
        final DeviceResponse d = new DeviceResponse();
        // IP アドレスを設定します
        d.ip = address;
        // デバイス名を設定します
        d.deviceName = new String(data, offsetText20, 20).trim();
        // MAC アドレスを設定します
        byte[] buffer = "??:??:??:??:??:??".getBytes();
        byte c;
        for (int i = offsetMac, j = 0; i < offsetMac + 6; i++) {
            byte[] strByte = new byte[2];
            c = data[i];
            // c >> 4 sign-extends a negative byte, and the & 0x0F mask keeps only the high nibble,
            // so 0xA5 gives 'a' then '5'.
            strByte[0] = toHexChar((byte) (c >> 4 & 0x0F));
            strByte[1] = toHexChar((byte) (c & 0x0F));
            buffer[j++] = strByte[0];
            buffer[j++] = strByte[1];
            j++;
        }
        d.mac = new String(buffer);
        // 型番を取得する
        d.boardName = new String(data, offsetText16, 16).trim();
        // シリアル番号を取得する
        d.description = new String(data, offsetText32, 32).trim();
        // バージョンを取得する
        d.firmwareVersion = new String(data, offsetText8, 8).trim();
        // 種類を取得する
        d.protocolVersion = new String(data, offsetText4, 4).trim();
        // ホスト名を取得する
        d.identify = new String(data, offsetText6, 6).trim();
        // 数値項目を読み込む
        d.networkType = readInt(data, offsetInt1);
        d.softwareBus = readInt(data, offsetInt2);
        d.isUds = readInt(data, offsetInt3);
        d.nPort = readInt(data, offsetInt4);
        d.storageMode = readInt(data, offsetInt5);
        return d;
    }

    /**
     * 検索開始から指定した秒数が経過したかどうかを判定します
     * @param seconds 経過時間[秒]
     * @return 検索開始済みで指定時間が経過していれば true
     */
    boolean isTimedOut(int seconds) {
        // Returns false until startScan has set startTime, so the receiver keeps looping before
        // the first successful send.
        if (startTime != 0) {
            // With the default of 10 seconds, the deadline is startTime + 10000 ms.
            return System.currentTimeMillis() >= startTime + seconds * 1000;
        }
        return false;
    }
}
