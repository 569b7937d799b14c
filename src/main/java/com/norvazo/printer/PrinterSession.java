/*
 * Drives a receipt printer over TCP, Bluetooth or USB on top of ReceiptPrinter. Each connect
 * method checks its address, resets defaults, connects and checks communication, then
 * configureModel picks layout values by modelCode and onReset turns them into dot metrics before
 * status back is enabled and, when sendInit is set, capabilityRequest is sent. printData,
 * printNVBitmap and openDrawer send bytes at once, or keep them in deferredBlocks while deferring,
 * where printData and openDrawer also add waits. readStatus polls three status queries and stores
 * the combined value in status, which getErrorStatus and getStatus mask. setEncoding maps a
 * charset name to lineMode using alias lists built in the constructor.
 */
package com.norvazo.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norvazo.barcode.PrintSettings;
import com.norvazo.barcode.PrinterCommands;
import com.norvazo.barcode.ReceiptPrinter;
import com.norvazo.error.PrinterException;
import com.norvazo.connection.DeviceException;
import com.norvazo.sdk.ESCPOSConst;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

final class PrinterSession extends ReceiptPrinter {
  /**
   * Loaded once per class and shared by every instance; loadCharsetAliases reads its values.
   */
  private static SortedMap charsets = Charset.availableCharsets();
  /**
   * These four lists hold lowercase names and aliases filled by loadCharsetAliases and searched by
   * setEncoding.
   */
  private ArrayList shiftJisAliases;
  private ArrayList gb18030Aliases;
  private ArrayList big5Aliases;
  private ArrayList eucKrAliases;
  /**
   * Holds the last value built by readStatusByte; it stays 0 until a read succeeds and keeps its
   * old value when a read fails.
   */
  private int status;
  /**
   * Gates openDrawer; the constructor and every configureModel branch set it to true.
   */
  private boolean ready;
  /**
   * After configureModel this is true only for codes 1001 to 1004, 2001 and 2002, the only models
   * that are sent capabilityRequest on connect.
   */
  private boolean sendInit;
  private boolean supportsAutoParameters;
  /**
   * Sent as-is, unsent data only, right after enableStatusBack when sendInit is set.
   */
  private byte[] capabilityRequest = {16, 16, 6, 126, 94, 123, 125, 40, 53};

  public PrinterSession(String encoding) {
    shiftJisAliases = new ArrayList();
    gb18030Aliases = new ArrayList();
    big5Aliases = new ArrayList();
    eucKrAliases = new ArrayList();
    status = 0;
    ready = true;
    sendInit = true;
    supportsAutoParameters = true;
    // Aliases must be loaded before setEncoding runs; with empty lists every name would map
    // lineMode to 0.
    loadCharsetAliases();
    setEncoding(encoding);
  }

