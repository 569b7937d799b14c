package com.norvazo.sdk;

/**
 * Constants shared by the printer API: result codes, status bits, option values and raw control
 * bytes. Values are grouped by purpose, and the same number often means different things in
 * different groups. For example, 1 is CMP_PORT_Bluetooth, CMP_FNT_FONTB, CMP_PM_PAGE_MODE and
 * CMP_PM_BITMAP. Always pass the constant from the group the method expects.
 */
public interface ESCPOSConst {

    /*************** Common Result code ***************/
    public static final int CMP_SUCCESS                                     = 0;          // Success

    //==Connection fail==========================================================
    public static final int CMP_E_CONNECTED                                 = 1001;       // Already connected
    /**
     * Connection and function failures use 1001 to 1008, printer state failures use 1101 to 1106,
     * and hardware failures use 1201 to 1204. CMP_SUCCESS is 0, so callers can test for a nonzero
     * result.
     */
    public static final int CMP_E_DISCONNECT                                = 1002;       // Already disconnected
    public static final int CMP_E_NOTCONNECT                                = 1003;       // Not connected
    public static final int CMP_E_CONNECT_NOTFOUND                          = 1004;       // Connection object not found
    public static final int CMP_E_CONNECT_OFFLINE                           = 1005;       // Connection port is offline

    //==Function fail===========================================================
    public static final int CMP_E_NOCONTEXT                                 = 1006;       // Context information not found
    public static final int CMP_E_BT_DISABLE                                = 1007;       // BluetoothAdapter is disable
    public static final int CMP_E_BT_NODEVICE                               = 1008;       // Bluetooth device not found

    //==Printer status fail===========================================================
    public static final int CMP_E_ILLEGAL                                   = 1101;       // Printer error. Illegal

    //==Printer status fail===========================================================
    public static final int CMP_E_OFFLINE                                   = 1102;       // Print failed due to printer off-line

    //==Printer support fail===========================================================
    public static final int CMP_E_NOEXIST                                   = 1103;       // File does not exist
    /**
     * New codes should stay inside their group's range so range checks on the result keep working.
     */
    public static final int CMP_E_FAILURE                                   = 1104;       // Print failed
    public static final int CMP_E_TIMEOUT                                   = 1105;       // Print timeout
    public static final int CMP_E_NO_LIST								    = 1106;               // Invalid list

    //==Printer hardware error===========================================================
    public static final int CMP_EPTR_COVER_OPEN                             = 1201;       // Print failure due to cover open error
    public static final int CMP_EPTR_REC_EMPTY                              = 1202;       // Print failure due to paper-end error
    public static final int CMP_EPTR_BADFORMAT                              = 1203;       // Print failure due to print data format error
    public static final int CMP_EPTR_TOOBIG                                 = 1204;       // Print data is too large

    //==Function parameter===========================================================

    /*************** Printer status code ***************/ 
    public static final int CMP_STS_PRINTEROFF                              = 0x80;       // Printer off-line
    /**
     * Status values are single-bit masks, except CMP_STS_NORMAL, which is zero. A status byte can
     * carry several bits at once. For example, 0x30 means the cover is open and paper-end is
     * detected, so test bits with a bitwise AND rather than with equality.
     */
    public static final int CMP_STS_PAPER_EMPTY                             = 0x20;       // Paper-end sensor (no paper) is detected
    public static final int CMP_STS_COVER_OPEN                              = 0x10;       // Cover is open
    public static final int CMP_STS_PAPER_NEAREMPTY                         = 0x04;       // Paper-near-end sensor detects a near end of roll paper
    public static final int CMP_STS_DRAWER_LEVEL_H                          = 0x02;       // Cash drawer open/close signal is on the High level
    /**
     * Zero means no bits are set, so this is the only value that equality can test reliably.
     */
    public static final int CMP_STS_NORMAL                                  = 0x00;       // Printer is online

    /*************** Communication port type ***************/ 
    public static final int CMP_PORT_WiFi                                   = 0;          // WiFi (TCP/IP)
    /**
     * The secure and insecure Bluetooth entries both use RFCOMM and differ only in whether the
     * link is secure.
     */
    public static final int CMP_PORT_Bluetooth                              = 1;          // Bluetooth (RFCOMM) (Secure)
    public static final int CMP_PORT_Bluetooth_Insecure                     = 2;          // Bluetooth (RFCOMM) (Insecure)
    public static final int CMP_PORT_USB                                    = 3;          // USB

