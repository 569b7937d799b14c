package com.norvazo.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.connection.DeviceConnection;
import com.norvazo.connection.DeviceException;
import com.norvazo.connection.DeviceManager;
import com.norvazo.error.PrinterException;
import com.norvazo.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

abstract public class ReceiptPrinter extends AbstractJob {

    private volatile boolean			printing = false;
    private volatile boolean			waiting = false;

    private static volatile boolean		initialized = false;
    /**
     * Static, so a single table is shared by every instance of every subclass.
     */
    private static byte[][]	paramTable = new byte[3][16];

    private String			deviceName = null;
    private int deviceFamily;
    /**
     * Font index of the current station, taken from fontIndexSpec by selectStation; printBarcode
     * hands it to the barcode encoder and also uses it to pick an entry from the charWidthSpec
     * list.
     */
    protected int fontIndex = 0;
    /**
     * Comma-separated list holding one character per enabled symbology code, built by
     * resetPrinterDefaults and searched by checkSymbology; it is also handed to every
     * ReceiptRenderer.
     */
    private String			symbologyList = null;
    protected PrinterCommands commands = null;
    /**
     * While true, rendered output is appended to deferredBlocks instead of being sent, and delay
     * costs add up through addDelay; setDeferredMode(11) sets it, and setDeferredMode(12) or
     * resetState clears it.
     */
    protected boolean deferring = false;

    
    /**
     * Chooses the prefix added to symbology 110 data: 0 gives "{A", 1 "{B", 2 "{C"; the starting
     * value 110 matches none of these, so printBarcode keeps its default "{A".
     */
    private int prefixMode = 110;
    /**
     * Set to 1 by the constructor; when it is 0, enterPageMode ORs 5 into pageFlags.
     */
    protected int stationFlag = 0;
    protected int defaultCharWidth = 0;
    protected PrintSettings 	printSettings;
    /**
     * Current rotation chosen by setRotation (1, 257, 258 or 259); text printed under 257 or 258
     * is held in pendingPageJobs, and cutPaper only emits a cut under 1 or 259.
     */
    protected int rotation = 1;
    /**
     * Rotation applied to barcodes, and below it to images; setRotation copies the new rotation
     * into one of them only when bit 0x1000 (barcodes) or 0x2000 (images) is in its argument, and
     * otherwise resets it to 1.
     */
    private int barcodeRotation = 1;
    private int imageRotation = 1;
    protected String    baseText = null;
    /**
     * These specs are comma-separated integer lists passed to parseIntList and indexed by station
     * number in selectStation; charHeightSpec entries become charHeight, and charWidthSpec entries
     * go through getCharWidthDots and also set a feed in the rotated barcode layout of
     * printBarcode.
     */
    protected String    charHeightSpec = null;
    protected String    charWidthSpec = null;
    private String    fontIndexSpec = null;
    protected int rightSpacing = 0;
    private String    rightSpacingSpec = null;
    
    /**
     * PDF417 settings stored by printBarcodeWithOptions and read by printBarcode for symbology
     * 201; they stay after the call, so a later direct printBarcode with symbology 201 reuses
     * them.
     */
    private int	barcodeCols = 0;
    private int	barcodeRows = 0;
    private int	barcodeEcc = 0;
    protected int qrErrorLevel = 0;
    /**
     * Symbol size stored by printBarcodeSymbol; printBarcode converts it to dots only for the
     * composite symbologies 133, 134 and 137.
     */
    private int	symbolWidth = 0;
    private int	symbolHeight = 0;

    /**
     * Held in mapMode 1 units: enterPageMode converts it into the current unit for the page
     * height, and getCharWidthDots divides it by a station entry.
     */
    protected int maxWidth = 936;
    /**
     * Reply that sendData waits for when useDefaultReply is false; checkCommunication picks it
     * from two candidate replies.
     */
    private String    expectedReply = null;
    /**
     * Raw identification text collected by checkCommunication, from which modelCode is derived.
     */
    private String    replyText = null;
    /**
     * Model number derived from replyText by checkCommunication; when it stays 0 a third exchange
     * chooses expectedReply.
     */
    protected int modelCode = 0;
    protected boolean supportsExtendedBarcodes = true;

    /**
     * Capability switches: the constructor turns the four booleans on and leaves capabilityFlags
     * at 0, so printFormFeed(2) is refused until bit 2 of capabilityFlags is set.
     */
    protected boolean supportsBarcode = false;
    protected boolean supports258Rotation = false;
    protected int capabilityFlags = 0;
    protected boolean canCut = false;
    protected boolean supports257Rotation = false;
    protected int lineMode = 0;
    
    private int mapMode = 0;
    protected int widthScale = 0;
    protected boolean useDefaultReply = true;
    protected String    tabDotsSpec = null;
    protected int charHeight = 0;
    protected int lineSpacing = 0;
    /**
     * lineDots is recomputed by both selectStation and setLineSpacing, paddingDots only by
     * selectStation; getLineSpacingDots and getCharWidthDots hold the formulas.
     */
    protected int lineDots = 0;
    protected int paperWidth = 0;
    protected int paddingDots = 0;
    /**
     * Page rotation consulted by printBarcode: a value other than 1 or 259 selects the rotated
     * layout with its own print area and feeds; the constructor and resetPrinterDefaults set it to
     * 1.
     */
    protected int pageRotationMode = 0;
    protected int pageHorizontalPosition = 0;
    protected int printArea[] = new int[4];		/** in Page Mode		*/
    protected int printDirection = 0;			/** in Page Mode		*/
    protected int pageVerticalPosition = 0;
    /**
     * Print jobs held while text, images or barcodes are rotated by 257 or 258; each entry is a
     * map with "PrintData" and "RecLineSpacing", rendered together by setRotation or dropped by
     * resetState.
     */
    protected List pendingPageJobs = new ArrayList();
    /**
     * Raised by setRotation when the rotation switches to 1 or 259 in the middle of a line.
     */
    public boolean needsRefresh = false;

    /**
     * Page-mode collection state kept by setControl: 1 while collecting into commandQueue and 3
     * when idle; the print methods test for 1 to decide whether to queue.
     */
    protected int controlMode = 3;
    /**
     * Byte blocks gathered while controlMode is 1; flushQueue sends them in order between a fixed
     * lead-in, which carries the print direction, and a closing byte plus the status-back command.
     */
    protected Vector commandQueue = new Vector();
    /**
     * Rendered blocks held while deferring; setDeferredMode(12) concatenates them in insertion
     * order into a single sendData call.
     */
    protected Vector deferredBlocks = new Vector();
    /**
     * Set at the start of every printNormal call and cleared when a text block is deferred.
     */
    private boolean dataPending = false;
    /**
     * True when the last output ended a line; the image builders insert a zero-dot feed first when
     * it is false, and setRotation forces it true on a switch back to 1 or 259.
     */
    private boolean atLineStart = true;

    /**
     * Page width and height in the current unit, filled by enterPageMode and used by setPrintArea
     * to bound the print area.
     */
    private int pageSize[] = new int[2];
    private int pageFlags = 0;
    private int pageMode = 0;
    /**
     * Checked first by setControl; the code here only ever sets it to true.
     */
    private boolean enabled = true;
    private Utils tracer = new Utils();
    /**
     * Encoding handed to every renderer and used to turn QR and PDF417 data into bytes.
     */
    protected String 	charsetName = "";
    /**
     * Extra wait added to timeoutMillis in sendData, so large jobs get longer to answer; setDelay
     * replaces it, addDelay adds to it, and the reset paths set it to 0.
     */
    private long pendingDelay = 0;
    /**
     * Base time in milliseconds that sendData waits for a status reply.
     */
    protected long timeoutMillis = 8000;