  /**
   * Must run after connect and checkCommunication, because it branches on modelCode and then sets
   * the sendInit flag tested after onReset. Unlisted codes fall to the default branch.
   */
  private void configureModel() {
    // Each connect builds fresh commands and printSettings; printSettings wraps commands, so
    // commands must be created first.
    commands = new PrinterCommands();
    printSettings = new PrintSettings(commands);
    // The same 8000 ms timeout is used for every model.
    timeoutMillis = 8000L;
    switch (modelCode) {
      case 1001:
      case 1002:
      case 1003:
      case 1004:
      case 2001:
      case 2002:
        // Codes 1001 to 1004 share the smaller character height specs with the default branch, while
        // 2001 and 2002 use the larger ones.
        if (modelCode == 1001 || modelCode == 1002 || modelCode == 1003 || modelCode == 1004) {
          charHeightSpec = "24,17,16";
          baseText = "34,19,18";
        } else {
          charHeightSpec = "24,24,16";
          baseText = "34,34,18";
        }
        defaultCharWidth = 12;
        charHeight = 24;
        lineSpacing = 34;
        charWidthSpec = "12,9,8";
        maxWidth = 1662;
        paperWidth = 576;
        tabDotsSpec = "48,64,72";
        useDefaultReply = true;
        supportsExtendedBarcodes = true;
        stationFlag = 2;
        // The width profile is 300 here, 100 for 3001 and 200 for 4001, 4002 and unlisted codes.
        printSettings.setWidthProfile(300);
        ready = true;
        sendInit = true;
        return;

      case 3001:
        defaultCharWidth = 12;
        charHeight = 24;
        lineSpacing = 34;
        charWidthSpec = "12,9,8";
        charHeightSpec = "24,24,16";
        baseText = "34,34,18";
        paperWidth = 384;
        tabDotsSpec = "32,42,48";
        maxWidth = 938;
        useDefaultReply = false;
        supportsExtendedBarcodes = false;
        stationFlag = 1;
        printSettings.setWidthProfile(100);
        ready = true;
        sendInit = false;
        // Only this model disables auto parameters, which stops the extra wait in printData.
        supportsAutoParameters = false;
        return;

      case 4001:
      case 4002:
        // 4002 uses 832-dot paper with larger tab stops; 4001 matches the 576-dot layout of the
        // default branch.
        if (modelCode == 4001) {
          paperWidth = 576;
          tabDotsSpec = "48,64,72";
        } else {
          paperWidth = 832;
          tabDotsSpec = "69,92,104";
        }
        defaultCharWidth = 12;
        charHeight = 24;
        lineSpacing = 34;
        charWidthSpec = "12,9,8";
        charHeightSpec = "24,24,16";
        baseText = "34,34,18";
        maxWidth = 1662;
        printSettings.setWidthProfile(200);
        useDefaultReply = false;
        supportsExtendedBarcodes = false;
        stationFlag = 2;
        ready = true;
        sendInit = false;
        return;

      default:
        defaultCharWidth = 12;
        charHeight = 24;
        lineSpacing = 34;
        charWidthSpec = "12,9,8";
        charHeightSpec = "24,17,16";
        baseText = "34,19,18";
        paperWidth = 576;
        tabDotsSpec = "48,64,72";
        maxWidth = 938;
        useDefaultReply = false;
        supportsExtendedBarcodes = false;
        stationFlag = 1;
        printSettings.setWidthProfile(200);
        ready = true;
        sendInit = false;
        return;
    }
  }

  /**
   * Depends on paperWidth, lineSpacing and defaultCharWidth set by configureModel, so it must
   * run after it.
   */
  @Override
  protected final void onReset() {
    supportsBarcode = true;
    supports258Rotation = false;
    capabilityFlags = 2;
    canCut = true;
    supports257Rotation = false;
    lineDots = 3;
    pageRotationMode = 1;
    // The layout values set by configureModel are converted to dots only after the resolution
    // reset.
    printSettings.resetResolution();
    // lineSpacing gives the line spacing and defaultCharWidth the character width; for example,
    // 34 and 12 with every model here.
    lineDots = getLineSpacingDots(lineSpacing);
    paddingDots = getCharWidthDots(defaultCharWidth);
    getOffsetDots(paperWidth, charHeight, charHeight, lineSpacing);
    enterPageMode();
  }