    /*************** Printer alignment ***************/ 
    public static final int CMP_ALIGNMENT_LEFT                              = 0;          // Printer alignment. Left
    public static final int CMP_ALIGNMENT_CENTER                            = 1;          // Printer alignment. Center
    public static final int CMP_ALIGNMENT_RIGHT                             = 2;          // Printer alignment. Right

    /*************** Text format ***************/ 
    public static final int CMP_FNT_DEFAULT                                 = 0;          // Default font
    /**
     * Font B and Font C occupy the low bits (1 and 2), while bold, reverse and underline are
     * separate single bits (8, 16 and 128). A style can therefore be OR-ed onto a font: Font B
     * plus bold plus underline is 1 | 8 | 128 = 137.
     */
    public static final int CMP_FNT_FONTB                                   = 1;          // Font B
    public static final int CMP_FNT_FONTC                                   = 2;          // Font C
    /**
     * These three flags do not overlap each other or the font values, so adding a new style flag
     * needs an unused bit.
     */
    public static final int CMP_FNT_BOLD                                    = 8;          // Bold character
    public static final int CMP_FNT_REVERSE                                 = 16;         // Reverse character
    public static final int CMP_FNT_UNDERLINE                               = 128;        // Underlined character

    /*************** Text Width ***************/ 
    public static final int CMP_TXT_1WIDTH                                  = 0;          // Text width is 1 time.
    /**
     * Width is encoded in the high nibble as (times - 1) * 16. For example, 3 times wide is 2 * 16
     * = 32.
     */
    public static final int CMP_TXT_2WIDTH                                  = 16;         // Text width is 2 times.
    public static final int CMP_TXT_3WIDTH                                  = 32;         // Text width is 3 times.
    public static final int CMP_TXT_4WIDTH                                  = 48;         // Text width is 4 times.
    public static final int CMP_TXT_5WIDTH                                  = 64;         // Text width is 5 times.
    public static final int CMP_TXT_6WIDTH                                  = 80;         // Text width is 6 times.
    public static final int CMP_TXT_7WIDTH                                  = 96;         // Text width is 7 times.
    public static final int CMP_TXT_8WIDTH                                  = 112;        // Text width is 8 times.

    /*************** Text Height ***************/ 
    public static final int CMP_TXT_1HEIGHT                                 = 0;          // Text height is 1 time.
    /**
     * Height is encoded in the low nibble as (times - 1), which does not overlap the width nibble.
     * Width and height can be OR-ed into one byte: 2 wide and 3 high gives 16 | 2 = 18 (0x12).
     */
    public static final int CMP_TXT_2HEIGHT                                 = 1;          // Text height is 2 times.
    public static final int CMP_TXT_3HEIGHT                                 = 2;          // Text height is 3 times.
    public static final int CMP_TXT_4HEIGHT                                 = 3;          // Text height is 4 times.
    public static final int CMP_TXT_5HEIGHT                                 = 4;          // Text height is 5 times.
    public static final int CMP_TXT_6HEIGHT                                 = 5;          // Text height is 6 times.
    public static final int CMP_TXT_7HEIGHT                                 = 6;          // Text height is 7 times.
    /**
     * The largest combined size value is 8 wide by 8 high, which is 112 | 7 = 119 (0x77).
     */
    public static final int CMP_TXT_8HEIGHT                                 = 7;          // Text height is 8 times.

    /*************** Barcode type ***************/ 
    public static final int CMP_BCS_UPCA                                    = 101;        // UPC type A
    public static final int CMP_BCS_UPCE                                    = 102;        // UPC type E
    public static final int CMP_BCS_EAN8                                    = 103;        // EAN8
    public static final int CMP_BCS_EAN13                                   = 104;        // EAN13
    /**
     * JAN8 and JAN13 keep their own codes (105 and 106) even though they sit next to EAN8 and
     * EAN13.
     */
    public static final int CMP_BCS_JAN8                                    = 105;        // JAN8
    public static final int CMP_BCS_JAN13                                   = 106;        // JAN13
    public static final int CMP_BCS_ITF                                     = 107;        // ITF
    public static final int CMP_BCS_Codabar                                 = 108;        // Codabar
    public static final int CMP_BCS_Code39                                  = 109;        // Code39
    public static final int CMP_BCS_Code93                                  = 110;        // Code93
    public static final int CMP_BCS_Code128                                 = 111;        // Code128
    /**
     * The one-dimensional symbologies run from 101 to 112. The GS1 DataBar variants start at 131,
     * so the two groups can be told apart by range.
     */
    public static final int CMP_BCS_Code128_Parsed                          = 112;        // Code128 Parsed
    public static final int CMP_BCS_GS1DATABAR                              = 131;        // GS1 DataBar Omni directional
    public static final int CMP_BCS_GS1DATABAR_E                            = 132;        // GS1 DataBar Omni directional Expanded
    public static final int CMP_BCS_GS1DATABAR_S                            = 133;        // GS1 DataBar Stacked
    public static final int CMP_BCS_GS1DATABAR_E_S                          = 134;        // GS1 DataBar Expanded Stacked
    public static final int CMP_BCS_GS1DATABAR_T                            = 135;        // GS1 DataBar Truncated
    public static final int CMP_BCS_GS1DATABAR_L                            = 136;        // GS1 DataBar Limited
    public static final int CMP_BCS_GS1DATABAR_S_O                          = 137;        // GS1 DataBar Stacked Omnidirectional

