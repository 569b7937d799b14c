/*
 * Wraps one PrinterSession in a facade for ESC/POS printers that reports results as int codes,
 * with 0 meaning success. A connect overload creates the single session held in the driver field.
 * Most print, feed, cut and page-mode calls then hand their arguments to that session, and they
 * return CMP_E_DISCONNECT when no session exists. A PrinterException thrown by the session is
 * turned into a code by mapErrorCode from its category and detail, and most other exceptions
 * become CMP_E_FAILURE. The encoding and Android context set beforehand are passed to the session
 * when it is built or connected, and the context is also given to DeviceSearcher for printer
 * searches.
 */
package com.norvazo.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.error.PrinterException;
import com.norvazo.bluetooth.DeviceSearcher;
import com.norvazo.sdk.ESCPOSConst;

import java.nio.charset.Charset;
import java.util.SortedMap;

/**
 * ESC/POSプリンタのAPIを提供する抽象クラスです。
 */
public abstract class PrinterApi {
	/** ライブラリバージョン(数値) */
	private int versionCode = 110;
	/** ライブラリバージョン(文字列) */
	private String versionName = "1.10";

	/** 利用可能な文字セット一覧 */
	private static SortedMap charsets = Charset.availableCharsets();
	/** デフォルトのポート番号 */
	private static int defaultPort = 9100;
	/** ポートタイプ0のデフォルトタイムアウト(ミリ秒) */
	private int wifiTimeout = 4000;
	/** ポートタイプ1、2のデフォルトタイムアウト(ミリ秒) */
	private int bluetoothTimeout = 8000;
	/** USB(ポートタイプ3)のタイムアウト(ミリ秒) */
	private int usbTimeout = 8000;
	/** 最小タイムアウト(ミリ秒) */
	private int minTimeout = 1000;
	/** 文字列処理用の文字エンコーディング */
	private String encoding;
	/** 接続中のプリンタドライバ */
	private PrinterSession driver;
	/** USB操作に必要なコンテキスト */
	private Context context = null;

    /**
     * システムのデフォルトエンコーディングを設定するコンストラクタです。
     */
	public PrinterApi() {
		// Reads the JVM's file.encoding property once. This value goes to each new PrinterSession
		// unless setEncoding replaces it first, and the field starts as null if the property is
		// unset.
		encoding = System.getProperty("file.encoding");
	}

    /**
     * ライブラリのバージョンを数値で返します。
     *
     * @return ライブラリバージョン
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * ライブラリのバージョンを文字列で返します。
     *
     * @return ライブラリバージョン
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * プリンタに接続します。 既に接続されている場合はエラーを返します。<br/>
     * ポート番号は9100となります。<br/>
     *
     * @param port ポートタイプ
     * @param addr プリンタのアドレス
     * @return エラーコード
     */
    public int connect(int port, String addr) {
        // Fills in the static default port 9100 and lets the three-argument overload pick the
        // timeout for the transport. For example, connect(CMP_PORT_WiFi, addr) ends as
        // connect(CMP_PORT_WiFi, addr, 9100, 4000).
        return this.connect(port, addr, defaultPort);
    }

    /**
     * ポートタイプごとのデフォルトタイムアウトでプリンタに接続します。 既に接続されている場合はエラーを返します。<br/>
     *
     * @param port ポートタイプ
     * @param addr プリンタのアドレス
     * @param number ポート番号
     * @return エラーコード
     */
    public int connect(int port, String addr, int number) {
        // The 8000 ms starting value is used only for port types the switch does not list. The
        // four-argument overload then rejects such a port with CMP_E_ILLEGAL before any connection
        // is tried.
        int timeout = 8000;
        // Both Bluetooth variants share bluetoothTimeout. The USB value picked here has no effect,
        // because the USB branch of the four-argument overload always passes usbTimeout itself.
        switch (port) {
            case ESCPOSConst.CMP_PORT_WiFi:
                timeout = wifiTimeout;
                break;
            case ESCPOSConst.CMP_PORT_Bluetooth:
            case ESCPOSConst.CMP_PORT_Bluetooth_Insecure:
                timeout = bluetoothTimeout;
                break;
            case ESCPOSConst.CMP_PORT_USB:
                timeout = usbTimeout;
                break;
            default:
                break;
        }
        return connect(port, addr, number, timeout);
    }