  public final int connectTcp(String address, int port, int timeoutMillis) {
    if (address == null) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    String[] atrb = address.split("\\.");
    if (4 != atrb.length) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    for (int count = 0; count < 4; count++) {
      short digit;
      try {
        digit = Short.parseShort(atrb[count]);
      } catch (NumberFormatException e) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }

      if (digit < 0 || 255 < digit) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }
    }

    if (65535 < port || port < 0) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    // The order matters: configureModel reads modelCode after checkCommunication, and onReset
    // reads the values configureModel sets. Link type 6 is used for TCP.
    resetPrinterDefaults();
    connect(timeoutMillis, 6, address, port, null, null);
    checkCommunication();
    configureModel();
    onReset();
    // Status back is enabled before the optional capability request; neither send waits for a
    // reply.
    sendData(PrinterCommands.enableStatusBack(), false);
    if (sendInit) {
      sendData(capabilityRequest, false);
    }

    return 0;
  }

  /**
   * Returns 1007 when there is no adapter or it is off, 1008 when a name matches no bonded device,
   * and CMP_E_ILLEGAL for a malformed address.
   */
  public final int connectBluetooth(String address, boolean insecure, int timeoutMillis) {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    if (btAdapter == null) {
      return 1007;
    }
    if (!btAdapter.isEnabled()) {
      return 1007;
    }

    // Without a colon the value is a device name, resolved among the bonded devices
    if (address == null || address.indexOf(":") == -1) {
      String devAdr = "";
      if (null == address || 0 == address.length()) {
        // A null or empty value falls back to a fixed default device name.
        address = "CITIZEN SYSTEMS";
      }

      // Names are compared exactly, case included, and the first bonded match wins.
      for (BluetoothDevice device : btAdapter.getBondedDevices()) {
        if (address.equals(device.getName())) {
          devAdr = device.getAddress();
          break;
        }
      }

      if ("" == devAdr) {
        return 1008;
      }
      address = devAdr;
    }

    // Requires six two-character hex groups, as in "00:1A:2B:3C:4D:5E"; a group like "A" fails the
    // length check, and "GG" fails parsing.
    String[] atrb = address.split(":");
    if (6 != atrb.length) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    for (int count = 0; count < 6; ++count) {
      if (atrb[count].length() != 2) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }

      short digit;
      try {
        digit = Short.parseShort(atrb[count], 16);
      } catch (NumberFormatException e) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }

      if (digit < 0 || 255 < digit) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }
    }

    resetPrinterDefaults();
    // The insecure flag chooses link type 8 (insecure RFCOMM socket); otherwise 7 is used.
    if (insecure) {
      connect(timeoutMillis, 8, address, 0, null, null);
    } else {
      connect(timeoutMillis, 7, address, 0, null, null);
    }

    checkCommunication();
    configureModel();
    onReset();
    sendData(PrinterCommands.enableStatusBack(), false);
    if (sendInit) {
      sendData(capabilityRequest, false);
    }

    return 0;
  }

  /**
   * Returns 1006 for a null context, 1003 when no attached device has a printer-class first
   * interface, 1004 when the vendor id is not one of the two accepted values, and CMP_E_ILLEGAL
   * otherwise on bad input.
   */
  public final int connectUsb(Context context, UsbDevice device, int timeoutMillis) {
    if (context == null) {
      return 1006;
    }
    UsbDevice usbDevice = null;
    // "usb" is the value of Context.USB_SERVICE.
    UsbManager usbManager = (UsbManager) context.getSystemService("usb");
    if (usbManager == null) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    if (device == null) {
      // Counts printer-class devices so a missing printer (1003) is told apart from a printer with
      // an unaccepted vendor id (1004); the first accepted device in map order is used.
      int deviceCounter = 0;
      for (UsbDevice usb : usbManager.getDeviceList().values()) {
        // Only devices with a printer-class interface are considered
        if (usb.getInterface(0).getInterfaceClass() != 7) {
          continue;
        }
        ++deviceCounter;
        int vendorId = usb.getVendorId();
        if (7568 == vendorId || 10032 == vendorId) {
          usbDevice = usb;
          break;
        }
      }

      if (0 == deviceCounter) {
        return 1003;
      }

      if (usbDevice == null) {
        return 1004;
      }
    } else {
      // A caller-supplied device is only vendor-checked here; its interface class is checked below
      // along with the scanned one.
      int vendorId = device.getVendorId();
      if (7568 != vendorId && 10032 != vendorId) {
        return 1004;
      }

      usbDevice = device;
    }

    if (usbDevice.getInterface(0).getInterfaceClass() != 7) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
    resetPrinterDefaults();
    // Link type 2 opens the device by its system name through the context and UsbDevice.
    connect(timeoutMillis, 2, usbDevice.getDeviceName(), 0, context, usbDevice);
    checkCommunication();
    configureModel();
    onReset();
    sendData(PrinterCommands.enableStatusBack(), false);
    if (sendInit) {
      sendData(capabilityRequest, false);
    }

    return 0;
  }

  /**
   * Always returns 0 once disconnect returns normally.
   */
  public final int close() {
    disconnect();
    return 0;
  }

  /**
   * Prefixes text with escape sequences handed to printNormal: align 1 adds "|cA", 2 adds "|rA"
   * and 0 adds none; attribute bit 1 picks "|2fT", else bit 2 picks "|3fT", else "|1fT"; bits 8,
   * 16 and 128 add "|bC", "|rvC" and "|uC".
   */
  public final int printText(String text, int align, int attribute, int textSize) {
    try {
      if (text == null) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else if (0 != align && 1 != align && 2 != align) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else if (0 != attribute && 1 != (attribute & 1) && 2 != (attribute & 2) && 8 != (attribute & 8) && 16 != (attribute & 16) && 128 != (attribute & 128)) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else if (255 < textSize) {
        // Bits 4 to 7 of textSize give the width factor and bits 0 to 3 the height factor, each 0
        // to 7. For example, 0x23 gives width 3 and height 4.
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else if (112 < ((textSize & 240) / 16) * 16) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else if (7 < (textSize & 15)) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      } else {
        String alignCommand = "";
        if (1 == align) {
          alignCommand = alignCommand + '\u001b' + "|cA";
        } else if (2 == align) {
          alignCommand = alignCommand + '\u001b' + "|rA";
        }

        String attributeCommand;
        if (1 == (attribute & 1)) {
          attributeCommand = alignCommand + '\u001b' + "|2fT";
        } else if (2 == (attribute & 2)) {
          attributeCommand = alignCommand + '\u001b' + "|3fT";
        } else {
          attributeCommand = alignCommand + '\u001b' + "|1fT";
        }

        if (8 == (attribute & 8)) {
          attributeCommand = attributeCommand + '\u001b' + "|bC";
        }

        if (16 == (attribute & 16)) {
          attributeCommand = attributeCommand + '\u001b' + "|rvC";
        }

        String fullCommand;
        if (128 == (attribute & 128)) {
          fullCommand = attributeCommand + '\u001b' + "|uC";
        } else {
          fullCommand = attributeCommand;
        }

        // High nibble holds the width factor, low nibble the height factor
        int widthMultiplier = (textSize & 240) / 16 + 1;
        int heightMultiplier = (textSize & 15) + 1;
        // Factors of 1 add no size sequence, so textSize 0 prints at normal size.
        if (widthMultiplier > 1) {
          fullCommand = fullCommand + '\u001b' + String.format("|%dhC", widthMultiplier);
        }

        if (heightMultiplier > 1) {
          fullCommand = fullCommand + '\u001b' + String.format("|%dvC", heightMultiplier);
        }

        fullCommand = fullCommand + text;
        printNormal(fullCommand);
        return 0;
      }
    } catch (Throwable thrown) {
      // Any throwable, checked ones included, is rethrown unchanged.
      throw sneakyThrow(thrown);
    }
  }

  public final int unitFeed(int dots) {
    try {
      if (dots < 0) {
        return ESCPOSConst.CMP_E_ILLEGAL;
      }
      // Zero dots is accepted and yields "|0uF".
      String feedCommand = '\u001b' + String.format("|%duF", dots);
      printNormal(feedCommand);
      return 0;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final int printNVBitmap(int imageNumber) {
    // Only images 1 to 20 are accepted; 0, negative values and values above 20 return 1101.
    if (0 < imageNumber && 20 >= imageNumber) {
      // stationFlag comes from configureModel, so this needs a prior connect.
      byte[] printCommand = PrinterCommands.buildPrintCommand(imageNumber, stationFlag);
      if (deferring) {
        deferredBlocks.add(printCommand);
      } else {
        sendData(printCommand, true);
      }

      return 0;
    } else {
      return ESCPOSConst.CMP_E_ILLEGAL;
    }
  }

  public final int openDrawer(int pin, int pulseTime) {
    if (!ready) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    } else if (1 != pin && 2 != pin) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    } else if (pulseTime <= 0 || 8 < pulseTime) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    } else {
      // The pin is sent zero-based: pin 1 becomes 0 and pin 2 becomes 1. The duration byte is 1
      // to 8.
      byte[] drawerCommand = new byte[]{16, 20, 1, (byte) (pin - 1), (byte) pulseTime};
      if (deferring) {
        deferredBlocks.add(drawerCommand);
        // A deferred pulse also records a type 8 delay entry carrying the pulse time; an immediate
        // send records none.
        addDelay(8, pulseTime);
      } else {
        sendData(drawerCommand, true);
      }

      return 0;
    }
  }

  public final int readStatus() {
    int errStatus = 0;

    try {
      // Only an Exception is turned into CMP_E_FAILURE; the earlier status survives it.
      status = readStatusByte();
    } catch (Exception e) {
      errStatus = ESCPOSConst.CMP_E_FAILURE;
    }

    return errStatus;
  }

  public final int getErrorStatus() {
    // 176 keeps bits 16, 32 and 128, the values readErrorFlags returns; a status of 130 gives 128.
    return status & 176;
  }

  public final int getStatus(int type) {
    // The caller supplies the mask; for example, getStatus(4) is nonzero when the paper query
    // reported 4.
    return status & type;
  }

  public final int printData(byte[] command) {
    if (command == null) {
      return ESCPOSConst.CMP_E_ILLEGAL;
    } else {
      int index;
      if (controlMode == 1) {
        // In control mode 1 the whole command is queued with no delay scan.
        commandQueue.add(command);
      } else if (deferring) {
        deferredBlocks.add(command);

        // Scan for commands that need an extra wait while deferring
        for (index = 1; index < command.length; index++) {
          if (command[index - 1] == 27 && command[index] == 112) {
            // The bound index+3 < length ensures both parameter bytes exist. The wait is their
            // unsigned sum: bytes 0x10 and 0xFF give 16+255=271.
            if (index + 3 < command.length && (command[index + 1] == 0 || command[index + 1] == 1 || command[index + 1] == 48 || command[index + 1] == 49)) {
              addDelay(9, (command[index + 2] & 255) + (command[index + 3] & 255));
            }

            // Jumps past the matched pair and its three parameter bytes; the check below then
            // tests the pair ending at the new index before the loop increments again.
            index += 4;
          }

          // The index bound is needed because the jump above can overshoot the array; each ESC 30
          // pair adds a type 11 delay of 1.
          if (supportsAutoParameters && index < command.length && command[index - 1] == 27 && command[index] == 30) {
            addDelay(11, 1);
            ++index;
          }
        }
      } else {
        sendData(command, true);
      }

      return 0;
    }
  }

  /**
   * Stores the name as given, then searches the lowercase lists in order; "Shift_JIS" lowercases
   * to the charset's own name and sets lineMode 932, while unknown names set 0. Always returns 0.
   */
  public final int setEncoding(String encoding) {
    charsetName = encoding;
    if (shiftJisAliases.contains(charsetName.toLowerCase())) {
      lineMode = 932;
    } else if (gb18030Aliases.contains(charsetName.toLowerCase())) {
      lineMode = 936;
    } else if (big5Aliases.contains(charsetName.toLowerCase())) {
      lineMode = 950;
    } else if (eucKrAliases.contains(charsetName.toLowerCase())) {
      lineMode = 949;
    } else {
      lineMode = 0;
    }

    return 0;
  }

  /**
   * Runs once per instance. Each charset's name and aliases are stored in lowercase so setEncoding
   * can compare them case-insensitively. The loop stops early once all four charsets are found;
   * charsets missing on the device leave their list empty.
   */
  private void loadCharsetAliases() {
    boolean foundShiftJis = false;
    boolean foundGb18030 = false;
    boolean foundBig5 = false;
    boolean foundEucKr = false;

    // The map is raw, so its values are cast to charsets for the loop.
    for (Charset charset : (Collection<Charset>) charsets.values()) {
      if (!foundShiftJis && charset.name().toLowerCase().equals("shift_jis")) {
        shiftJisAliases.add(charset.name().toLowerCase());
        for (String value : charset.aliases()) {
          shiftJisAliases.add(value.toLowerCase());
        }

        foundShiftJis = true;
      } else if (!foundGb18030 && charset.name().toLowerCase().equals("gb18030")) {
        gb18030Aliases.add(charset.name().toLowerCase());
        for (String value : charset.aliases()) {
          gb18030Aliases.add(value.toLowerCase());
        }

        foundGb18030 = true;
      } else if (!foundBig5 && charset.name().toLowerCase().equals("big5-hkscs")) {
        big5Aliases.add(charset.name().toLowerCase());
        for (String value : charset.aliases()) {
          big5Aliases.add(value.toLowerCase());
        }

        foundBig5 = true;
      } else if (!foundEucKr && charset.name().toLowerCase().equals("euc-kr")) {
        eucKrAliases.add(charset.name().toLowerCase());
        for (String value : charset.aliases()) {
          eucKrAliases.add(value.toLowerCase());
        }

        foundEucKr = true;
      }

      if (foundShiftJis && foundGb18030 && foundBig5 && foundEucKr) {
        break;
      }
    }

  }

  /**
   * Sends a status query, waits 50 ms, reads up to 64 bytes and repeats until a single byte whose
   * bits masked by 147 equal 18 arrives twice in a row; 0x12 and 0x16 both pass. It takes at least
   * two rounds, since intStatus starts at 0 and a passing byte is never 0. Any single byte that
   * fails the mask restarts the match. Throws after 5000 ms.
   */
  private int readStatusByte() {
    try {
      byte[] bt = new byte[64];
      int length = bt.length;
      byte intStatus = 0;
      int viewStatus = 0;
      byte[] cmd = new byte[]{16, 4, 1};
      long stTime = System.currentTimeMillis();

      int recCount;
      // Poll until the same single status byte has been read twice in a row
      do {
        try {
          sendData(cmd, false);
        } catch (PrinterException e) {
          // Send and receive failures become plain exceptions, which readStatus maps to
          // CMP_E_FAILURE.
          throw new Exception("Send Error");
        }

        try {
          Thread.sleep(50L);
        } catch (InterruptedException e) {
          // The interrupt flag is restored before the InterruptedException is rethrown.
          Thread.currentThread().interrupt();
          throw e;
        }

        try {
          recCount = connection.read(bt, length);
        } catch (DeviceException e) {
          throw new Exception("Receive Error");
        }

        if (recCount > 0) {
          connection.checkResponse(bt, recCount);
        }

        // The timeout is checked before the reply is judged, so a valid reply read after 5000 ms
        // is discarded.
        if (5000L < System.currentTimeMillis() - stTime) {
          throw new Exception("Timeout");
        }

        // A run of identical bytes counts as a single status byte
        if (recCount > 1) {
          int idx;
          for (idx = 1; idx < recCount && bt[0] == bt[idx]; ++idx) {
          }

          if (idx == recCount) {
            recCount = 1;
          }
        }

        if (recCount == 1 && (bt[0] & 147) != 18) {
          recCount = 0;
        } else {
          if (bt[0] != intStatus) {
            recCount = 0;
          }
          intStatus = bt[0];
        }
      } while (recCount != 1);

      // The result combines 2 for bit 4 with one follow-up query: bit 8 picks the error query (16,
      // 32, 48 or 128), otherwise the paper query (0 or 4). For example, a byte with bits 4 and 8
      // followed by an error reply with only bit 32 gives 34.
      if ((bt[0] & 4) != 0) {
        viewStatus = 2;
      }

      if ((bt[0] & 8) != 0) {
        return readErrorFlags() + viewStatus;
      }
      return readPaperStatus() + viewStatus;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Uses the same polling rule as readStatusByte with a different query.
   */
  private int readErrorFlags() {
    try {
      byte[] bt = new byte[64];
      int length = bt.length;
      byte intStatus = 0;
      byte[] cmd = new byte[]{16, 4, 2};
      long stTime = System.currentTimeMillis();

      int recCount;
      // Poll until the same single status byte has been read twice in a row
      do {
        try {
          sendData(cmd, false);
        } catch (PrinterException e) {
          throw new Exception("Send Error");
        }

        try {
          Thread.sleep(50L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw e;
        }

        try {
          recCount = connection.read(bt, length);
        } catch (DeviceException e) {
          throw new Exception("Receive Error");
        }

        if (recCount > 0) {
          connection.checkResponse(bt, recCount);
        }

        if (5000L < System.currentTimeMillis() - stTime) {
          throw new Exception("Timeout");
        }

        // A run of identical bytes counts as a single status byte
        if (recCount > 1) {
          int idx;
          for (idx = 1; idx < recCount && bt[0] == bt[idx]; ++idx) {
          }

          if (idx == recCount) {
            recCount = 1;
          }
        }

        if (recCount == 1 && (bt[0] & 147) != 18) {
          recCount = 0;
        } else {
          if (bt[0] != intStatus) {
            recCount = 0;
          }
          intStatus = bt[0];
        }
      } while (recCount != 1);

      int viewStatus = 0;
      if ((bt[0] & 4) != 0) {
        viewStatus = 16;
      }

      if ((bt[0] & 32) != 0) {
        viewStatus |= 32;
      }

      // 128 stands in for a reply with neither bit 4 nor bit 32 set, so this never returns 0.
      if (viewStatus == 0) {
        viewStatus = 128;
      }

      return viewStatus;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Uses the same polling rule as readStatusByte; either bit 4 or bit 8 of the reply gives 4.
   */
  private int readPaperStatus() {
    try {
      byte[] bt = new byte[64];
      int length = bt.length;
      byte intStatus = 0;
      byte[] cmd = new byte[]{16, 4, 4};
      long stTime = System.currentTimeMillis();

      int recCount;
      // Poll until the same single status byte has been read twice in a row
      do {
        try {
          sendData(cmd, false);
        } catch (PrinterException e) {
          throw new Exception("Send Error");
        }

        try {
          Thread.sleep(50L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw e;
        }

        try {
          recCount = connection.read(bt, length);
        } catch (DeviceException e) {
          throw new Exception("Receive Error");
        }

        if (recCount > 0) {
          connection.checkResponse(bt, recCount);
        }

        if (5000L < System.currentTimeMillis() - stTime) {
          throw new Exception("Timeout");
        }

        // A run of identical bytes counts as a single status byte
        if (recCount > 1) {
          int idx;
          for (idx = 1; idx < recCount && bt[0] == bt[idx]; ++idx) {
          }

          if (idx == recCount) {
            recCount = 1;
          }
        }

        if (recCount == 1 && (bt[0] & 147) != 18) {
          recCount = 0;
        } else {
          if (bt[0] != intStatus) {
            recCount = 0;
          }
          intStatus = bt[0];
        }
      } while (recCount != 1);

      if ((bt[0] & 12) != 0) {
        return 4;
      }
      return 0;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable is thrown as is; the RuntimeException return type
    // lets callers write "throw sneakyThrow(x)".
    throw (T) thrown;
  }
}