    /*************** Barcode HRI position ***************/ 
    public static final int CMP_HRI_TEXT_NONE                               = 0;          // HRI Text None.
    /**
     * This value picks where the human-readable text goes. Zero prints no text at all.
     */
    public static final int CMP_HRI_TEXT_ABOVE                              = 1;          // HRI Text Above.
    public static final int CMP_HRI_TEXT_BELOW                              = 2;          // HRI Text Below.

    /*************** Read Status return value ***************/ 
    public static final int CMP_CHECKSUM_ERROR                              = 0x01;       // Checksum Error.
    /**
     * Both values are single-bit flags, so a read status can carry both at once (0x03).
     */
    public static final int CMP_TIMEOUT_ERROR                               = 0x02;       // Timeout Error.

    /*************** Print rotate value ***************/ 
    public static final int CMP_RP_NORMAL                                   = 0x0001;       // Printing is done in the normal direction.
    /**
     * All rotations set 0x0100, with the low byte picking the angle. Normal direction is 0x0001
     * and lacks that bit.
     */
    public static final int CMP_RP_RIGHT90                                  = 0x0101;       // Printing is done turned 90 degrees to the right
    public static final int CMP_RP_LEFT90                                   = 0x0102;       // Printing is done turned 90 degrees to the left
    public static final int CMP_RP_ROTATE180                                = 0x0103;       // Printing is done turned 180 degrees.
    /**
     * The barcode-only and bitmap-only values sit in separate high bits from the rotation values,
     * so they can be OR-ed with one. For example, right 90 with barcode only is 0x0101 | 0x1000 =
     * 0x1101.
     */
    public static final int CMP_RP_BARCODE                                  = 0x1000;       // Print a barcode only
    public static final int CMP_RP_BITMAP                                   = 0x2000;       // Print a bitmap only

    /*************** Cash Drawer value ***************/ 
    public static final int CMP_DRAWER_1                                    = 1;          // Cash Drawer No.1.
    public static final int CMP_DRAWER_2                                    = 2;          // Cash Drawer No.2.

    /*************** Mark Feed type ***************/ 
    public static final int CMP_MF_TO_CUTTER                                = 2;          // Feed the mark to the cutter position.
    public static final int CMP_MF_TO_NEXT_TOF                              = 8;          // Feed to the TOF (top of form) position.

    /*************** Bitmap Mode value ***************/ 
    public static final int CMP_BM_ASIS                                     = -11;        // As-is
    /**
     * Halftone methods use the 0x10 and 0x20 bits, and command modes use 1 and 2. A halftone
     * method and a command mode can be combined: threshold with raster is 0x10 | 1 = 0x11.
     */
    public static final int CMP_BM_MODE_HT_THRESHOLD                        = 0x10;       // Half tone (Threshold)
    public static final int CMP_BM_MODE_HT_DITHER                           = 0x20;       // Half tone (Dither)
    public static final int CMP_BM_MODE_CMD_RASTER                          = 1;          // ESC-POS command (GS v 0)
    public static final int CMP_BM_MODE_CMD_BITIMAGE                        = 2;          // ESC-POS command (ESC *)

    /*************** Page Mode ***************/ 
    public static final int CMP_PM_PAGE_MODE                                = 1;          // Go to Page Mode.
    /**
     * These four values are consecutive, and they are separate from the CMP_PM_ print-method flags
     * below even though the prefix is the same.
     */
    public static final int CMP_PM_PRINT_SAVE                               = 2;          // Temporary save
    public static final int CMP_PM_NORMAL                                   = 3;          // End Page Mode.
    public static final int CMP_PM_CANCEL                                   = 4;          // Cancel