    /**
     * 指定した時間でプリンタに接続します。 既に接続されている場合はエラーを返します。<br/>
     *
     * @param port ポートタイプ
     * @param addr プリンタのアドレス
     * @param number ポート番号
     * @param timeout タイムアウト（ミリ秒）。最小値未満の場合は最小値となります。
     * @return エラーコード
     */
    public int connect(int port, String addr, int number, int timeout) {
        // Ends as 0 only if the transport connect returned 0 and the first status read threw
        // nothing. Otherwise it holds the code from the port switch, the exception mapping or
        // mapErrorCode.
        int jposerr = 0;

        try {
            // One session per instance: a live driver is never replaced, so a caller must call
            // disconnect before connecting again, even to a different transport.
            if (driver != null) {
                // 既に接続済み
                return ESCPOSConst.CMP_E_CONNECTED;
            }

            // ドライバインスタンス生成
            driver = new PrinterSession(encoding);

            // タイムアウトチェック
            if (timeout < minTimeout) {
                // The floor applies to TCP and Bluetooth only. For example, a requested 500 ms
                // becomes minTimeout, 1000 ms, while 1000 or more passes unchanged; USB ignores
                // this value entirely.
                timeout = minTimeout;
            }

            // コネクション
            try {
                // TCP uses addr, number and the timeout, and Bluetooth uses addr with the insecure
                // flag set to false or true. USB ignores addr, number and the requested timeout,
                // and passes the stored context, a null device and usbTimeout.
                switch (port) {
                    case ESCPOSConst.CMP_PORT_WiFi:
                        if (driver != null) {
                            // アドレスとポート番号で接続
                            jposerr = driver.connectTcp(addr, number, timeout);
                        }
                        break;
                    case ESCPOSConst.CMP_PORT_Bluetooth:
                        if (driver != null) {
                            // 接続
                            jposerr = driver.connectBluetooth(addr, false, timeout);
                        }
                        break;
                    case ESCPOSConst.CMP_PORT_Bluetooth_Insecure:
                        if (driver != null) {
                            // 接続
                            jposerr = driver.connectBluetooth(addr, true, timeout);
                        }
                        break;
                    case ESCPOSConst.CMP_PORT_USB:
                        if (driver != null) {
                            // USB接続(タイムアウトは固定値)
                            jposerr = driver.connectUsb(context, null, usbTimeout);
                        }
                        break;
                    default:
                        // 未サポートのポートタイプ
                        jposerr = ESCPOSConst.CMP_E_ILLEGAL;
                        break;
                }
            } catch (PrinterException pe) {
                // Only the detail code is inspected here, not the category. Detail 60001 gives
                // CMP_E_CONNECT_NOTFOUND, 60003 gives CMP_E_CONNECT_OFFLINE, and any other detail
                // gives CMP_E_NOTCONNECT. The exception is then logged with its category and
                // detail.
                if (pe.getDetail() == 60001) {
                    jposerr = ESCPOSConst.CMP_E_CONNECT_NOTFOUND;
                } else if (pe.getDetail() == 60003) {
                    jposerr = ESCPOSConst.CMP_E_CONNECT_OFFLINE;
                } else {
                    jposerr = ESCPOSConst.CMP_E_NOTCONNECT;
                }
                Log.e("CSJPOSLib", pe.getMessage() + " (" + pe.getCategory() + ","
                        + pe.getDetail() + ")");
            }

            // On any connection error, the partly built session is closed and the field is
            // cleared. The instance is then disconnected again, so the next connect call is not
            // refused with CMP_E_CONNECTED.
            if (jposerr != 0) {
                if (driver != null) {
                    // ドライバインスタンス開放
                    driver.close();
                }
                driver = null;
            } else {
                // After a good connection, one status read is made. Its int result is discarded,
                // and only a thrown PrinterException changes the returned code, through
                // mapErrorCode.
                try {
                    // ステータス初回リード
                    driver.readStatus();
                } catch (PrinterException pe) {
                    jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
                }
            }

        } catch (Exception ex) {
            // Catches any other exception thrown in the method, including one from the
            // PrinterSession constructor. It logs the exception text and reports CMP_E_FAILURE.
            jposerr = ESCPOSConst.CMP_E_FAILURE;
            Log.e("CSJPOSLib", ex.toString());
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 指定したデバイスで USBプリンタへ接続します。<br/>
     * 既に接続されている場合はエラーを返します。<br/>
     *
     * @param port ポートタイプ(3のみ指定可能)
     * @param device 接続先デバイス
     * @return エラーコード
     */
    public int connect(int port, UsbDevice device) {
        // Same steps as the address-based connect, except that the caller chooses the UsbDevice.
        // The minimum-timeout floor is not needed, because usbTimeout is always used.
        int jposerr = 0;

        try {
            if (driver != null) {
                // 既に接続済み
                return ESCPOSConst.CMP_E_CONNECTED;
            }

            // ドライバインスタンス生成
            driver = new PrinterSession(encoding);

            // コネクション
            try {
                // Only CMP_PORT_USB is accepted here. Any other port type yields CMP_E_ILLEGAL,
                // and the new session is closed and dropped below.
                switch (port) {
                    case ESCPOSConst.CMP_PORT_USB:
                        if (driver != null) {
                            // 接続
                            jposerr = driver.connectUsb(context, device, usbTimeout);
                        }
                        break;
                    default:
                        // 未サポートのポートタイプ
                        jposerr = ESCPOSConst.CMP_E_ILLEGAL;
                        break;
                }
            } catch (PrinterException pe) {
                // Same detail-code mapping as the address-based connect: 60001, 60003, and
                // everything else.
                if (pe.getDetail() == 60001) {
                    jposerr = ESCPOSConst.CMP_E_CONNECT_NOTFOUND;
                } else if (pe.getDetail() == 60003) {
                    jposerr = ESCPOSConst.CMP_E_CONNECT_OFFLINE;
                } else {
                    jposerr = ESCPOSConst.CMP_E_NOTCONNECT;
                }
                Log.e("CSJPOSLib", pe.getMessage() + " (" + pe.getCategory() + ","
                        + pe.getDetail() + ")");
            }

            // Clears the field on failure for the same reason as in the address-based connect, so
            // a later connect is allowed.
            if (jposerr != 0) {
                if (driver != null) {
                    // ドライバインスタンス開放
                    driver.close();
                }
                driver = null;
            } else {
                // Same first status read: its result is ignored, and only an exception changes the
                // code.
                try {
                    // ステータス初回リード
                    driver.readStatus();
                } catch (PrinterException pe) {
                    jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
                }
            }

        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
            Log.e("CSJPOSLib", ex.toString());
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * プリンタを切断します。<br/>
     *
     * @return エラーコード
     */
    public int disconnect() {
        // Ends as the result of close, or as CMP_E_DISCONNECT when there is no session or close
        // throws.
        int jposerr;

        try {
            // With no session, the call reports CMP_E_DISCONNECT and changes nothing. With a
            // session, the int returned by close decides whether the disconnect counts as done.
            if (driver != null) {
                // 切断
                jposerr = driver.close();
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
            // The field is cleared only when close returned 0. After a non-zero result or a thrown
            // exception, the session stays in place, and disconnect can be called again.
            if (jposerr == 0) {
                // ドライバインスタンス開放
                driver = null;
            }
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            Log.e("CSJPOSLib", ex.toString());
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 指定した文字列をプリンタへ出力します。<br/>
     *
     * @param sendData プリンタに送信するデータ
     * @return エラーコード
     */
    public int printNormal(String sendData) {
        // The int result of the session's printNormal is not read. Success is 0 whenever the call
        // returns without throwing, and this holds for every method here that sets its code to 0
        // after the session call.
        int jposerr;

        try {
            if (driver != null) {
                // ドライバーに委譲
                driver.printNormal(sendData);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * テキストデータを印刷します。
     *
     * @param text 印字するテキストデータ
     * @param alignment 文字位置
     * @param attribute 文字属性
     * @param textSize 文字サイズ
     * @return エラーコード
     */
	public int printText(String text, int alignment, int attribute,
            int textSize) {
        // Unlike printNormal, the session's printText result is returned as is, so its own codes
        // reach the caller. Alignment, attribute and size are forwarded unchecked.
        int jposerr;
        try {
            if (driver != null) {
                // ドライバーに委譲
                jposerr = driver.printText(text, alignment, attribute,
                        textSize);
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param filepath 画像ファイル名(ファイルパス)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(String filepath, int alignment) {
        // Delegates with CMP_BM_ASIS as the width and options 0, so both option nibbles tested in
        // the four-argument overload are zero.
        return printBitmap(filepath, ESCPOSConst.CMP_BM_ASIS, alignment, 0);
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param filepath 画像ファイル名(ファイルパス)
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(String filepath, int width, int alignment) {
        // Passes options 0, so the threshold and mode choices below are made from zero nibbles.
        return printBitmap(filepath, width, alignment, 0);
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param filepath 画像ファイル名(ファイルパス)
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @param options オプション<br/>
     *         ・上位4ビットが0x20の場合はディザ、それ以外はしきい値で2値化します。<br/>
     *         ・下位4ビットが2の場合はモード2、それ以外はモード1で印刷します。<br/>
     * @return エラーコード
     */
    public int printBitmap(String filepath, int width, int alignment,
            int options) {
        // Ends as 0 after printFile returns, as a mapped code after a PrinterException, or as
        // CMP_E_FAILURE. Argument errors return CMP_E_ILLEGAL straight from inside the try block.
        int jposerr;
        try {
            if (driver != null) {

                // 引数チェック(数値でも正常)
                int nWidth, nPosition;
                // mapScale only validates here: nWidth is compared with CMP_E_ILLEGAL and not used
                // afterwards, and the original width reaches the session. CMP_BM_ASIS and any
                // value of 0 or more are accepted; for example, -5 returns CMP_E_ILLEGAL before
                // anything is sent.
                if ((nWidth = mapScale(width)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nWidth;
                }
                // mapPosition turns the three alignment constants into -1, -2 and -3 and lets
                // other non-negative values through. The converted nPosition, not the raw
                // alignment, is what the session receives.
                if ((nPosition = mapPosition(alignment)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nPosition;
                }

                // 引数変換
                boolean isThreshold = (options & 0x00F0) != ESCPOSConst.CMP_BM_MODE_HT_DITHER;
                // Only two nibbles of options are read. Bits 4 to 7 choose dithering when they
                // equal CMP_BM_MODE_HT_DITHER and thresholding otherwise. Bits 0 to 3 choose mode
                // 2 when they equal CMP_BM_MODE_CMD_BITIMAGE and mode 1 otherwise. For options
                // 0x1234, the tests see 0x30 and 0x4, and the higher bits never matter.
                int nOption = (options & 0x000F) == ESCPOSConst.CMP_BM_MODE_CMD_BITIMAGE ? 2 : 1;

                // ドライバーに委譲
                driver.printFile(filepath, width, nPosition, nOption, isThreshold);
                // Reached only after printFile returns normally. Anything the session may report
                // back is not read.
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param bitmap ビットマップオブジェクト
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(Bitmap bitmap, int alignment) {
        // Same defaults as the file-path short form: CMP_BM_ASIS width and options 0.
        return printBitmap(bitmap, ESCPOSConst.CMP_BM_ASIS, alignment, 0);
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param bitmap ビットマップオブジェクト
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(Bitmap bitmap, int width, int alignment) {
        // Fills options with 0 and forwards to the four-argument Bitmap overload.
        return printBitmap(bitmap, width, alignment, 0);
    }

    /**
     * ビットマップ画像を印刷します。<br/>
     *
     * @param bitmap ビットマップオブジェクト
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @param options オプション<br/>
     *         ・上位4ビットが0x20の場合はディザ、それ以外はしきい値で2値化します。<br/>
     *         ・下位4ビットが2の場合はモード2、それ以外はモード1で印刷します。<br/>
     * @return エラーコード
     */
    public int printBitmap(Bitmap bitmap, int width, int alignment, int options) {
        // Same width check, alignment conversion and option decoding as the file-path overload.
        // Only the final session call differs, taking an Android Bitmap.
        int jposerr;
        try {
            if (driver != null) {

                // 引数チェック(数値でも正常)
                int nWidth, nPosition;
                // The width is validated but passed on as given, exactly as in the file-path
                // variant.
                if ((nWidth = mapScale(width)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nWidth;
                }
                if ((nPosition = mapPosition(alignment)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nPosition;
                }

                // 引数変換
                boolean isThreshold = (options & 0x00F0) != ESCPOSConst.CMP_BM_MODE_HT_DITHER;
                // Same nibble tests as the file-path variant: bits 4 to 7 choose dithering or
                // thresholding, and bits 0 to 3 choose mode 1 or 2.
                int nOption = (options & 0x000F) == ESCPOSConst.CMP_BM_MODE_CMD_BITIMAGE ? 2 : 1;

                // ドライバーに委譲
                driver.printBitmap(bitmap, width, nPosition, nOption, isThreshold);
                // Success is reported once the session's printBitmap returns without throwing.
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 画像バイトデータを印刷します。<br/>
     *
     * @param bitmap 画像バイトデータ
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(final byte[] bitmap, int alignment) {
        // Same defaults as the other short forms, for raw image bytes.
        return printBitmap(bitmap, ESCPOSConst.CMP_BM_ASIS, alignment, 0);
    }

    /**
     * 画像バイトデータを印刷します。<br/>
     *
     * @param bitmap 画像バイトデータ
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @return エラーコード
     */
    public int printBitmap(final byte[] bitmap, int width, int alignment) {
        // Fills options with 0 and forwards to the four-argument byte-array overload.
        return printBitmap(bitmap, width, alignment, 0);
    }

    /**
     * 画像バイトデータを印刷します。<br/>
     *
     * @param bitmap 画像バイトデータ
     * @param width 画像幅(0以上、または-11)
     * @param alignment 印字位置<br/>
     *         ・0:左寄せ<br/>
     *         ・1:中央寄せ<br/>
     *         ・2:右寄せ<br/>
     * @param options オプション<br/>
     *         ・上位4ビットが0x20の場合はディザ、それ以外はしきい値で2値化します。<br/>
     *         ・下位4ビットが2の場合はモード2、それ以外はモード1で印刷します。<br/>
     * @return エラーコード
     */
    public int printBitmap(final byte[] bitmap, int width, int alignment, int options) {
        // The byte array is handed to the session's byte-array printBitmap after the same checks.
        // The array itself is not examined here.
        int jposerr;
        try {
            if (driver != null) {

                // 引数チェック(数値でも正常)
                int nWidth, nPosition;
                // Same validation-only use of mapScale: the raw width is what is forwarded.
                if ((nWidth = mapScale(width)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nWidth;
                }
                if ((nPosition = mapPosition(alignment)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nPosition;
                }

                // 引数変換
                boolean isThreshold = (options & 0x00F0) != ESCPOSConst.CMP_BM_MODE_HT_DITHER;
                // Same decoding of the two low option nibbles as in the other printBitmap
                // overloads.
                int nOption = (options & 0x000F) == ESCPOSConst.CMP_BM_MODE_CMD_BITIMAGE ? 2 : 1;

                // ドライバーに委譲
                driver.printBitmap(bitmap, width, nPosition, nOption,
                             isThreshold);
                // Reached only when the session call completes without throwing.
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * バーコードを印刷します。<br/>
     *
     * @param code 印字するバーコードデータ
     * @param type バーコードタイプ
     * @param height バーコード高さ
     * @param module モジュール幅
     * @param alignment 印字位置(0:左寄せ、1:中央寄せ、2:右寄せ、または0以上の数値)
     * @param hri Human Readable Interpretation文字の印刷位置<br/>
     *         ・0:印字しない<br/>
     *         ・1:バーコードの上<br/>
     *         ・2:バーコードの下<br/>
     * @return エラーコード
     */
    public int printBarCode(String code, int type, int height, int module,
            int alignment, int hri) {
        // Starts at 0 and is not set on the success path, so a completed printBarcode call reports
        // 0. Nothing returned by the session call is read.
        int jposerr = 0;
        try {
            if (driver != null) {
                // バーコードタイプを内部値に変換
                int nBarcodeType = ESCPOSConst.CMP_E_ILLEGAL;
                // Turns the public symbology constants into the session's internal numbers. EAN8
                // and JAN8 both become 103, and EAN13 and JAN13 both become 104, so each pair
                // prints the same way. Any type not listed, including the stacked DataBar types
                // accepted by printGS1DataBarStacked, stays CMP_E_ILLEGAL.
                switch (type) {
                    case ESCPOSConst.CMP_BCS_UPCA:
                        nBarcodeType = 101;
                        break;
                    case ESCPOSConst.CMP_BCS_UPCE:
                        nBarcodeType = 102;
                        break;
                    case ESCPOSConst.CMP_BCS_EAN8:
                        nBarcodeType = 103;
                        break;
                    case ESCPOSConst.CMP_BCS_EAN13:
                        nBarcodeType = 104;
                        break;
                    case ESCPOSConst.CMP_BCS_JAN8:
                        nBarcodeType = 103;
                        break;
                    case ESCPOSConst.CMP_BCS_JAN13:
                        nBarcodeType = 104;
                        break;
                    case ESCPOSConst.CMP_BCS_ITF:
                        nBarcodeType = 106;
                        break;
                    case ESCPOSConst.CMP_BCS_Codabar:
                        nBarcodeType = 107;
                        break;
                    case ESCPOSConst.CMP_BCS_Code39:
                        nBarcodeType = 108;
                        break;
                    case ESCPOSConst.CMP_BCS_Code93:
                        nBarcodeType = 109;
                        break;
                    case ESCPOSConst.CMP_BCS_Code128:
                        nBarcodeType = 110;
                        break;
                    case ESCPOSConst.CMP_BCS_Code128_Parsed:
                        nBarcodeType = 123;
                        break;
                    case ESCPOSConst.CMP_BCS_GS1DATABAR:
                        nBarcodeType = 131;
                        break;
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_E:
                        nBarcodeType = 132;
                        break;
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_T:
                        nBarcodeType = 135;
                        break;
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_L:
                        nBarcodeType = 136;
                        break;
                    default:
                        break;
                }
                // An unsupported type returns before alignment or HRI are looked at, and nothing
                // is sent to the printer.
                if (nBarcodeType == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nBarcodeType;
                }

                // 印字位置の変換
                alignment = mapSetting(alignment);
                if (alignment == ESCPOSConst.CMP_E_ILLEGAL) {
                    return alignment;
                }

                int nHri = ESCPOSConst.CMP_E_ILLEGAL;
                // Unlike the alignment, the HRI value accepts only 0, 1 and 2, which become -11, -12
                // and -13. There is no pass-through for other numbers.
                switch (hri) {
                    case ESCPOSConst.CMP_HRI_TEXT_NONE:
                        nHri = -11;
                        break;
                    case ESCPOSConst.CMP_HRI_TEXT_ABOVE:
                        nHri = -12;
                        break;
                    case ESCPOSConst.CMP_HRI_TEXT_BELOW:
                        nHri = -13;
                        break;
                    default:
                        break;
                }
                // All three argument checks return the same CMP_E_ILLEGAL, so a caller cannot tell
                // from the code whether the type, the alignment or the HRI value was wrong.
                if (nHri == ESCPOSConst.CMP_E_ILLEGAL) {
                    return nHri;
                }

                // ドライバーに委譲
                driver.printBarcode(code, nBarcodeType, height, module, alignment, nHri);
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            // Failures raised by the session while printing go through the shared category and
            // detail mapping.
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 指定したユニット数の紙送りを行います。
     *
     * @param units ユニット数
     * @return エラーコード
     */
    public int unitFeed(int units) {
        // The session's unitFeed result is returned unchanged. units is not range-checked here, so
        // any limits are whatever the session applies.
        int ret;
        try {
            if (driver != null) {
                ret = driver.unitFeed(units);
            } else {
                // 未接続エラー
                ret = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            ret = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            ret = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return ret;
    }

    /**
     * プリンタに登録されたNVビットマップを印刷します。<br/>
     *
     * @param imageNumber NVビットマップの指定値
     * @return エラーコード
     */
    public int printNVBitmap(int imageNumber) {
        // imageNumber is forwarded unchecked, and the session's int result is returned directly.
        int ret;
        try {
            if (driver != null) {
                // ドライバに委譲
                ret = driver.printNVBitmap(imageNumber);
            } else {
                // 未接続エラー
                ret = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            ret = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            ret = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return ret;
    }

    /**
     * 回転印刷を設定します。<br/>
     *
     * @param type 回転指定
     * @return エラーコード
     */
	public int rotatePrint(int type) {
        // The rotation type is forwarded unchecked. Success is 0 once setRotation returns without
        // throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ドライバーに委譲
                driver.setRotation(type);
                jposerr = 0;
            } else {
                jposerr = ESCPOSConst.CMP_E_DISCONNECT; // 未接続エラー
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * カッター制御を行います。<br/>
     *
     * @param type カット制御コード<br/>
     *         ・-1～-4：カットコマンドを送信<br/>
     *         ・0～100：ドライバのカット処理に委譲<br/>
     * @return エラーコード
     */
    public int cutPaper(int type) {
        // Validation runs before the connection check, so an out-of-range type returns
        // CMP_E_ILLEGAL even with no session. The four cut constants are accepted as they are, and
        // any other value must lie between 0 and 100 inclusive.
        switch (type) {
            case ESCPOSConst.CMP_CUT_PARTIAL_PREFEED:
            case ESCPOSConst.CMP_CUT_FULL_PREFEED:
            case ESCPOSConst.CMP_CUT_PARTIAL:
            case ESCPOSConst.CMP_CUT_FULL:
                break;
            default:
                if (type < 0 || type > 100) {
                    return ESCPOSConst.CMP_E_ILLEGAL; // 誤った引数。
                }
                break;
        }

        int jposerr;
        try {
            if (driver != null) {
                // Each of the four cut constants is turned into an escape string and sent through
                // the session's printNormal. Numeric values from the 0 to 100 range go to the
                // session's cutPaper instead.
                if (type == ESCPOSConst.CMP_CUT_FULL) {
                    driver.printNormal("\033|P");
                } else if (type == ESCPOSConst.CMP_CUT_PARTIAL) {
                    driver.printNormal("\033|90P");
                } else if (type == ESCPOSConst.CMP_CUT_FULL_PREFEED) {
                    driver.printNormal("\033|fP");
                } else if (type == ESCPOSConst.CMP_CUT_PARTIAL_PREFEED) {
                    driver.printNormal("\033|90fP");
                } else {
                    driver.cutPaper(type);
                }
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * マークフィードを行います。<br/>
     *
     * @param type マークフィード制御コード
     * @return エラーコード
     */
	public int markFeed(int type) {
        // No argument check is made here. Any invalid type is left to the session, whose
        // PrinterException is then mapped.
        int jposerr;
        try {
            if (driver != null) {
                // 誤ったパラメータの場合はライブラリ側に委譲
                driver.printFormFeed(type);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * キャッシュドロアを開きます。<br/>
     *
     * @param pin ドロアのピン
     * @param time パルス出力時間
     * @return エラーコード
     */
	public int openDrawer(int pin, int time) {
        // Pin and pulse time are forwarded unchecked, and the session's int result is returned
        // directly.
        int jposerr;
        try {
            if (driver != null) {
                jposerr = driver.openDrawer(pin, time);
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * プリンタのステータスをチェックします。<br/>
     *
     * @return ドライバのチェック結果、未接続の場合は1002
     */
    public int printerCheck() {
        // There is no try block here, unlike most methods: an exception from readStatus reaches
        // the caller instead of becoming a code. When connected, the status-read result is
        // returned unchanged.
        int jposerr;
        if (driver != null) {
            jposerr = driver.readStatus();
        } else {
            // 未接続エラー
            jposerr = ESCPOSConst.CMP_E_DISCONNECT;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * プリンタのステータスを返します。未接続の場合は0を返します。
     *
     * @return ステータス
     */
    public int status() {
        // Returns 0 when disconnected, and a connected session may also report 0, so a 0 here does
        // not by itself show that a session exists. There is no try block here either.
        int jposerr = 0;
        if (driver != null) {
            jposerr = driver.getErrorStatus();
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 指定した種類のステータスを返します。未接続の場合は0を返します。<br/>
     *
     * @param status ステータスの種類
     * @return ステータス
     */
    public int status(int status) {

        // The kind of status is forwarded unchecked. Exceptions propagate because there is no try
        // block.
        int jposerr = 0;
        if (driver != null) {
            // ドライバ委譲
            jposerr = driver.getStatus(status);
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * ページモード印刷を制御します。
     *
     * @param enable 制御コード
     * @return エラーコード
     */
	public int pageModePrint(int enable) {

        // The control code is forwarded unchecked. Success is 0 once setControl returns without
        // throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ドライバに委譲
                driver.setControl(enable);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * 2次元コードPDF417を印刷します。
     *
     * @param barcode 印字する文字列
     * @param columns 列数
     * @param rows 行数
     * @param width モジュール幅
     * @param height 高さ
     * @param ecLevel 誤り訂正レベル
     * @param alignment 印字位置(0:左寄せ、1:中央寄せ、2:右寄せ、または0以上の数値)
     * @return エラーコード
     */
    public int printPDF417(String barcode, int columns, int rows, int width,
            int height, int ecLevel, int alignment) {
        // Only the alignment is validated, through mapSetting. Columns, rows, width, height and
        // error-correction level go through unchanged, and the converted alignment ret is what the
        // session receives.
        int jposerr;
        try {
            if (driver != null) {
                int ret;
                if ((ret = mapSetting(alignment)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return ret;
                }
                driver.printBarcodeWithOptions(barcode, columns, rows, width,
                        height, ecLevel, ret);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 2次元コードQRコードを印刷します。
     *
     * @param barcode 印字する文字列
     * @param moduleSize モジュールサイズ
     * @param ecc 誤り訂正レベル
     * @param align 印字位置(0:左寄せ、1:中央寄せ、2:右寄せ、または0以上の数値)
     * @return エラーコード
     */
    public int printQRCode(String barcode, int moduleSize, int ecc, int align) {
        int jposerr;
        try {
            if (driver != null) {
                int ret;
                // Same alignment rule as printPDF417; moduleSize and ecc are passed to the driver
                // unchecked.
                if ((ret = mapSetting(align)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return ret;
                }
                // The converted alignment ret is passed, not the raw align value.
                driver.printQRCode(barcode, moduleSize, ecc, ret);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * GS1 DataBar Stackedを印刷します。<br/>
     *
     * @param code 印字する文字列
     * @param symbology シンボロジ(133、134、137のみ指定可能)
     * @param height バーコード高さ
     * @param ratio1_w_2 モジュール幅
     * @param alignment 印字位置(0:左寄せ、1:中央寄せ、2:右寄せ、または0以上の数値)
     * @return エラーコード
     */
    public int printGS1DataBarStacked(String code, int symbology, int height, int ratio1_w_2, int alignment) {
        // The alignment is checked first and the symbology second, and both failures return
        // CMP_E_ILLEGAL. Only the three stacked DataBar constants are allowed. Unlike
        // printBarCode, the public constant itself is passed to the session, without being turned
        // into an internal number.
        int jposerr;
        try {
            if (driver != null) {
                int ret;
                if ((ret = mapSetting(alignment)) == ESCPOSConst.CMP_E_ILLEGAL) {
                    return ret;
                }
                int nBarcodeType = ESCPOSConst.CMP_E_ILLEGAL;
                switch (symbology) {
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_S:
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_E_S:
                    case ESCPOSConst.CMP_BCS_GS1DATABAR_S_O:
                        nBarcodeType = symbology;
                        break;
                    default:
                        break;
                }
                if (nBarcodeType == ESCPOSConst.CMP_E_ILLEGAL) {
                    return ESCPOSConst.CMP_E_ILLEGAL;
                }
                // ratio1_w_2 is forwarded unchanged as the module-width argument, and the
                // alignment is the converted value.
                driver.printBarcodeSymbol(code, nBarcodeType, height, ratio1_w_2, ret);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 文字列処理用のエンコーディングを設定します。 既にプリンタに接続されている場合は
     * すぐに反映されます。<br/>
     * 文字セット名またはその別名が指定できます。
     *
     * @param enc エンコーディング
     * @return エラーコード
     */
    public int setEncoding(String enc) {

        // Stays 0 on every path that reaches the end; the only failure is a name that matches no
        // charset.
        int jposerr = 0;

        // 文字セット名で検索
        int checked = 0;
        // charsets is read once when the class loads, so charsets installed later are not found.
        for (Object var : charsets.values()) {
            Charset set = (Charset) var;
            // Canonical names are compared first, ignoring case. A null enc makes every
            // equalsIgnoreCase call return false, so null fails both scans and returns
            // CMP_E_ILLEGAL.
            if (set.name().equalsIgnoreCase(enc)) {
                checked = 1;
                break;
            }
        }
        // In the alias scan, the inner break only leaves the alias loop. The check after it is
        // what stops the outer loop once a match has been found.
        if (checked == 0) {
            // エイリアスチェック
            for (Object var : charsets.values()) {
                Charset set = (Charset) var;
                for (Object var2 : set.aliases()) {
                    String str = (String) var2;
                    if (str.equalsIgnoreCase(enc)) {
                        checked = 1;
                        break;
                    }
                }
                if (checked != 0) {
                    break;
                }
            }
            if (checked == 0) {
                return ESCPOSConst.CMP_E_ILLEGAL;
            }
        }

        // 接続している場合はすぐに反映させる
        if (driver != null) {
            // The live session is switched at once, and its result is not read. The caller's
            // spelling is then stored as given, not the canonical charset name, and is used by
            // later connects.
            driver.setEncoding(enc);
        }
        // 現在の設定値を保持
        encoding = enc;

        // エラーコードを返す
        return jposerr;
    }

    /**
     * USB操作やプリンタ検索に使用するコンテキストを設定します。<br/>
     *
     * @param con コンテキスト<br/>
     * @return エラーコード
     */
    public int setContext(Context con) {
        // A null context is rejected, and any context set earlier is kept. The field starts as
        // null and is passed as it stands to USB connects and searches, so this has to succeed
        // before those calls.
        int ret = 0;

        if (con == null) {
            ret = ESCPOSConst.CMP_E_ILLEGAL;
        } else {
            this.context = con;
        }

        // エラーコードを返す
        return ret;
    }

    /**
     * バイト列をそのままプリンタへ送信します。<br/>
     *
     * @param binarydata バイト列データ
     * @return エラーコード
     */
    public int printData(byte[] binarydata) {
        // The bytes are handed to the session as they are, and its int result is returned
        // directly, so its own codes reach the caller.
        int jposerr;
        try {
            if (driver != null) {
                // ドライバーに委譲
                jposerr = driver.printData(binarydata);
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコード設定
        return jposerr;
    }

    /**
     * 印字領域をクリアします。<br/>
     *
     * @return エラーコード
     */
    public int clearPrintArea() {
        // Delegates to queuePrintArea. Success is 0 once that call returns without throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ドライバに委譲
                driver.queuePrintArea();
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * マップモードを取得します。取得できない場合は1を返します。
     *
     * @return マップモード
     */
    public int getMapMode() {
        // Every exception is swallowed, so 1 comes back both when disconnected and when the
        // session throws. A caller cannot tell these cases from a real mode of 1.
        int mode = 1;
        try {
            if (driver != null) {
                mode = driver.getMapMode();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return mode;
    }

    /**
     * マップモードを設定します。
     *
     * @param mode マップモード
     * @return エラーコード
     */
    public int setMapMode(int mode) {
        // Starts at 0 and is changed only on the disconnected and failure paths.
        int jposerr = 0;
        try {
            if (driver != null) {
                driver.setMapMode(mode);
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * ページモードのエリアを返します。取得できない場合は空文字列を返します。<br/>
     *
     * @return ページモードのエリア
     */
    public String getPageModeArea() {
        // "" is returned when disconnected or when the session throws, since every exception is
        // swallowed.
        String area = "";
        try {
            if (driver != null) {
                area = driver.getPageSizeText();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return area;
    }

    /**
     * ページモードディスクリプタを返します。取得できない場合は0を返します。<br/>
     *
     * @return ページモードディスクリプタ
     */
    public int getPageModeDescriptor() {
        // Returns the session's getPageFlags value, or 0 when disconnected or after any swallowed
        // exception.
        int desc = 0;
        try {
            if (driver != null) {
                desc = driver.getPageFlags();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return desc;
    }

    /**
     * ページモードでの水平位置を取得します。取得できない場合は0を返します。<br/>
     *
     * @return ページモードでの水平位置
     */
    public int getPageModeHorizontalPosition() {
        // Returns the session's horizontal position, or 0 on no session or any exception.
        int horiz = 0;
        try {
            if (driver != null) {
                horiz = driver.getPageModeHorizontalPosition();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return horiz;
    }

    /**
     * ページモードでの水平位置を設定します。<br/>
     *
     * @param horiz ページモードでの水平位置
     * @return エラーコード
     */
    public int setPageModeHorizontalPosition(int horiz) {
        // The position is forwarded unchecked. Success is 0 once the session call returns without
        // throwing.
        int jposerr;
        try {
            if (driver != null) {
                driver.setPageModeHorizontalPosition(horiz);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * ページモードのプリントエリアを取得します。取得できない場合は空文字列を返します。<br/>
     *
     * @return プリントエリア
     */
    public String getPageModePrintArea() {
        // Returns the session's print-area text, or "" on no session or any exception.
        String area = "";
        try {
            if (driver != null) {
                area = driver.getPrintAreaText();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return area;
    }

    /**
     * ページモードのプリントエリアを設定します。<br/>
     *
     * @param area プリントエリア
     * @return エラーコード
     */
    public int setPageModePrintArea(String area) {
        // The area string is forwarded as given, with no parsing or null check here.
        int jposerr;
        try {
            if (driver != null) {
                driver.setPrintArea(area);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * ページモードの印刷方向を返します。取得できない場合は0を返します。<br/>
     *
     * @return 印刷方向
     */
    public int getPageModePrintDirection() {
        // Returns the session's print direction, or 0 on no session or any exception.
        int dir = 0;
        try {
            if (driver != null) {
                dir = driver.getPrintDirection();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return dir;
    }

    /**
     * ページモードの印刷方向を設定します。<br/>
     *
     * @param dir 印刷方向
     * @return エラーコード
     */
    public int setPageModePrintDirection(int dir) {
        // The direction is forwarded unchecked. Success is 0 once setPrintDirection returns
        // without throwing.
        int jposerr;
        try {
            if (driver != null) {
                driver.setPrintDirection(dir);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * ページモードの印刷ステーションを返します。取得できない場合は0を返します。<br/>
     *
     * @return 印刷ステーション
     */
    public int getPageModeStation() {
        // Reads the session's getPageMode value; it falls back to 0 on no session or any
        // exception.
        int station = 0;
        try {
            if (driver != null) {
                station = driver.getPageMode();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return station;
    }

    /**
     * ページモードでの垂直位置を取得します。取得できない場合は0を返します。<br/>
     *
     * @return ページモードでの垂直位置
     */
    public int getPageModeVerticalPosition() {
        // Returns the session's vertical position, or 0 on no session or any exception.
        int vert = 0;
        try {
            if (driver != null) {
                vert = driver.getPageModeVerticalPosition();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return vert;
    }

    /**
     * ページモードでの垂直位置を設定します。<br/>
     *
     * @param vert ページモードでの垂直位置
     * @return エラーコード
     */
    public int setPageModeVerticalPosition(int vert) {
        // The position is forwarded unchecked, and PrinterException is mapped as elsewhere.
        int jposerr;
        try {
            if (driver != null) {
                // ライブラリ側に委譲
                driver.setPageModeVerticalPosition(vert);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * 現在の行間を返します。取得できない場合は0を返します。<br/>
     *
     * @return 行間
     */
    public int getRecLineSpacing() {
        // Returns the session's line spacing, or 0 on no session or any exception.
        int spacing = 0;
        try {
            if (driver != null) {
                spacing = driver.getLineSpacing();
            }
        } catch (PrinterException pe) {
        } catch (Exception ex) {
        }

        return spacing;
    }

    /**
     * 行間を設定します。<br/>
     *
     * @param spacing 行間
     * @return エラーコード
     */
    public int setRecLineSpacing(int spacing) {
        // The spacing is forwarded unchecked. Success is 0 once setLineSpacing returns without
        // throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ライブラリ側に委譲
                driver.setLineSpacing(spacing);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * トランザクション印刷を制御します。
     *
     * @param nBufIdx 制御コード
     * @return エラーコード (0:成功、それ以外：エラーコード)
     */
    public int transactionPrint(int nBufIdx) {
        // The control code is passed to setDeferredMode unchecked. Success is 0 once that call
        // returns without throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ライブラリ側に委譲
                driver.setDeferredMode(nBufIdx);
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * 出力をクリアします。
     *
     * @return エラーコード (0:成功、それ以外：エラーコード)
     */
    public int clearOutput() {
        // Delegates to resetState. Success is 0 once it returns without throwing.
        int jposerr;
        try {
            if (driver != null) {
                // ライブラリ側に委譲
                driver.resetState();
                jposerr = 0;
            } else {
                // 未接続エラー
                jposerr = ESCPOSConst.CMP_E_DISCONNECT;
            }
        } catch (PrinterException pe) {
            jposerr = mapErrorCode(pe.getCategory(), pe.getDetail());
        } catch (Exception ex) {
            jposerr = ESCPOSConst.CMP_E_FAILURE;
        }

        // エラーコードを返す
        return jposerr;
    }

    /**
     * 指定された条件でプリンタを検索します。<br/>
     *
     * @param port ポートタイプ
     * @param timeout 最大待ち時間(1～30。ポートタイプ1、2では0として扱います)
     * @param status エラーコードの格納先 (使用しないときはnull)
     * @return 見つかったプリンタのアドレスの配列
     */
    public String[] searchESCPOSPrinter(
            int port, int timeout, int[] status) {

        // タイムアウトチェック
        if (timeout <= 0 || timeout > 30) {
            // When status is not null, it needs at least one element, because index 0 is written
            // here and in the catch block.
            if (status != null) {
                status[0] = ESCPOSConst.CMP_E_ILLEGAL;
            }
            return new String[0];
        }

        // Both Bluetooth port types are searched with 0 after validation, so their timeout must
        // still lie between 1 and 30 even though its value is then discarded. For example,
        // Bluetooth with 10 passes 0, and Bluetooth with 0 is rejected.
        int tmp_timeout = timeout;
        if (port == ESCPOSConst.CMP_PORT_Bluetooth || port == ESCPOSConst.CMP_PORT_Bluetooth_Insecure) {
            tmp_timeout = 0;
        }

        try {
            // A new searcher is built on each call and given the current context, which is still
            // null if setContext never succeeded. A non-null status array is passed on for the
            // searcher to fill.
            DeviceSearcher searcher = new DeviceSearcher();
            searcher.setContext(context);
            if (status != null) {
                return searcher.searchWithStatus(port, tmp_timeout, status);
            } else {
                return searcher.search(port, tmp_timeout);
            }
        } catch (Exception ex) {
            // Any exception from the searcher gives an empty array, and status[0] is set to
            // CMP_E_FAILURE when the caller gave an array.
            if (status != null) {
                status[0] = ESCPOSConst.CMP_E_FAILURE;
            }
            return new String[0];
        }
    }

    /**
     * 0、1、2を-1、-2、-3に変換し、0以上のその他の値はそのまま返します。<br/>
     * 負の値は1101を返します。
     *
     * @param position 指定値
     * @return 変換後の値
     */
    private static int mapSetting(int position) {
        // Starts as the error sentinel. The three alignment constants become -1, -2 and -3, any
        // other non-negative input is returned unchanged, and every other negative input stays
        // CMP_E_ILLEGAL. Callers test the result against CMP_E_ILLEGAL, so an input equal to that
        // constant counts as rejected.
        int ret = ESCPOSConst.CMP_E_ILLEGAL;
        switch (position) {
            case ESCPOSConst.CMP_ALIGNMENT_LEFT:
                ret = -1;
                break;
            case ESCPOSConst.CMP_ALIGNMENT_CENTER:
                ret = -2;
                break;
            case ESCPOSConst.CMP_ALIGNMENT_RIGHT:
                ret = -3;
                break;
            default:
                if (position >= 0) {
                    ret = position;
                }
                break;
        }
        return ret;
    }

    /**
     * 画像幅をチェックします。-11と0以上の値はそのまま返し、それ以外は1101を返します。
     *
     * @param scale 画像幅
     * @return チェック後の値
     */
    private static int mapScale(int scale) {
        // Can return only CMP_BM_ASIS, a non-negative scale, or the sentinel. For example, 0 and
        // 384 pass, and any other negative value gives CMP_E_ILLEGAL.
        int ret = ESCPOSConst.CMP_E_ILLEGAL;
        switch (scale) {
            case ESCPOSConst.CMP_BM_ASIS:
                ret = ESCPOSConst.CMP_BM_ASIS;
                break;
            default:
                if (scale >= 0) {
                    ret = scale;
                }
                break;
        }
        return ret;
    }

    /**
     * 印字位置0、1、2を-1、-2、-3に変換し、0以上のその他の値はそのまま返します。<br/>
     * 負の値は1101を返します。
     *
     * @param position 印字位置
     * @return 変換後の値
     */
    private static int mapPosition(int position) {
        // Uses the same logic and results as mapSetting. The bitmap methods call this one, while
        // the barcode, PDF417 and QR methods call mapSetting.
        int ret = ESCPOSConst.CMP_E_ILLEGAL;
        switch (position) {
            case ESCPOSConst.CMP_ALIGNMENT_LEFT:
                ret = -1;
                break;
            case ESCPOSConst.CMP_ALIGNMENT_CENTER:
                ret = -2;
                break;
            case ESCPOSConst.CMP_ALIGNMENT_RIGHT:
                ret = -3;
                break;
            default:
                if (position >= 0) {
                    ret = position;
                }
                break;
        }
        return ret;
    }

    /**
     * 例外のエラー種別と詳細コードを戻り値のエラーコードに変換します。<br/>
     *
     * @param category エラー種別
     * @param detail 詳細コード
     * @return エラーコード
     */
    private static int mapErrorCode(int category, int detail) {
        // The category alone decides the code, except for category 114, where the detail picks one
        // of four printer codes. An unlisted category, or an unlisted detail under 114, falls back
        // to CMP_E_ILLEGAL. For example, (112, any detail) gives CMP_E_TIMEOUT, and (114, 205)
        // gives CMP_E_ILLEGAL.
        int jposerr = ESCPOSConst.CMP_E_ILLEGAL;
        switch (category) {
            case 106:
                jposerr = ESCPOSConst.CMP_E_ILLEGAL;
                break;
            case 108:
                jposerr = ESCPOSConst.CMP_E_OFFLINE;
                break;
            case 109:
                jposerr = ESCPOSConst.CMP_E_NOEXIST;
                break;
            case 111:
                jposerr = ESCPOSConst.CMP_E_FAILURE;
                break;
            case 112:
                jposerr = ESCPOSConst.CMP_E_TIMEOUT;
                break;
            case 114:
                switch (detail) {
                    case 201:
                        jposerr = ESCPOSConst.CMP_EPTR_COVER_OPEN;
                        break;
                    case 203:
                        jposerr = ESCPOSConst.CMP_EPTR_REC_EMPTY;
                        break;
                    case 206:
                        jposerr = ESCPOSConst.CMP_EPTR_TOOBIG;
                        break;
                    case 207:
                        jposerr = ESCPOSConst.CMP_EPTR_BADFORMAT;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return jposerr;
    }
}