    /**
     * Starts with barcode, cut and both rotation features on, mapMode 1, station lists for font
     * index and right spacing, and positions zeroed; printSettings is not assigned here, yet every
     * unit conversion dereferences it.
     */
    public ReceiptPrinter() {

        supportsBarcode = true;
        supports258Rotation = true;

        capabilityFlags = 0;
        canCut = true;
        supports257Rotation = true;

        lineDots = 0;
        widthScale = 1;
        lineMode = 0;
        mapMode = 1;
        pageRotationMode = 1;
        enabled = true;
        pageSize[0] = 0;
        pageSize[1] = 0;
        pageFlags = 0;

        pageHorizontalPosition = 0;
        printArea[0] = 0;
        printArea[1] = 0;
        printArea[2] = 0;
        printArea[3] = 0;
        printDirection = 0;
        pageMode = 0;
        pageVerticalPosition = 0;
        stationFlag = 1;

        baseText = "";
        charHeightSpec = "";
        charWidthSpec = "";
        fontIndexSpec = "0,1,2";
        rightSpacingSpec = "0,0,0";


        // Clears entries 0 to 13 of each of the three rows of the shared table, leaving entries 14
        // and 15 as they were; since the table is static, this happens for every instance at each
        // construction.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                paramTable[i][j] = 0;
            }
        }
    }

    /**
     * Empty hook that subclasses can override; nothing in this class calls it.
     */
    protected void onReset() {
    }


    /**
     * Gets the unit of measure, which is used for all printer and driver coordinates.
     * @return The unit of measure.
     */
    public final int getMapMode() {
        return mapMode;
    }

    
    /**
     * Sets the unit of measure, which is used for all printer and driver coordinates.
     * Values other than 1 to 4 are ignored.
     * @param map The unit of measure (1 to 4).
     */
    public final synchronized void setMapMode(int map) {
        switch (map) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Every stored coordinate is converted from the old unit to the new one so it
                // keeps its physical size; each scale call reads the old mapMode as its source,
                // which is why mapMode is replaced only after all of them.
                if (map != mapMode) {
                    paperWidth		= scaleHorizontal(mapMode, map, paperWidth);
                    charHeight	= scaleVertical(mapMode, map, charHeight);
                    lineSpacing	= scaleHorizontal(mapMode, map, lineSpacing);
                    pageSize[0]		= scaleHorizontal(mapMode, map, pageSize[0]);
                    pageSize[1]		= scaleVertical(mapMode, map, pageSize[1]);
                    printArea[0]		= scaleHorizontal(mapMode, map, printArea[0]);
                    printArea[1]		= scaleVertical(mapMode, map, printArea[1]);
                    printArea[2]		= scaleHorizontal(mapMode, map, printArea[2]);
                    printArea[3]		= scaleVertical(mapMode, map, printArea[3]);
                    pageHorizontalPosition	= scaleHorizontal(mapMode, map, pageHorizontalPosition);
                    pageVerticalPosition = scaleVertical(mapMode, map, pageVerticalPosition);

                    mapMode = map;
                }
                break;
            // Values outside 1 to 4 fall through here and leave every field unchanged.
            default:
        }
    }

    /**
     * Returns the page size in Page Mode as "width,height".
     * @return Width and height of the page area, or an empty string outside Page Mode.
     */
    public final String getPageSizeText() {
        String ret = "";
        // pageMode becomes 2 only in enterPageMode, so before that call the result is an empty
        // string.
        if (pageMode == 2) {
            ret = pageSize[0] + "," + pageSize[1];
        }
        return ret;
    }

    /**
     * Returns the Page Mode flags.
     * @return The bitmask of attributes.
     */
    public final int getPageFlags() {
        return pageFlags;
    }


    /**
     * Returns the horizontal position in Page Mode.
     * @return The x coordinate relative to the edge of the print zone.
     */
    public final int getPageModeHorizontalPosition() {
        return pageHorizontalPosition;
    }

    
    /**
     * Sets the horizontal position in Page Mode.
     * @param position The x coordinate relative to the edge of the print zone.
     */
    public final void setPageModeHorizontalPosition(int position)
    throws PrinterException {

        // Only a negative position or a call outside page mode is refused; the value is not
        // compared with pageSize.
        if (pageMode != 2 || position < 0) {
        	PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
        pageHorizontalPosition = position;
    }

    
    /**
     * Returns the printable area in Page Mode.
     * Coordinates are in the order of left, top, width, height.
     * Units are set by {@link #setMapMode(int)}.
     * @return The position of printable area, or an empty string outside Page Mode.
     * @see #getPageSizeText()
     */
    public final String getPrintAreaText() {
        String ret = "";
        if (pageMode == 2) {
            ret = printArea[0] + ","
                + printArea[1] + ","
                + printArea[2] + ","
                + printArea[3];
        }
        return ret;
    }

    /**
     * Sets the printable area in Page Mode.
     * Coordinates must be specified in the order of left, top, width, height and must lie within the page size.
     * Units are set by {@link #setMapMode(int)}.
     * @param area The position of printable area.
     */
    public final void setPrintArea(String area)
    throws PrinterException {

        boolean f = false;
        int ary[] = new int[4];
        // Outside page mode f stays false and the exception below is thrown.
        if (pageMode == 2) {
            String poses[] = area.split(",");
            int j = 0;
            // Parsing stops at the first entry that is not an integer or after the fourth, so
            // "0,0,100,50,9" uses the first four, while "0, 0,100,50" stops at " 0" because
            // Integer.parseInt does not skip spaces, leaving j at 1 and failing.
            for (String pos : poses) {
                try {
                    ary[j] = Integer.parseInt(pos);
                } catch (NumberFormatException e) {
                    break;
                }
                if (++j >= 4) {
                    break;
                }
            }
            // Both corners must lie inside the page: with pageSize 576 by 936, "500,0,100,50"
            // passes the first test, but 500 + 100 = 600 exceeds 576, so it is refused and
            // printArea keeps its old values.
            if (j == 4) {
                f = true;
                int x = ary[0];
                int y = ary[1];
                if (x < 0 || pageSize[0] < x || y < 0 || pageSize[1] < y) {
                    f = false;
                }
                x += ary[2];
                y += ary[3];
                if (x < 0 || pageSize[0] < x || y < 0 || pageSize[1] < y) {
                    f = false;
                }
            }
        }
        if (f) {
            printArea[0] = ary[0];
            printArea[1] = ary[1];
            printArea[2] = ary[2];
            printArea[3] = ary[3];
        } else {
            PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
    }

    
    /**
     * Returns the print direction in Page Mode.
     * @return The current print direction.
     */
    public final int getPrintDirection() {
        return printDirection;
    }

    
    /**
     * Sets the print direction in Page Mode.
     * @param direction The print direction (1 to 4).
     */
    public final void setPrintDirection(int direction)
    throws PrinterException {

        boolean f = false;
        if (pageMode == 2) {
            // Only directions 1 to 4, and only inside page mode, are stored; anything else throws.
            switch (direction) {
                case 1:
                case 2:
                case 3:
                case 4:
                    f = true;
                    break;
                default:
            }
        }
        if (f) {
            printDirection = direction;
        } else {
            PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
    }


    /**
     * Returns the current pagemode state.
     * @return Pagemode state
     */
    public final int getPageMode() {
        return pageMode;
    }


    /**
     * Enters Page Mode and resets the page size, print area, positions and direction to their defaults.
     */
    public final void enterPageMode() {
        // Resets the page state on every call, even when already in page mode; the print area is
        // zeroed, so setPrintArea has to follow before queuePrintArea sends a non-empty area.
        pageMode = 2;
        pageFlags = 10;
        pageHorizontalPosition = 0;
        pageVerticalPosition = 0;
        printDirection = 1;
        pageSize[0] = paperWidth;
        // The width comes from paperWidth, already in the current unit, while the height is
        // maxWidth converted from mode 1 into the current unit.
        pageSize[1] = scaleHorizontal(1, mapMode, maxWidth);
        printArea[0] = 0;
        printArea[1] = 0;
        printArea[2] = 0;
        printArea[3] = 0;
        // With stationFlag 0 the flags become 10 | 5 = 15.
        if (stationFlag == 0) {
            pageFlags |= 5;
        }
    }


    /**
     * Returns the vertical position in Page Mode.
     * @return The y coordinate relative to the edge of the print zone.
     */
    public final int getPageModeVerticalPosition() {
        return pageVerticalPosition;
     }

    /**
     * Sets the vertical position in Page Mode.
     * @param position The y coordinate relative to the edge of the print zone.
     */
    public final void setPageModeVerticalPosition(int position)
    throws PrinterException {

        // Same rules as the horizontal setter: negatives and calls outside page mode throw, and no
        // upper bound is checked.
        if (pageMode != 2 || position < 0) {
            PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
        pageVerticalPosition = position;
    }

    
    /**
     * Selects the station and applies its character size, font index and right spacing settings.
     * @param station The station index.
     */
    public final synchronized void selectStation(int station) {
        parseIntList(tabDotsSpec);
        // Each list is indexed by station, so a station past the end of any list throws
        // ArrayIndexOutOfBoundsException before any field changes.
        int widths[] = parseIntList(charHeightSpec);
        int offsets[] = parseIntList(charWidthSpec);
        int fontIndexes[] = parseIntList(fontIndexSpec);
        int rightSpacings[] = parseIntList(rightSpacingSpec);
 
        fontIndex = fontIndexes[station];
        // The spec values are in mode 1 units and are converted into the current unit; lineSpacing
        // is then raised so that after this call it is at least charHeight.
        charHeight = scaleVertical(1, mapMode, widths[station]);
        if (charHeight > lineSpacing) {
            lineSpacing = charHeight;
        }
        rightSpacing = rightSpacings[station];

        // chsp, psw and pw are the spacing, paper width and character height in dots; lineDots
        // becomes round(102 / chsp), e.g. 34 dots gives 3.
        int chsp = toDotsY(lineSpacing);
        int psw = toDotsX(paperWidth);
        int pw = toDotsY(charHeight);

        lineDots = getLineSpacingDots(chsp);
        // getCharWidthDots returns round(maxWidth / entry), e.g. round(936 / 12) = 78, or 0 when
        // neither rotation 257 nor 258 is supported.
        paddingDots = getCharWidthDots(offsets[station]);
        getOffsetDots(psw, widths[0], pw, chsp);
    }


    public final int getLineSpacing() {
        return lineSpacing;
    }

    public final synchronized void setLineSpacing(int spacing)
    throws PrinterException {

        // Zero or negative spacing throws before anything is stored.
        if (spacing <= 0) {
            PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
        // The 255 limit is checked in dots while the comparison with charHeight uses the caller's
        // unit: in mode 1, 300 becomes 255, and 20 with a charHeight of 24 becomes 24.
        int d = toDotsY(spacing);
        if (d > 255) {
            lineSpacing = scaleVertical(1, mapMode, 255);
        } else if (charHeight > spacing) {
            lineSpacing = charHeight;
        } else {
            lineSpacing = spacing;
        }
        int chsp = toDotsY(lineSpacing);
        int psw = toDotsX(paperWidth);
        int pw = toDotsY(charHeight);
 
        // As in selectStation, lineDots is recomputed from the new spacing; paddingDots keeps its
        // value.
        int widths[] = parseIntList(charHeightSpec);
        lineDots = getLineSpacingDots(chsp);
        getOffsetDots(psw, widths[0], pw, chsp);
    }


    
    /**
     * Cuts the paper.
     * @param percentage The percentage to be cut (1 to 100, 0 means 100).
     */
    public final void cutPaper(int percentage)
    throws PrinterException {

        if (!canCut) {
            PrinterException ex = new PrinterException(106,
                    "The receipt printer does not have paper cutting ability");
            throw ex;
        }

        // 0 is treated as a full cut; after that only 1 to 100 pass.
        if (percentage == 0) {
            percentage = 100;
        }
        if (percentage < 0 || percentage > 100) {
            PrinterException ex = new PrinterException(106,
                    "The invalid percentage was specified");
            throw ex;
        }
        // The cut is emitted only for rotation 1 or 259: 259 & 0x103 is 259, while 257 & 0x103 is
        // 257 and 258 & 0x103 is 258, so under those two rotations the call returns without
        // output.
        if (rotation == 1 || (rotation & 0x103) == 259) {
            printNormal("\u001b|" + percentage + "P");
        }
    }


    /**
     * Opens a connection with the device, retrying until the timeout has elapsed.
     * A timeout of -1 retries without limit.
     */
    protected final void connect(int timeout, int deviceFamily, String deviceType, int deviceId, Context ctx, UsbDevice usbDevice) {
        try {
            boolean connected = false;
            PrinterException excp = null;
            long startTime;

            // remaining is the time budget handed to each open attempt; -1 gives every attempt
            // 10000 and keeps the loop running until an open succeeds.
            int remaining = timeout;
            if(timeout == -1) remaining = 10000;

            this.deviceFamily = deviceFamily;
            deviceName = deviceType;
            startTime = System.currentTimeMillis();
            // A timeout of 0 or below, other than -1, still allows exactly one attempt, because
            // the do-while tests its condition only after the first pass.
            do {
                try {
                    // On success the loop ends at once; on failure the exception is mapped (1002
                    // to category 112, anything else to 106 with detail 60002) and kept, so the
                    // latest one is thrown if time runs out.
                    connection = (DeviceConnection) DeviceManager.getInstance().open(this.deviceFamily, deviceName, deviceId, ctx, usbDevice, remaining);
                    connected = true;
                    break;
                } catch (DeviceException e) {
                    switch (e.getCode()) {
                        case 1002:
                            excp = new PrinterException(112,
                                "The physical device can not be claimed for exclusive access.");
                            break;
                        case 1009:
                            excp = new PrinterException(106,
                                60002, "The physical device can not be claimed for exclusive access.");
                            break;
                        default:
                            excp = new PrinterException(106,
                                60002, "The physical device can not be claimed for exclusive access.");
                            break;
                    }
                    try {Thread.sleep(200);}catch (InterruptedException e1) {}
                } catch (Exception e) {
                    excp = new PrinterException(106, e.getMessage());
                    try {Thread.sleep(100);}catch (InterruptedException e1) {}
                }
                // Each retry gets only the time left, e.g. a 3000 timeout with 1200 elapsed passes
                // 1800 to the next open.
                if(timeout != -1) remaining = timeout - (int) (System.currentTimeMillis() - startTime);
            } while(System.currentTimeMillis() - startTime < timeout || timeout == -1);

            // When the loop ends without a connection, excp holds the failure from the last
            // attempt, since every failed pass goes through one of the catch blocks.
            if(!connected){
                throw excp;
            }
        } catch (Throwable t) {
            // Any failure, including the PrinterException above, leaves through sneakyThrow, so
            // the method needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks that the connected device answers the status and identification requests.
     */
    protected final void checkCommunication() {
        try {
            // Three exchanges follow: data is sent to obtain a status byte, data1 to obtain
            // identification text, and data2 only when modelCode ends up 0.
            byte data[] = { 16, 4, 1 };
            byte data1[] = { 29, 73, 67 };
            byte data2[] = {};
            String statusReply = new String(new byte[] {});
            String defaultReply = new String(new byte[] {});

            byte status1[] = new byte[256];
            byte status = 0;

            // Up to five attempts to obtain a status byte; a send failure just moves on to the
            // next attempt.
            for (int i = 0; i < 5; i++) {
                try {
                    connection.sendBytes(data);
                } catch (Exception i1) {
                    if(i > 4){
                        throw new PrinterException(
                            106,
                            60002,
                            "The device can not perform the requested operation.");
                    }
                    continue;
                }
                sleep(50);
                int rcvlen = 0;

                // Each attempt polls for up to two seconds, every 20 ms, and stops at the first
                // read that returns bytes.
                long k = System.currentTimeMillis() + 2000;
                while (System.currentTimeMillis() < k) {
                    try {
                        rcvlen = connection.read(status1, 256);
                    } catch (Exception ex) {
                    }
                    if (rcvlen > 0) {
                        break;
                    }
                    sleep(20);
                }

                // A reply of several identical bytes, such as 0x12 0x12 0x12, collapses to one
                // byte; a reply with differing bytes keeps its length and is passed over by the
                // single-byte test below.
                if (rcvlen > 0 && rcvlen > 1) {
                    // a reply made of one repeated byte counts as a single status byte
                    int j = 1;
                    while(j < rcvlen && status1[0] == status1[j]) {
                        j++;
                    }
                    if (j == rcvlen) {
                        rcvlen = 1;
                    }
                }
                // A new byte is only remembered and the next attempt is made, e.g. 0x12 followed
                // by 0x16 stores 0x16 and then needs another 0x16 to end the loop.
                if (rcvlen == 1) { 
                    // the same status byte has to be read twice in a row
                    if (status != status1[0]) {
                        status = status1[0];
                        continue;
                    }
                    break;
                }
            }
            // status is 0 here when no single-byte reply arrived in any attempt or when the byte
            // read was 0.
            if (status == 0) {
                throw new PrinterException(
                        106,
                        60002,
                        "Connect check failed.");
            }
            // A status with all of the bits 0x02, 0x08 and 0x10 set fails with detail 60003: 0x1E
            // & 0x1A = 0x1A fails, while 0x12 & 0x1A = 0x12 passes.
            if ((status & 0x1a) == 0x1a) {
                throw new PrinterException(
                        106,
                        60003,
                        "Connect check failed.");
            }

            String resp = "";
            boolean isFound = false;
            int totalBytes = 0;

            try {
                connection.sendBytes(data1);
            }catch (Exception i1) {
                throw new PrinterException(
                        106,
                        60002,
                        "The device can not perform the requested operation.");
            }
            sleep(50);
            // Bytes are appended as chars until a zero byte arrives after an underscore has been
            // seen; that zero is not appended, and any bytes after it in the same read are
            // dropped.
            long k = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < k) {
                int rcvlen;
                try {
                    rcvlen = connection.read(status1, 256);
                    totalBytes += rcvlen;
                } catch (Exception ex) {
                    rcvlen = 0;
                }
                if (rcvlen > 0) {
                    for(int i = 0; i < rcvlen; i++){
                        if(resp.indexOf('_') != -1 && status1[i] == 0){
                            isFound = true;
                            break;
                        }
                        resp += String.valueOf((char)status1[i]);
                    }
                }
                if(isFound){
                    break;
                }
                sleep(20);
            }

            // No terminator within two seconds fails with detail 60001 and the number of bytes
            // received.
            if(!isFound){
                throw new PrinterException(
                        106,
                        60001,
                        "The device check failed.(2) " + totalBytes);
            }
            replyText = resp;
            if(replyText.indexOf("") != -1){
                modelCode = 1003;
            } else if(replyText.indexOf("") != -1){
                modelCode = 1004;
            } else if(replyText.indexOf("") != -1){
                modelCode = 1001;
            } else if(replyText.indexOf("") != -1){
                modelCode = 1002;
            } else if(replyText.indexOf("") != -1){
                modelCode = 2001;
            } else if(replyText.indexOf("") != -1){
                modelCode = 2002;
            } else if(replyText.indexOf("") != -1){
                modelCode = 3001;
            } else if(replyText.indexOf("") != -1){
                modelCode = 4001;
            } else if(replyText.indexOf("") != -1){
                modelCode = 4002;
            } else {
                modelCode = 0;
            }
            // When modelCode is nonzero the third exchange is skipped.
            if(modelCode != 0){
                expectedReply = statusReply;
                return;
            }

            resp = "";
            isFound = false;
            totalBytes = 0;
            try {
                connection.sendBytes(data2);
            }catch (Exception i1) {
                throw new PrinterException(
                    106,
                    60002,
                    "The device can not perform the requested operation.");
            }
            sleep(100);
            k = System.currentTimeMillis() + 2000;
            // Received bytes accumulate in resp for up to two seconds; statusReply is tested
            // before defaultReply, so it wins when both appear in the same text.
            while (System.currentTimeMillis() < k) {
                int rcvlen;
                try {
                    rcvlen = connection.read(status1, 256);
                    totalBytes += rcvlen;
                } catch (Exception ex) {
                    rcvlen = 0;
                }
                if (rcvlen > 0) {
                    for(int i = 0; i < rcvlen; i++){
                        resp += String.valueOf((char)status1[i]);
                    }
                }

                if(resp.indexOf(statusReply) != -1){
                    isFound = true;
                    expectedReply = statusReply;
                    break;
                }

                if(resp.indexOf(defaultReply) != -1){
                    isFound = true;
                    expectedReply = defaultReply;
                    break;
                }                

                sleep(20);
            }
            if(!isFound){
                throw new PrinterException(
                        106,
                        60001,
                        "The device check failed.(1) " + totalBytes);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Discards collected transaction, deferred and rotated data and re-enables status reporting.
     */
    public final void resetState() {
        // Each holding area is emptied only when something is pending, and each reset also sets
        // pendingDelay to 0 so the next sendData starts from the base timeout.
        if (controlMode != 3 || commandQueue.size() > 0) {
            controlMode = 3;
            commandQueue.removeAllElements();
            pendingDelay = 0;
        }
        if (deferring || deferredBlocks.size() > 0) {
            deferring = false;
            deferredBlocks.removeAllElements();
            pendingDelay = 0;
        }
        // Pending rotated jobs are dropped unrendered and all three rotations go back to 1, unlike
        // setRotation, which renders them first.
        if (rotation != 1 || pendingPageJobs.size() > 0) {
            imageRotation = 1;
            barcodeRotation = 1;
            rotation = 1;
            pendingPageJobs.clear();
            pendingPageJobs = new ArrayList();
            pendingDelay = 0;
        }
        boolean status[] = new boolean[1];
        // The do-while(false) runs once and gives the send a break target; status[0] records
        // whether the send succeeded, after which there is a 500 ms pause.
        do {
            try {
                byte data[] = {};
                connection.sendBytes(data);
                sleep(500);
            } catch (DeviceException e) {
                status[0] = false;
                break;
            }
            status[0] = true;
        } while (false);

        // The status-back command is sent only after a successful send, and a failure sending it
        // is ignored.
        if (status[0]) {
            byte status1[]= PrinterCommands.enableStatusBack();
            try {
                connection.sendBytes(status1);
            } catch (DeviceException e) {
            }
        }
    }


    /**
     * Queues the print area set by {@link #setPrintArea(String)} into the transaction buffer.
     * Units are set by {@link #setMapMode(int)}.
     */
    public final void queuePrintArea()
    throws PrinterException {
        // Allowed only in page mode; the block is added to commandQueue whatever controlMode is,
        // and setControl(1) replaces that queue, so this call has to come after collection starts
        // for the area to be sent.
        if (pageMode != 2) {
            PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            throw ex;
        }
        ByteStream bs = new ByteStream();
        
        //ESC W xL xH yL yH dxL dxH dyL dyH (10 bytes command)
        int left = toDotsX(printArea[0]);
        int top = toDotsY(printArea[1]);
        int width = toDotsX(printArea[2]);
        int height = toDotsY(printArea[3]);
        // Each value is split into a low and a high byte, e.g. a left edge of 300 dots gives xl 44
        // and xh 1 (1 × 256 + 44); values of 65536 dots or more lose their upper bits in the byte
        // cast.
        int xl = left%256;
        int xh = left/256;
        int yl = top%256;
        int yh = top/256;
        int dxl = width%256;
        int dxh = width/256;
        int dyl = height%256;
        int dyh = height/256;
        
        byte[] cmd = new byte[10];
        cmd[0] = 0x1B;
        cmd[1] = 0x57;
        cmd[2] = (byte) xl;
        cmd[3] = (byte) xh;

        cmd[4] = (byte) yl;
        cmd[5] = (byte) yh;
        cmd[6] = (byte) dxl;
        cmd[7] = (byte) dxh;

        cmd[8] = (byte) dyl;
        cmd[9] = (byte) dyh;
        bs.addByteArray(cmd);
        bs.addByteArray(new byte[] {0x18});
        commandQueue.add(bs.toByteArray());
    }

    /**
     * Feeds the paper to the next form.
     * @param type 2 (needs capability flag 2) or 8.
     */
    public final void printFormFeed(int type)
    throws PrinterException {

        byte cmd[];
        switch (type) {
            case 2:
                // capabilityFlags is 0 after construction, so type 2 is refused until bit 2 has
                // been set.
                if ((capabilityFlags & 2) != 2) {
                    PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                    throw ex;
                }
                cmd= new byte[]{0x1D, 0x0C};
                break;
            case 8:
                cmd= new byte[]{0x0C};
                break;
            default:
            	PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
        }
        // A deferred form feed adds a fixed delay cost of type 10; otherwise it goes straight to
        // sendData with status checking.
        if (deferring) {
            deferredBlocks.add(cmd);
            addDelay(10, 1);
        } else {
            sendData(cmd, true);
        }
    }

    /**
     * Emits nothing for an empty queue; otherwise builds one block from the lead-in, every queued
     * entry in order, a closing byte and the status-back command, and sends or defers it. The
     * queue itself is left for setControl to clear.
     */
    private void flushQueue() {
        int size = commandQueue.size();
        if(size == 0) return;
        byte status[];
        ByteStream bs = new ByteStream();

        // The third byte stays 0 because new arrays are zero-filled.
        byte cmd[] = new byte[3];
        cmd[0] = 0x1B; // Escape
        cmd[1] = 0x4A; // 'J'
        bs.addByteArray(cmd);

        bs.addByteArray(new byte[] {0x1B, 0x4C});
        // Direction 1 to 4 becomes the parameter 0 to 3, e.g. printDirection 3 sends 2.
        bs.addByteArray(new byte[] {0x1B, 0x54, (byte) (printDirection - 1)});
        for(int i = 0 ; i < size; i++){ 
            bs.addByteArray((byte[])commandQueue.elementAt(i));
        }

        bs.addByteArray(new byte[] {0x0C});
        status = PrinterCommands.enableStatusBack();
        bs.addByteArray(status);
        status = bs.toByteArray();
        if (deferring) {
            deferredBlocks.add(status);
        } else {
            sendData(status, true);
        }
    }

    /**
     * Controls the collection of print data in Page Mode.
     * @param control 1 starts collecting; 2 sends the collected data and keeps collecting
     * (only while collecting); 3 sends the collected data and ends collecting;
     * 4 ends collecting and discards the collected data.
     */
    public final void setControl(int control) {
        try {
            if (!enabled) {
                PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
            }
            // Collection is possible only in page mode with unrotated output.
            if (pageMode != 2 || rotation != 1) {
                PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
            }

            // Repeating the current mode does nothing, so setControl(1) while collecting keeps the
            // queue, and setControl(3) while idle returns without an error.
            if (control == controlMode) {
                return;
            }

            switch (control) {
            case 1:
                // Starting collection replaces commandQueue, discarding anything queued earlier,
                // such as a queuePrintArea block.
                controlMode = control;
                commandQueue = new Vector();
                return;
            case 2:
                // Mode 2 sends what has been collected so far but leaves both the queue and the
                // mode as they are, so those entries remain queued and a later flush includes them
                // again.
                if(controlMode != 1){
                    throw new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                flushQueue();
                return;
            case 3:
                flushQueue();
                break;
            case 4:
                break;
            // Unknown control values are ignored without an error.
            default:
                return;
            }
            // Reached only for 3 or 4; since a matching mode has already returned, 4 while idle
            // throws here, while 3 or 4 during collection clears the queue and returns to mode 3.
            if(controlMode == 3){
                throw new PrinterException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            commandQueue.removeAllElements();
            controlMode = 3;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Sets the deferral of print data.
     * @param control 11 starts collecting print data; 12 sends the collected data and ends collecting.
     */
    public final void setDeferredMode(int control) {
        try {
            // Only 11 and 12 are accepted.
            if (control != 11 && control != 12) {
                PrinterException ex = new PrinterException(106);
                throw ex;
            }
            try {
                if (control == 11) {
                    // Starting again while already deferring keeps the blocks collected so far.
                    if (!deferring) {
                        deferring = true;
                        deferredBlocks = new Vector();
                    }
                } else if (control == 12) {
                    // All deferred blocks go out as one concatenated sendData call, so one status
                    // reply covers them, awaited for timeoutMillis plus the accumulated
                    // pendingDelay.
                    int size = deferredBlocks.size();
                    if (size > 0) {
                        ByteStream bs = new ByteStream();
                        for (int i = 0; i < size; i++) {
                            bs.addByteArray((byte[])deferredBlocks.elementAt(i));
                        }
                        byte[] status = bs.toByteArray();
                        sendData(status, true);
                    }
                    // Not reached when sendData throws, so a failed send leaves deferring on and
                    // the blocks in place.
                    deferring = false;
                    deferredBlocks.removeAllElements();
                    pendingDelay = 0;
                }
            }
            catch (Exception _ex)
            {
                // sendData raises PrinterException unchecked; it is recognised here and rethrown
                // unchanged, and any other exception becomes category 111.
                if (_ex instanceof PrinterException) {
                    throw (PrinterException) _ex;
                }
                PrinterException ex1 = new PrinterException(111,
                        "The device can not perform the requested operation");
                throw ex1;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**
     * Sets the rotation of printed data.
     * @param control 1, 257, 258 or 259, combined with 0x1000 to apply it to barcodes
     * and with 0x2000 to apply it to images.
     */
    public final void setRotation(int control) {
        try {
            int newRot, newBarcodeRotation, newImageRotation;
            // The low 12 bits choose the rotation, e.g. 0x1000 | 257 (4353) gives rotation 257 for
            // text and barcodes while images stay at 1.
            newRot = control & 0xfff;
            
            switch (newRot) {
                case 1:
                case 259:
                    break;
                case 257:
                    if (!supports257Rotation) {
                        PrinterException ex = new PrinterException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                        throw ex;
                    }
                    break;
                case 258:
                    if (!supports258Rotation) {
                        PrinterException ex = new PrinterException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                        throw ex;
                    }
                    break;
                default:
                    PrinterException ex = new PrinterException(106,
                        "Invalid value specified for rotation");
                    throw ex;
            }
            
            if ((control & 0x1000) != 0) {
                newBarcodeRotation = newRot;
            } else {
                newBarcodeRotation = 1;
            }
            if ((control & 0x2000) != 0) {
                newImageRotation = newRot;
            } else {
                newImageRotation = 1;
            }
            
            // Switching back to 1 or 259 from another rotation in the middle of a line raises
            // needsRefresh and treats the position as the start of a fresh line.
            if (newRot == 1 || newRot == 259) {
                if (newRot != rotation && !atLineStart) {
                    needsRefresh = true;
                    atLineStart = true;
                }
            }
            // Jobs collected under the old rotation are rendered with that rotation before it
            // changes, which is why the assignments below come last; this runs on every call with
            // pending jobs, even when the rotation stays the same.
            if (pendingPageJobs.size() > 0) {
                ReceiptRenderer rr = new ReceiptRenderer(printSettings.commands, connection, supportsExtendedBarcodes);
                rr.configure(mapMode, rotation, symbologyList, printSettings, charsetName);
                rr.setSettings(this);
                byte[] buf = rr.renderPages(pendingPageJobs, rotation);
                if (deferring) {
                    deferredBlocks.add(buf);
                } else {
                    sendData(buf, true);
                }
                pendingPageJobs.clear();
                pendingPageJobs = new ArrayList();
                // imageLimit goes back to 900, so the next batch reuses the image-table keys that
                // queueImage hands out.
                printSettings.imageLimit = 900;
            }


            rotation = newRot;
            barcodeRotation = newBarcodeRotation;
            imageRotation = newImageRotation;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**
     * Prints a text string.
     * While collecting a transaction the data is queued; while rotated by 257 or 258 it is
     * kept until the rotation changes.
     * @param data Character string to print.
     */

    public final void printNormal(String data) {
        try {

            // Null data fails in every mode; empty data is refused only on the direct-print path
            // below.
            if (data == null) {
                PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
            }

            dataPending = true;
            // While collecting, text is rendered unrotated and queued for flushQueue.
            if (controlMode == 1) {
            ReceiptRenderer rr = new ReceiptRenderer(printSettings.commands, connection, supportsExtendedBarcodes);
            rr.configure(mapMode, 1, symbologyList, printSettings, charsetName);
            rr.setSettings(this);
            byte[] buf = rr.renderJob(data);
            commandQueue.add(buf);
            } else if (rotation == 258 || rotation == 257) {
                byte[] buf = new byte[3];
                buf[0] = 0x1B;
                buf[1] = 0x7C;
                buf[2] = 0x4E;
                String prefix = new String(buf);
                String printData = prefix.concat(data);
                Map pdata = new HashMap();
                pdata.put("PrintData", printData);
                pdata.put("RecLineSpacing", lineSpacing);
                pendingPageJobs.add(pdata);
            } else {
                
                if (data == null) {
                	PrinterException ex = new PrinterException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                    throw ex;
                }
                if (data.length() <= 0) {
                	PrinterException ex = new PrinterException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                    throw ex;
                }
                ReceiptRenderer rr = new ReceiptRenderer(printSettings.commands, connection, supportsExtendedBarcodes);
                // dataPending was set at the top of this method, so the renderer gets the current
                // rotation and the test below comes down to whether deferring is on.
                rr.configure(mapMode, dataPending ? rotation : 1, symbologyList, printSettings, charsetName);
                rr.setSettings(this);
                byte[] buf = rr.renderText(data, atLineStart);
                // Sent text replaces pendingDelay with its byte count, while deferred text adds
                // its count to the running total.
                if (!deferring || !dataPending) {
                    pendingDelay = rr.getByteCount();
                    sendData(buf, true);
                } else {
                    dataPending = false;
                deferredBlocks.add(buf);
                pendingDelay += rr.getByteCount();
                }
                // The renderer reports whether the text ended a line, which later decides whether
                // an image needs a leading feed.
                atLineStart = rr.isAtLineStart();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**Prints a bitmap given as encoded image data.
     * @param data The image data.
     * @param width Maximum width; negative values are passed on unchanged.
     * @param alignment -1, -2, -3 or a left indent.
     * @param compress 2 selects ESC * bit-image output; other values GS v 0 raster.
     * @param isThreshold Whether to use a fixed threshold instead of dithering.
     */
    public final void printBitmap(byte data[], int width, int alignment, int compress, boolean isThreshold) {
        try {
            try {
				// A PrinterException from loading or queuing passes through as it is; any other
				// failure becomes category 111.
				ImageInfo imageInfo = loadImageBytes(data, width, alignment, isThreshold);
				queueImage(imageInfo, compress);
			} catch (PrinterException _ex) {
                throw _ex;
			} catch (Exception _ex) {
				PrinterException ex = new PrinterException(111,
	    				"The device can not perform the requested operation");
				throw ex;
			}
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**Prints a bitmap file (bmp, jpg, jpeg, png or gif).
     * @param fileName A file path or a file URL.
     * @param width Maximum width; negative values are passed on unchanged.
     * @param alignment -1, -2, -3 or a left indent.
     * @param compress 2 selects ESC * bit-image output; other values GS v 0 raster.
     * @param isThreshold Whether to use a fixed threshold instead of dithering.
     */
    public final void printFile(String fileName, int width, int alignment, int compress, boolean isThreshold) {
        try {
            try {
				// loadImageFile accepts either a plain path or a URL string and resolves each
				// differently.
				ImageInfo imageInfo = loadImageFile(fileName, width, alignment, isThreshold);
				queueImage(imageInfo, compress);
			} catch (PrinterException _ex) {
                throw _ex;
			} catch (Exception _ex) {
				PrinterException ex = new PrinterException(111,
	    				"The device can not perform the requested operation");
				throw ex;
			}
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**Prints a bitmap.
     * @param bitmap Bitmap.
     * @param width Maximum width; negative values are passed on unchanged.
     * @param alignment -1, -2, -3 or a left indent.
     * @param compress 2 selects ESC * bit-image output; other values GS v 0 raster.
     * @param isThreshold Whether to use a fixed threshold instead of dithering.
     */
    public final void printBitmap(Bitmap bitmap, int width, int alignment, int compress, boolean isThreshold) {
    	try {
    		try {
    			// Same flow as the other overloads, starting from an in-memory Bitmap.
    			ImageInfo imageInfo = loadBitmap(bitmap, width, alignment, isThreshold);
    			queueImage(imageInfo, compress);
    		} catch (PrinterException _ex) {
                throw _ex;
    		} catch (Exception _ex) {
    			PrinterException ex = new PrinterException(111,
	    				"The device can not perform the requested operation");
				throw ex;
    		}
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    }

    /**
     * Applies the same three-way routing as printNormal to an image that has already been
     * converted.
     */
    private void queueImage(ImageInfo imageInfo, int compress) throws PrinterException {
        try {
            if (controlMode == 1) {
                ReceiptRenderer rr = new ReceiptRenderer(printSettings.commands, connection, supportsExtendedBarcodes);
                rr.configure(mapMode, 1, symbologyList, printSettings, charsetName);
                rr.setSettings(this);
                byte[] buf = rr.renderImage(imageInfo);
                commandQueue.add(buf);
            } else if (imageRotation == 258 || imageRotation == 257) {
                // rotated images are kept in the image table and referenced from the page data
                int imageIndex = printSettings.imageLimit;
                // Keys come from imageLimit, and an image already stored under that key is
                // replaced; each queued image moves imageLimit up by one.
                if (printSettings.imageInfoTable.containsKey(Integer.valueOf(imageIndex))) {
                    printSettings.imageInfoTable.remove(Integer.valueOf(imageIndex));
                }
                printSettings.imageInfoTable.put(Integer.valueOf(imageIndex), imageInfo);
                // lastImageIndex follows only keys below 900, so it does not change while
                // imageLimit is 900 or above.
                if (printSettings.lastImageIndex < imageIndex && imageIndex < 900) {
                    printSettings.lastImageIndex = imageIndex;
                }
                Map pdata = new HashMap();
                String printData = String.format("", imageIndex);
                pdata.put("PrintData", printData);
                pdata.put("RecLineSpacing", lineSpacing);
                pendingPageJobs.add(pdata);
                printSettings.imageLimit++;
            } else {
                byte buf[];
                
                // compress 2 builds a bit-image command through buildImageCommand; any other value
                // builds a raster block through buildImageData without the round option.
                if (compress != 2) {
                    buf = buildImageData(imageInfo, false);
                } else {
                    buf = buildImageCommand(imageInfo);
                }

                if (deferring) {
                    deferredBlocks.add(buf);
                    // Deferred images add their cost to the total, while the direct path uses
                    // setDelay so the wait reflects just this image.
                    addDelay(6, buf.length);
                } else {
                    setDelay(6, buf.length);
                    sendData(buf, true);
                }
            }
        } catch (PrinterException _ex) {
            throw _ex;
        } catch (Exception _ex) {
            PrinterException ex = new PrinterException(111,
                    "The device can not perform the requested operation");
            throw ex;
        }
    }

    private  ImageInfo loadImageFile(String fileName, int width, int alignment, boolean isThreshold) throws PrinterException {
        boolean urlTrap = false;
        File file;
        // Null is refused with category 106, while a file that does not exist later gets 109.
        if(fileName == null){
            throw new PrinterException(106,
                "File name not found.");
        }
        // A string that java.net.URL accepts, which needs a known protocol such as file:, is
        // handled as a URI; anything else is taken as a plain path.
        try {
            URL url = new URL(fileName);
            urlTrap = true;
        } catch (Exception e) {
        }

        if(urlTrap){
            fileName = fileName.replaceAll("file://", "file:///");
            fileName = fileName.replaceAll(" ", "%20");
            URI url ;
            try {
                url = new URI(fileName).parseServerAuthority();
            } catch (Exception e) {
                throw new PrinterException(109,
                    "File name not found.");
            }
            file = new File(url);
        }else{
            file = new File(fileName);
        }
        if (!file.exists()) {
            throw new PrinterException(109,
                    "File name not found.");
        }

        String extension;
        String type = file.getName();
        // Everything after the last dot is lowercased, so "LOGO.PNG" gives "png"; a name without a
        // dot is compared as a whole.
        extension = type.substring(type.lastIndexOf('.') + 1, type.length()).toLowerCase();


        if (!extension.equalsIgnoreCase("bmp") && !extension.equalsIgnoreCase("jpg")  && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("gif")) {
            throw new PrinterException(
                    114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
        ImageInfo imageInfo = new ImageInfo();

        // A non-negative width is converted to dots and divided by the vertical ratio with integer
        // division; negative widths and alignments pass through unchanged as flags.
        width = width >= 0 ? toDotsX(width) / printSettings.getVerticalRatio() : width;
        alignment = alignment >= 0 ? toDotsX(alignment) : alignment;

        BitmapConverter converter;
        
        try {
            converter = new BitmapConverter(file.getPath(), width, isThreshold);
            converter.getBitmapData();
            // ImageInfo fields are used under other names: offsetX holds the bytes per row,
            // offsetY the height, sizeX the width in dots and sizeY the alignment, and the image
            // builders read them that way.
            imageInfo.offsetX = converter.getRowBytes();
            imageInfo.offsetY = converter.getHeight();
            imageInfo.sizeX = converter.getWidth();
            imageInfo.sizeY = alignment;
            imageInfo.converter = converter;
            return imageInfo;
          } catch (PrinterException bce) {
            throw bce;
          } catch (Exception ex) {
            throw new PrinterException(
                    114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    /**
     * Converts raw encoded image bytes with the same unit handling and field layout as
     * loadImageFile; null data is refused with category 106.
     */
    private  ImageInfo loadImageBytes(byte data[], int width, int alignment, boolean isThreshold) throws PrinterException {
        if(data == null){
            throw new PrinterException(106);
        }
        ImageInfo imageInfo = new ImageInfo();

        width = width >= 0 ? toDotsX(width) / printSettings.getVerticalRatio() : width;
        alignment = alignment >= 0 ? toDotsX(alignment) : alignment;

        BitmapConverter converter;

        try {
            converter = new BitmapConverter(data, width, isThreshold);
            converter.getBitmapData();
            imageInfo.offsetX = converter.getRowBytes();
            imageInfo.offsetY = converter.getHeight();
            imageInfo.sizeX = converter.getWidth();
            imageInfo.sizeY = alignment;
            imageInfo.converter = converter;
            return imageInfo;
          } catch (PrinterException bce) {
            throw bce;
          } catch (Exception ex) {
            throw new PrinterException(
                    114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    /**
     * Converts a Bitmap with the same unit handling and field layout as loadImageFile; a null
     * bitmap is refused with category 106.
     */
    private  ImageInfo loadBitmap(Bitmap bm, int width, int alignment, boolean isThreshold) throws PrinterException {
        if(bm == null){
            throw new PrinterException(106);
        }
        ImageInfo imageInfo = new ImageInfo();

        width = width >= 0 ? toDotsX(width) / printSettings.getVerticalRatio() : width;
        alignment = alignment >= 0 ? toDotsX(alignment) : alignment;

        BitmapConverter converter;

        try {
            converter = new BitmapConverter(bm, width, isThreshold);
            converter.getBitmapData();
            imageInfo.offsetX = converter.getRowBytes();
            imageInfo.offsetY = converter.getHeight();
            imageInfo.sizeX = converter.getWidth();
            imageInfo.sizeY = alignment;
            imageInfo.converter = converter;
            return imageInfo;
          } catch (PrinterException bce) {
            throw bce;
          } catch (Exception ex) {
            throw new PrinterException(
                    114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }
    }

    /**
     * Builds a raster image block: an optional feed, alignment or margin, the header and data,
     * then left justification and margin 0 again so later output is unaffected; round lets a 259
     * page rotation turn the image as well as a 259 image rotation does.
     */
    public final byte[] buildImageData(ImageInfo imageInfo, boolean round) {
        try {

            ByteStream bs = new ByteStream();
            byte status[];
            byte data[];

            try {
                // Starting mid-line would place the image after pending text, so a zero-dot feed
                // ends that line first.
                if(!atLineStart){
                    bs.addByteArray(PrinterCommands.feedDots(0));
                    atLineStart = true;
                }
            
                status = PrinterCommands.disableUpsideDown();
                bs.addByteArray(status);
                int ratio;
                
                data = imageInfo.converter.getBitmapData();
                
                int align = imageInfo.sizeY;
                ratio = printSettings.getVerticalRatio();
                // && binds tighter than ||, so this reads imageRotation == 259 or (round and
                // rotation == 259).
                if(imageRotation == 259 || round && rotation == 259){
                    
                    data = shiftBits(data, imageInfo.sizeX, imageInfo.offsetX);
                    data = reverseBits(data);

                    // the image is turned by 180 degrees, so left and right swap
                    if(align == -2) {
                        status = PrinterCommands.setJustifyCenter();
                        bs.addByteArray(status);
                    } else if(align == -1) {
                        status = PrinterCommands.setJustifyRight();
                        bs.addByteArray(status);
                    } else if (align == -3) {
                        status = PrinterCommands.setJustifyLeft();
                        bs.addByteArray(status);
                    } else {
                        if (align < 0) {
                            throw new PrinterException(106,
                                    "Alignment is invalid or too long");
                        }
                        // A left indent is mirrored from the right edge: a 576-dot paper, a
                        // 200-dot image at ratio 1 and an indent of 40 give a margin of 576 - 200
                        // - 40 = 336; results below 0 become 0.
                        int s = toDotsX(paperWidth) - imageInfo.sizeX * ratio - align;
                        if (s < 0) {
                        	s = 0;
                        }
                        status = PrinterCommands.setLeftMargin(s);
                        bs.addByteArray(status);
                    }
                } else {
                    if(align == -2) {
                        status = PrinterCommands.setJustifyCenter();
                        bs.addByteArray(status);
                        
                    } else if(align == -3) {
                        status = PrinterCommands.setJustifyRight();
                        bs.addByteArray(status);
                    } else if (align == -1) {
                        status = PrinterCommands.setJustifyLeft();
                        bs.addByteArray(status);
                    } else {
                        if (align < 0) {
                            throw new PrinterException(106,
                                "Alignment is invalid or too long");
                        }

                        status = PrinterCommands.setLeftMargin(align);
                        bs.addByteArray(status);
                    }
                }


                status = PrinterCommands.feedDots(0);
                bs.addByteArray(status);

                int imageWidth = imageInfo.sizeX;
                int imageHeight = imageInfo.offsetY;
                // Images wider than 8184 dots or taller than 2303 rows are refused before any
                // header is built.
                if (imageWidth > 8184 || imageHeight > 2303) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                // GS v 0 raster image: bytes per row (rounded up to 4 bytes) and number of rows
                int rowBytes = (imageWidth + 31) / 32 << 2;
                byte header[] = new byte[8];
                // header[3] stays 0 since new arrays are zero-filled; the row bytes and height
                // follow as low byte then high byte, e.g. 300 rows give 44 and 1.
                header[0] = 29;
                header[1] = 118;
                header[2] = 48;
                header[4] = (byte) (rowBytes % 256);
                header[5] = (byte) (rowBytes / 256);
                header[6] = (byte) (imageHeight % 256);
                header[7] = (byte) (imageHeight / 256);
                byte ret[] = new byte[header.length + data.length];
                int pos = 0;
                for (int i = 0; i < header.length; i++) {
                    ret[pos++] = header[i];
                }
                for (int i = 0; i < data.length; i++) {
                    ret[pos++] = data[i];
                }

                bs.addByteArray(ret);
                status = PrinterCommands.setJustifyLeft();
                bs.addByteArray(status);

                status = PrinterCommands.setLeftMargin(0);
                bs.addByteArray(status);

            
            } catch (PrinterException bce) {
                throw bce;
            } catch (Exception ex) {
                PrinterException e = new PrinterException(
                        114,
                        207,
                        "The specifed file is either not a bitmap file, or it is an unsupported format.");
                throw e;
            }

            data = bs.toByteArray();
            return data;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same layout as buildImageData, but the pixels go through PrinterCommands.encodeBitmap, only
     * a 259 image rotation turns them, and no size limit is checked.
     */
    private byte[] buildImageCommand(ImageInfo imageInfo) throws PrinterException {
        ByteStream bs = new ByteStream();
        byte status[];
        byte data[];

        try {
            if(!atLineStart){
                bs.addByteArray(PrinterCommands.feedDots(0));
                atLineStart = true;
            }
            
            status = PrinterCommands.disableUpsideDown();
            bs.addByteArray(status);
            int ratio;
            data = imageInfo.converter.getBitmapData();
            int align = imageInfo.sizeY;
            ratio = printSettings.getVerticalRatio();

           if(imageRotation == 259){
                
                data = shiftBits(data, imageInfo.sizeX, imageInfo.offsetX);
                data = reverseBits(data);

                // the image is turned by 180 degrees, so left and right swap
                if(align == -2) {
                    status = PrinterCommands.setJustifyCenter();
                    bs.addByteArray(status);
                } else if(align == -1) {
                    status = PrinterCommands.setJustifyRight();
                    bs.addByteArray(status);
                } else if (align == -3) {
                    status = PrinterCommands.setJustifyLeft();
                    bs.addByteArray(status);
                } else {
                    if (align < 0) {
                        throw new PrinterException(106,
                                "Alignment is invalid or too long");
                    }
                    // Mirrored indent computed the same way as in buildImageData.
                    int s = toDotsX(paperWidth) - imageInfo.sizeX * ratio - align;
                    if (s < 0) {
                    	s = 0;
                    }
                    status = PrinterCommands.setLeftMargin(s);
                    bs.addByteArray(status);
                }
            } else {
                if(align == -2) {
                    status = PrinterCommands.setJustifyCenter();
                    bs.addByteArray(status);

                } else if(align == -3) {
                    status = PrinterCommands.setJustifyRight();
                    bs.addByteArray(status);
                } else if (align == -1) {
                    status = PrinterCommands.setJustifyLeft();
                    bs.addByteArray(status);
                } else {
                    if (align < 0) {
                        throw new PrinterException(106,
                            "Alignment is invalid or too long");
                    }

                    status = PrinterCommands.setLeftMargin(align);
                    bs.addByteArray(status);
                }
            }

            status = PrinterCommands.feedDots(0);
            bs.addByteArray(status);

            // encodeBitmap receives the width in dots and the row count, as stored in sizeX and
            // offsetY.
            byte ret[] = PrinterCommands.encodeBitmap(data, imageInfo.sizeX, imageInfo.offsetY);

            bs.addByteArray(ret);
            status = PrinterCommands.setJustifyLeft();
            bs.addByteArray(status);

            status = PrinterCommands.setLeftMargin(0);
            bs.addByteArray(status);

        
        } catch (PrinterException bce) {
            throw bce;
        } catch (Exception ex) {
            PrinterException e = new PrinterException(
                    114,
                    207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
            throw e;
        }

        data  = bs.toByteArray();
        return data;
    }

    // Shifts every row right by its padding bits, so that after reversal the padding ends up at the row end.
    private static byte[] shiftBits(byte data[], int srcSizeX, int dstSizeX) {
        // Padding bits per row are row bytes × 8 minus the width: a 203-dot image with 28-byte
        // rows has 21 padding bits, giving shift 2 whole bytes and mod 5 leftover bits with
        // bitMask 0x1F.
        int mod = ((dstSizeX<<3) - srcSizeX) % 8;
        int shift = ((dstSizeX<<3) - srcSizeX) / 8;

        byte[] buf = new byte[data.length];

        int bitMask = 0x00;
        switch (mod) {
        case 1: bitMask = 0x1; break;
        case 2: bitMask = 0x3; break;
        case 3: bitMask = 0x7; break;
        case 4: bitMask = 0x0F; break;
        case 5: bitMask = 0x1F; break;
        case 6: bitMask = 0x3F; break;
        case 7: bitMask = 0x7F; break;
        default:
        }
        
        // Rows are dstSizeX bytes long; any bytes past the last full row stay 0.
        int count = data.length / dstSizeX;
        int k = 0;
        for(int i = 0; i < count; i++) {
            for(int j = 0; j < dstSizeX; j++) {
                // Each row moves right by shift × 8 + mod bits: its first shift bytes become 0,
                // and every later byte takes the top bits of the byte shift places back, moved
                // down by mod, with the low mod bits of the byte before that on top; reads never
                // reach into the previous row, and with mod 0 the mask is 0 and only whole bytes
                // move.
                if(j < shift) {
                    buf[k] = 0x00;
                } else {
                    byte v0 = (j - shift >= 0)?data[k - shift]:(byte) 0;
                    byte v1 = (j - shift - 1 >= 0)?data[k - shift - 1]:(byte)0;

                    buf[k] = (byte) (((v1&bitMask) << (8 - mod)) | ((v0&(0xFF - bitMask))>>mod));
                }
                k++;
            }
        }
        return buf;
    }

    // Reverses the byte order and the bit order of every byte, turning the bitmap by 180 degrees.
    private static byte[] reverseBits(byte data[]) {
        int len = data.length;
        int k = len-1;
        byte[] buf = new byte[len];
        // Output byte i is input byte len - 1 - i with its bits mirrored, e.g. {0x03, 0x00}
        // becomes {0x00, 0xC0}.
        for(int i = 0; i < len; i++) {
            byte b = data[k-i];
            byte c = 0x00;
            if ((b & 0x80) != 0) c = (byte) (c | 0x01);
            if ((b & 0x40) != 0) c = (byte) (c | 0x02);
            if ((b & 0x20) != 0) c = (byte) (c | 0x04);
            if ((b & 0x10) != 0) c = (byte) (c | 0x08);
            if ((b & 0x08) != 0) c = (byte) (c | 0x10);
            if ((b & 0x04) != 0) c = (byte) (c | 0x20);
            if ((b & 0x02) != 0) c = (byte) (c | 0x40);
            if ((b & 0x01) != 0) c = (byte) (c | 0x80);
            buf[i] = c;
        }
        return buf;
    }

    
    /**Prints a barcode.
     * @param data Barcode content.
     * @param symbology Barcode symbology code.
     * @param height Height.
     * @param width Width.
     * @param alignment -1, -2, -3 or a left indent.
     * @param textPosition Position of the human readable text (-12 or -13, other values print none).
     */
    public final  void printBarcode(String data, int symbology, int height, int width, int alignment, int textPosition) {
        try {
            // Checks run in this order: feature switch, null data, symbology, height, width and
            // alignment, each failure throwing category 106.
            if (!supportsBarcode) {
            	PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
            }
            if (data == null) {
            	PrinterException ex = new PrinterException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                throw ex;
            }
            checkSymbology(symbology);
            if (height <= 0) {
                PrinterException ex = new PrinterException(106, "Barcode Height is Invalid");
                throw ex;
            }
            if (width <= 0) {
                PrinterException ex = new PrinterException(106, "Barcode Width is Invalid");
                throw ex;
            }
            // This comes down to alignment < -3, so -1, -2, -3 and every non-negative indent pass,
            // while -4 is refused.
            if (alignment < 0 && (alignment < -3 || alignment >= 0)) {
                PrinterException ex = new PrinterException(106, "Barcode Alignment is Invalid");
                throw ex;
            }
            // Data is trimmed before the empty checks, so blank text counts as empty.
            data = data.trim();
            BarcodeCommands bc;
            ByteStream bs;
            int textPos;
            int heightDots;
            int widthDots;
            int alignDots;
            int paperDots;
            int printableDots;
            byte[] buf;
            byte[] status;
            byte[] escape;

            heightDots = toDotsY(height);
            widthDots = toDotsX(width);
            alignDots = alignment < 0 ? alignment : toDotsX(alignment);
            paperDots = toDotsX(paperWidth);
            printableDots = toDotsY(charHeight);

            // For symbology 110, data without a "{A", "{B" or "{C" start gets a prefix from
            // prefixMode; with the default 110 this is "{A", so "12345" becomes "{A12345".
            if (symbology == 110) {
                if (data.length() == 0) {
                    PrinterException _ex = new PrinterException(
                            106,
                            "Not all characters in data are supported by symbology.");
                    throw _ex;
                }

                if (!data.startsWith("{A") && !data.startsWith("{B") && !data.startsWith("{C")) {
                    String PREFIX = "{A";
                    switch (prefixMode) {
                        case 0:
                            PREFIX = "{A";
                            break;
                        case 1:
                            PREFIX = "{B";
                            break;
                        case 2:
                            PREFIX = "{C";
                            break;
                        default:
                    }
                    data = PREFIX + data;
                }
            }

            bc = new BarcodeCommands(connection, supportsExtendedBarcodes);
            bs = new ByteStream();

            if (data.length() == 0) {
                PrinterException _ex = new PrinterException(
                        106,
                        "Not all characters in data are supported by symbology.");
                throw _ex;
            }
            
            // A feed whose third byte is 0, then double-strike and underline off, so earlier text
            // styling does not carry into the barcode block.
            status = new byte[3];
            status[0] = 0x1B;
            status[1] = 0x4A;
            bs.addByteArray(status);

            status = PrinterCommands.doubleStrikeOff();
            bs.addByteArray(status);

            status = PrinterCommands.disableUnderline();
            bs.addByteArray(status);
        
            // -12 maps to 1 and -13 to 2; the wrapper methods pass -11, which leaves 0.
            textPos = 0;
            if (textPosition == -12) {

                textPos = 1;
            } else if (textPosition == -13) {
            
                textPos = 2;
            }
            
            // These alignment commands go only into bs; the collect path below uses buf alone and
            // does not include them.
            if (alignment == -1) {
                status = PrinterCommands.setJustifyLeft();
                bs.addByteArray(status);
            } else if (alignment == -2) {
                status = PrinterCommands.setJustifyCenter();
                bs.addByteArray(status);
            } else if (alignment == -3) {
                status = PrinterCommands.setJustifyRight();
                bs.addByteArray(status);
            } else if (alignment >= 0) {
                status = PrinterCommands.setLeftMargin(alignDots);
                bs.addByteArray(status);
            }

            buf = null;
            // QR and PDF417 encode the data's bytes in charsetName; if that encoding is not
            // supported the exception is ignored and buf stays null.
            if(symbology == 204){
                
                try {
                    buf = BarcodeCommands.encodeQrCode(data.getBytes(charsetName), data.getBytes(charsetName).length, widthDots, qrErrorLevel);
                } catch (UnsupportedEncodingException e) {
                }

            } else if(symbology == 201){
                try {
                    buf = BarcodeCommands.encodePdf417(data.getBytes(charsetName), data.getBytes(charsetName).length, barcodeCols, barcodeRows, widthDots, height, barcodeEcc);
                } catch (UnsupportedEncodingException e) {
                }
            } else if (symbology != 133 && symbology != 134 && symbology != 137) {
                buf = bc.encodeBarcode(data, symbology, heightDots, widthDots, textPos, fontIndex);
            } else {
                // The composite symbologies 133, 134 and 137 use the stored symbol size, converted
                // to dots, instead of height, width and text position.
                buf = bc.encodeComposite(data, symbology, toDotsX(symbolWidth), toDotsX(symbolHeight));
            }


            // While collecting, the encoded symbol is wrapped by renderBlock, with center and
            // right alignment passed on as left (-1).
            if (this.controlMode == 1) {
                ReceiptRenderer rr = new ReceiptRenderer(printSettings.commands, connection, supportsExtendedBarcodes);
                rr.configure(mapMode, 1, symbologyList, printSettings, charsetName);
                rr.setSettings(this);
                int align = alignment;
                if(alignment == -2 || alignment == -3){
                    align = -1;
                }
                buf = rr.renderBlock(buf, height, bc.getWidth(), align, textPosition);
                commandQueue.add(buf);
            
            } else {
                // Under 257 or 258 the barcode parameters and data are stored as a page job with
                // the current line spacing, to be rendered by the next setRotation.
                if(this.barcodeRotation == 258 || this.barcodeRotation == 257){
                    String text = String.format("", symbology, height, width, textPosition);
                    String printData = text + data;
                    Map pdata = new HashMap();
                    pdata.put("PrintData", String.format("", printData.length()) + printData + "");
                    pdata.put("RecLineSpacing", lineSpacing);
                    pendingPageJobs.add(pdata);
                    
                } else {
                    // Barcode rotations 257 and 258 were handled above, so barcodeRotation is 1 or
                    // 259 here and only a pageRotationMode other than 1 or 259 selects this
                    // rotated layout.
                    if((this.pageRotationMode != 1 && this.pageRotationMode != 259) || (this.barcodeRotation != 1 && this.barcodeRotation != 259)){
                        status = PrinterCommands.selectRotation(1);
                        bs.addByteArray(status);

                        bs.addByteArray(new byte[] {});
                        bs.addByteArray(new byte[] {});
                        // The print area is sized from the paper width and the encoded barcode
                        // width, both split into low and high bytes, e.g. 576 dots gives 64 and 2.
                        int xl = paperDots%256;
                        int xh = paperDots/256;

                        int barcodeDots = bc.getWidth();
                        int dxl = barcodeDots%256;
                        int dxh = barcodeDots/256;

                        // ESC W: print area of paper width by barcode width
                        escape = new byte[10];
                        escape[0] = 27;
                        escape[1] = 87;
                        escape[6] = (byte) xl;
                        escape[7] = (byte) xh;
                        escape[8] = (byte) dxl;
                        escape[9] = (byte) dxh;
                        bs.addByteArray(escape);

                        if (this.pageRotationMode == 258) {
                            bs.addByteArray(new byte[] {});
                            
                        }
                        if (this.pageRotationMode == 257) {
                            bs.addByteArray(new byte[] {});
                            
                        }
                        // Extra feed so the area fits the barcode: a 162-dot barcode with a 24-dot
                        // character height feeds 162 - 24 - 3 = 135 dots; the byte cast keeps only
                        // the low 8 bits of larger values.
                        int feed = heightDots - printableDots - 3;
                        if (feed > 0) {
                            status = new byte[3];
                            status[0] = 27;
                            status[1] = 74;
                            status[2] = (byte)feed;
                            bs.addByteArray(status);
                        }
                    } else {

                        // Otherwise a 259 page or barcode rotation selects rotation 259, and
                        // anything else selects 1.
                        int printMode = 1;
                        if (this.pageRotationMode == 259 || this.barcodeRotation == 259) {
                            printMode = 259;
                        }


                        status = PrinterCommands.selectRotation(printMode);
                        bs.addByteArray(status);
                
                    }
                    // textPos is 0, 1 or 2 here, so % 48 leaves it unchanged; with textPos 1
                    // (textPosition -12) under a 257 or 258 page rotation, the feed before the
                    // barcode is the character height plus the charWidthSpec entry for fontIndex.
                    if ((this.pageRotationMode == 257 || this.pageRotationMode == 258) && textPos % 48 == 1) {
                        int feed = printableDots + parseIntList(charWidthSpec)[fontIndex];
                        status = new byte[3];
                        status[0] = 27;
                        status[1] = 74;
                        status[2] = (byte) feed;
                        bs.addByteArray(status);
                    }

                    bs.addByteArray(buf);
                    if (this.pageRotationMode == 257 || this.pageRotationMode == 258) {
                        // Any readable text adds one more character-height feed after the barcode.
                        if (textPos % 48 > 0) {
                            status = new byte[3];
                            status[0] = 27;
                            status[1] = 74;
                            status[2] = (byte) printableDots;
                            bs.addByteArray(status);
                        }
                        status = new byte[3];
                        status[0] = 27;
                        status[1] = 74;
                        bs.addByteArray(status);
                        bs.addByteArray(new byte[] {});
                        bs.addByteArray(new byte[] {});
                    }

                    // Justification, margin and status reporting are restored after every barcode
                    // sent this way, so later text is unaffected.
                    status = PrinterCommands.setJustifyLeft();
                    bs.addByteArray(status);
                    status = PrinterCommands.setLeftMargin(0);
                    bs.addByteArray(status);
                    status = PrinterCommands.enableStatusBack();
                    bs.addByteArray(status);


                    // A barcode carries a fixed delay cost of type 5, added to the total while
                    // deferring or set fresh before sending.
                    if(deferring) {
                        addDelay(5, 1);
                        deferredBlocks.add(bs.toByteArray());
                    } else {
                        setDelay(5, 1);
                        sendData(bs.toByteArray(), true);
                    }

                } 
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**Prints a PDF417 code (symbology 201).
     * @param data Barcode content.
     * @param cols Columns setting of the code.
     * @param rows Rows setting of the code.
     * @param width Width.
     * @param height Height.
     * @param ecc Error correction setting.
     * @param alignment -1, -2, -3 or a left indent.
     */

    public final void printBarcodeWithOptions(String data, int cols, int rows, int width, int height, int ecc, int alignment) {
        try {
            // The PDF417 settings remain in the fields after this call; textPosition -11 maps to
            // textPos 0 in printBarcode.
            barcodeCols = cols;
            barcodeRows = rows;
            barcodeEcc = ecc;

            try {
                printBarcode(data, 201, height, width, alignment, -11);
            } catch (Exception _ex) {
                if (_ex instanceof PrinterException) {
                    throw (PrinterException) _ex;
                }
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**Prints a QR code (symbology 204) with the given error correction level.
     * @param data Barcode content.
     * @param width Width.
     * @param errorLevel Error correction level.
     * @param alignment -1, -2, -3 or a left indent.
     */
    public final void printQRCode(String data, int width, int errorLevel, int alignment) {
        try {
            // qrErrorLevel stays set for later QR prints; the height of 1 only satisfies the
            // positive-height check, as the QR encoder does not receive it.
            qrErrorLevel = errorLevel;
            try {
                printBarcode(data, 204, 1, width, alignment, -11);
            } catch (Exception _ex) {
                if (_ex instanceof PrinterException) {
                    throw (PrinterException) _ex;
                }
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**Prints a barcode with the given symbol size.
     * @param data Barcode content.
     * @param symbology Barcode symbology code.
     * @param symbolWidth Symbol width.
     * @param symbolLength Symbol length.
     * @param alignment -1, -2, -3 or a left indent.
     */
    public final void printBarcodeSymbol(String data, int symbology, int symbolWidth, int symbolLength, int alignment) {
        try {
            // Height and width of 1 pass printBarcode's checks; for the composite symbologies the
            // stored symbol size is what the encoder uses.
            this.symbolWidth = symbolWidth;
            this.symbolHeight = symbolLength;

            try {
                printBarcode(data, symbology, 1, 1, alignment, -11);
            } catch (Exception _ex) {
                if (_ex instanceof PrinterException) {
                    throw (PrinterException) _ex;
                }
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Restores the unit mode, page rotation and sizes, and builds symbologyList with one character
     * for each of the codes 101 to 104, 106 to 110, 131 to 137, 201 and 204, so codes such as 105
     * or 202 are then refused by checkSymbology.
     */
    protected final void resetPrinterDefaults(){
        mapMode = 1;
        pageRotationMode = 1; 
        charHeight = 0;
        lineSpacing = 0;
        symbologyList = new String(new char[]{(char) 101, ',', (char) 102, ',', (char) 103, ',', (char) 104, ',', (char) 106, ',', (char) 107, ',', (char) 108, ',', (char) 109, ',', (char) 110, ',', (char) 131, ',', (char) 132, ',', (char) 135, ',', (char) 136, ',', (char) 133, ',', (char) 134, ',', (char) 137, ',', (char) 201, ',', (char) 204});
    }   

    private int scaleHorizontal(int fromMode, int toMode, int value){
        return printSettings.scaleHorizontal(fromMode, toMode, value);
    }

    private int scaleVertical(int fromMode, int toMode, int value){
        return printSettings.scaleVertical(fromMode, toMode, value);
    }

    private int toDotsX(int value){
        return printSettings.scaleHorizontal(mapMode, 1, value);
    }

    private int toDotsY(int value){
        return printSettings.scaleVertical(mapMode, 1, value);
    }

    /**
     * Codes outside the switch throw at once; 502 to 505 leave the switch without building the
     * list tokenizer, and the rest must appear in symbologyList as the single character whose code
     * equals the symbology, e.g. 204 needs the character with code 204 between commas.
     */
    private void checkSymbology(int symbology) throws PrinterException{
        StringTokenizer st = new StringTokenizer("");
        switch(symbology){
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 201:
            case 202:
            case 204:
            case 501:
                st = new StringTokenizer(symbologyList, ","); 
                break;
            default:
                if(symbology > 501 && symbology <= 505){
                    break;
                }
                throw new PrinterException(106, "Symbology not supported");
        }
        // the symbology list holds one character per supported symbology code
        boolean isNotSupported = true;
        while(st.hasMoreElements()){
            if(((String)st.nextElement()).equals(new String(new char[]{(char)symbology}))){
                isNotSupported = false;
                break;
            }
        }
        if(isNotSupported){
            throw new PrinterException(106, "Symbology not supported");
        }
    }

    /**
     * Sends data to the printer; when checkStatus is set, waits for the status reply until the timeout.
     */
    protected final void sendData(byte data[], boolean checkStatus) {
        // With checkStatus false the bytes are written and no reply is awaited.
        try {
            try {
                try {
                    if (!checkStatus) {
                        connection.sendBytes(data);
                        return;
                    }
                    // The wait grows with the cost of the work sent, e.g. 8000 plus a pendingDelay
                    // of 1500 allows 9500 ms.
                    long timeout = timeoutMillis + pendingDelay;

                    // statusBits on the connection is cleared before every checked send.
                    connection.statusBits = 0;
                    ByteStream bs = new ByteStream();
                    bs.addByteArray(data);
                    byte expectedResp[];
                    // With the default reply a fixed request follows the data; its last four bytes
                    // 48 48 48 49 are also part of the reply that is waited for, and status[1]
                    // stays 0.
                    if (useDefaultReply) {
                        byte trailer[] = { 48, 48, 48, 49 };
                        bs.addByteArray(new byte[] { 29, 40, 72 });

                        byte status[] = new byte[4];
                        status[0] = 6;
                        status[2] = 48;
                        status[3] = 48;
                        bs.addByteArray(status);

                        bs.addByteArray(trailer);
                        expectedResp = new byte[] { 55, 34, 48, 48, 48, 49, 0 };
                    } else {
                        // Otherwise the reply waited for is expectedReply from checkCommunication,
                        // converted with the platform default charset by getBytes.
                        bs.addByteArray(new byte[] {});

                        expectedResp = expectedReply.getBytes();
                    }
                    connection.sendBytes(bs.toByteArray());

                    long startTime = System.currentTimeMillis();
                    int errorCode;
                    do {
                        byte resp[] = new byte[256];
                        int readLen;
                        
                        try {
                            readLen = connection.read(resp, 256);
                        }catch (DeviceException e) {
                            readLen = 0;
                        }
                        // Every read is appended to connection.buffer, which this method does not
                        // reset, so bytes left from earlier reads are searched too.
                        connection.bufferLength += readLen;
                        for(int j = 0; j < readLen; j++){
                            connection.buffer.addByte(resp[j]);
                        }

                        // 112 means still waiting; it stays so until a full reply is found or
                        // parseResponse reports an error.
                        errorCode = 112;
                        int respOffset = connection.bufferLength;
                        int returnedLen = connection.bufferLength;
                        if(connection.bufferLength > 0){
                            // search the expected reply from the end of the received data
                            int j = connection.bufferLength - 1;
                            // A position matches when every byte from it up to the reply length,
                            // or up to the buffer end, agrees, so a partial reply at the very end
                            // also counts: its offset is recorded but errorCode stays 112 and
                            // reading goes on.
                            while(j >= 0){
                                boolean match = false;
                                int respIdx;
                                for(respIdx = 0; respIdx < expectedResp.length && j + respIdx < connection.bufferLength; respIdx++){
                                    if(connection.buffer.toByteArray()[j + respIdx] != expectedResp[respIdx]){
                                        match = false;
                                        break;
                                    }
                                    match = true;
                                }
                                if(!match){
                                    j--;
                                    continue;
                                }

                                respOffset = j;
                                returnedLen = j;
                                // A complete match sets errorCode 0; when data follows the reply,
                                // the reply bytes are cut out, e.g. a 7-byte reply at offset 2 in
                                // 10 bytes leaves bytes 0, 1 and 9, a buffer of 3.
                                if(respIdx == expectedResp.length){
                                    int end = j + respIdx;
                                    if(connection.bufferLength > end){
                                        // drop the reply and keep the data around it
                                        byte reference[] = connection.buffer.toByteArray().clone();
                                        connection.buffer = new ByteStream();
                                        for(int k = 0; k < j; k++){
                                            connection.buffer.addByte(reference[k]);
                                        }

                                        for(int k = end; k < reference.length; k++){
                                            connection.buffer.addByte(reference[k]);
                                        }
                                        connection.bufferLength = connection.buffer.size;
                                        respOffset = connection.bufferLength;
                                    }
                                    errorCode = 0;
                                }
                                break;
                            }    
                            // Bytes before the reply, or the whole buffer when nothing matched, go
                            // to checkResponse, and parseResponse may turn them into a nonzero
                            // error code that ends the wait.
                            if (respOffset > 0){
                                connection.checkResponse(connection.buffer.toByteArray(), respOffset);
                            }
                            if(returnedLen > 0){
                                int result[] = DeviceConnection.parseResponse(connection.buffer.toByteArray(), returnedLen);
                                if(result[0] != 0){
                                    errorCode = result[0];
                                    break;
                                }
                            }
                        }
                        
                    } while (errorCode == 112 && System.currentTimeMillis() - startTime < timeout);
                    // The loop ends on a full reply, on an error from parseResponse, or at the
                    // timeout with 112; codes 201 and 203 get their own details, and any other
                    // code, 112 included, is thrown as a timeout with that category.
                    if(errorCode != 0){
                        if(errorCode == 201){
                            throw new PrinterException(
                                114, 201, "Cover open");
                        }
                        if(errorCode == 203){
                            throw new PrinterException(
                                114, 203, "Paper empty");
                        }
                        throw new PrinterException(errorCode, "Timeout");
                    }
                    return;
                } catch (DeviceException ex1) {
                    // Connection failures are mapped: 1009 to 108 and 1010 to 112, while 201, 203
                    // and 108 keep their codes; anything else becomes 111.
                    if (ex1.getCode() == 1009) {
                        throw new PrinterException(
                                108,
                                "The device can not perform the requested operation");
                    }
                    if (ex1.getCode() == 1010) {
                        throw new PrinterException(
                                112,
                                "The device can not perform the requested operation");
                    }
                    if (ex1.getCode() == 201) {
                        throw new PrinterException(201, (byte) 0);
                    }
                    if (ex1.getCode() == 203) {
                        throw new PrinterException(203, (byte) 0);
                    }
                    if (ex1.getCode() == 108) {
                        throw new PrinterException(108);
                    }
                    throw new PrinterException(111,
                                "The device can not perform the requested operation");
                }
            } catch (PrinterException _ex) {
                // Every PrinterException from a send is logged with its category and detail before
                // it is rethrown.
                Log.e("", _ex.getMessage() + " (" + _ex.getCategory() + "," + _ex.getDetail() + ")");
                throw _ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Closes the connection with the device.
     */
    public final void disconnect() {

        // A second call, or one made before connect, returns at once because connection is null.
        if (connection == null) {
            return;
        }
        boolean connected = false;
        try {
        	// The port is closed only while its open count is nonzero; failures while checking or
        	// closing are ignored, and connection is cleared either way, so printing needs a new
        	// connect.
        	connected = connection.openCounter.getCount() != 0;
        }
        catch (Exception exception) {}
        if (connected) {
            try {
            	connection.close();
            }
            catch (Exception exception1) {}
        }
        
        connection = null;

    }

    public final int getCharWidthDots(int value){
        if(!supports258Rotation && !supports257Rotation){
            return 0;
        }
        // Float division means a 0 entry yields Infinity, which Math.round turns into
        // Integer.MAX_VALUE.
        return Math.round(maxWidth / Float.valueOf(value));
    }

    public final int getOffsetDots(int printerWidth, int maxStationWidth, int stationPrintableWidth, int characterWidthDots){
        if(!supports258Rotation && !supports257Rotation){
            return 0;
        }
        // Computes floor((printerWidth - (maxStationWidth - stationPrintableWidth)) /
        // characterWidthDots): 576 wide, station widths 24 and 20 and 12-dot characters give
        // floor(572 / 12) = 47.
        return (int) Math.floor((printerWidth - (maxStationWidth - stationPrintableWidth)) / Float.valueOf(characterWidthDots));
    }

    public static int getLineSpacingDots(int value){
        // E.g. 30 dots gives round(3.4) = 3, while a 0 argument yields Integer.MAX_VALUE through
        // Infinity.
        return Math.round(102.0F / Float.valueOf(value).floatValue());
    }

    /**
     * addDelay grows pendingDelay for deferred work and setDelay replaces it for a single
     * immediate send, both taking the cost from printSettings.calculateCost.
     */
    public final void addDelay(int type, int arg){
        pendingDelay += printSettings.calculateCost(type, arg);
    }

    private void setDelay(int type, int arg){
        pendingDelay = printSettings.calculateCost(type, arg);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original exception is
        // thrown unchanged; callers write throw sneakyThrow(t) so the compiler sees that path end.
        throw (T) thrown;
    }
}