    /*************** PDF417 ***************/
    public static final int CMP_PDF417_EC_LEVEL_0                           = 0x30;       // Level 0
    public static final int CMP_PDF417_EC_LEVEL_1                           = 0x31;       // Level 1
    public static final int CMP_PDF417_EC_LEVEL_2                           = 0x32;       // Level 2
    public static final int CMP_PDF417_EC_LEVEL_3                           = 0x33;       // Level 3
    public static final int CMP_PDF417_EC_LEVEL_4                           = 0x34;       // Level 4
    public static final int CMP_PDF417_EC_LEVEL_5                           = 0x35;       // Level 5
    public static final int CMP_PDF417_EC_LEVEL_6                           = 0x36;       // Level 6
    public static final int CMP_PDF417_EC_LEVEL_7                           = 0x37;       // Level 7
    public static final int CMP_PDF417_EC_LEVEL_8                           = 0x38;       // Level 8

    /*************** QRCODE ***************/
    public static final int CMP_QRCODE_EC_LEVEL_L                           = 0x30;       // Level L (up to approx 7% damage)
    public static final int CMP_QRCODE_EC_LEVEL_M                           = 0x31;       // Level M (up to approx 15% damage)
    public static final int CMP_QRCODE_EC_LEVEL_Q                           = 0x32;       // Level Q (up to approx. 25% damage)
    public static final int CMP_QRCODE_EC_LEVEL_H                           = 0x33;       // Level H (up to approx. 30% damage)

    /*************** Page Mode print method ***************/ 
    public static final int CMP_PM_BITMAP                                   = 1;          // Print bitmap in Page Mode.
    public static final int CMP_PM_BARCODE                                  = 2;          // Print barcode in Page Mode.
    public static final int CMP_PM_BM_ROTATE                                = 4;          // Page Mode bitmap print Rotation 180'
    public static final int CMP_PM_BC_ROTATE                                = 8;          // Page Mode barcode print Rotation 180'
    public static final int CMP_PM_OPAQUE                                   = 16;         // Opaque printing

    /*************** Page Mode print direction ***************/ 
    public static final int CMP_PD_LEFT_TO_RIGHT                            = 1;          // Printing is done from left to right.
    public static final int CMP_PD_BOTTOM_TO_TOP                            = 2;          // Printing is done from bottom to top.
    public static final int CMP_PD_RIGHT_TO_LEFT                            = 3;          // Printing is done from right to left.
    public static final int CMP_PD_TOP_TO_BOTTOM                            = 4;          // Printing is done from top to bottom.

    /*************** Print Format ***************/ 
    public static final int CMP_TP_TRANSACTION                              = 11;         // Transaction print (receipt).
    public static final int CMP_TP_NORMAL                                   = 12;         // Normal print.

    /*************** Cut Mode value ***************/ 
    public static final int CMP_CUT_FULL                                    = -1;         // Full cut.
    public static final int CMP_CUT_PARTIAL                                 = -2;         // Partial (Half) cut.
    public static final int CMP_CUT_FULL_PREFEED                            = -3;         // Full cut after feeding paper.
    public static final int CMP_CUT_PARTIAL_PREFEED                         = -4;         // Partial (Half) cut after feeding paper.

    /*************** Map Mode value ***************/ 
    public static final int CMP_MM_DOTS                                     = 1;          // Printing is performed in page mode using dots as the unit of measure.
    public static final int CMP_MM_TWIPS                                    = 2;          // Printing is performed in page mode using a unit of measure based on 1/1440".
    public static final int CMP_MM_ENGLISH                                  = 3;          // Printing is performed in page mode using a unit of measure based on 0.01"
    public static final int CMP_MM_METRIC                                   = 4;          // Printing is performed in page mode using a unit of measure based on 0.01mm

    /*************** ESCPOS CommandSet ***************/
    public static final byte ESC                                            = 0x1b;       // ESC
    public static final byte FS                                             = 0x1c;       // FS
    public static final byte GS                                             = 0x1d;       // GS
    public static final byte DLE                                            = 0x10;       // DLE
    public static final byte EOT                                            = 0x04;       // EOT
    public static final byte ENQ                                            = 0x05;       // ENQ
    /**
     * SP is the ASCII space, 0x20, which is the same number as CMP_STS_PAPER_EMPTY. The two are
     * unrelated.
     */
    public static final byte SP                                             = 0x20;       // SPACE
    public static final byte HT                                             = 0x09;       // Horizontal Tab
    public static final byte LF                                             = 0x0a;       // Line Feed
    public static final byte CR                                             = 0x0d;       // Carriage Return
    public static final byte FF                                             = 0x0c;       // Page Feed
    public static final byte CAN                                            = 0x18;       // Cancel

}
