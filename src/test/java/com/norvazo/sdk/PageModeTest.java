/*
 * Checks page mode: while it is on, text, barcodes and bitmaps are only collected, and nothing
 * reaches the printer until pageModePrint ends or saves the page. The tests trace the order inside
 * the collected block, show that print-save keeps collecting while cancel drops the page, that
 * getters report what was set and rescale under metric map mode, and that bad settings are refused
 * without changing state.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageModeTest extends StandInTestBase {
    /**
     * FF prints the page, and GS a 15 follows, the same bytes a fresh connection sends.
     */
    private static final String FF_END = bytes(0x0C, 0x1D, 0x61, 0x0F);

    @Test
    public void pageWithTextBarcodeAndBitmapGoesOutAsOneBlock() {
        connect();
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_PAGE_MODE));
        assertEquals(0, printer.setPageModePrintArea("0,0,400,300"));
        assertEquals(0, printer.setPageModePrintDirection(ESCPOSConst.CMP_PD_BOTTOM_TO_TOP));
        assertEquals(0, printer.setPageModeHorizontalPosition(16));
        assertEquals(0, printer.setPageModeVerticalPosition(300));
        assertEquals(0, printer.printNormal("Page\n"));
        assertEquals(0, printer.printBarCode("4901234567894", ESCPOSConst.CMP_BCS_EAN13, 60, 2,
                ESCPOSConst.CMP_ALIGNMENT_LEFT, ESCPOSConst.CMP_HRI_TEXT_NONE));
        Bitmap bitmap = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        assertEquals(0, printer.printBitmap(bitmap, ESCPOSConst.CMP_BM_ASIS, ESCPOSConst.CMP_ALIGNMENT_LEFT,
                ESCPOSConst.CMP_BM_MODE_HT_THRESHOLD | ESCPOSConst.CMP_BM_MODE_CMD_RASTER));
        // Nothing has been sent, although every call returned 0.
        assertEquals("", received());
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_NORMAL));
        String r = received();
        // ESC J 0, ESC L (page mode), ESC T 1 (bottom to top); each item repeats ESC T and ESC W (area)
        assertTrue(r.startsWith(bytes(0x1B, 0x4A, 0, 0x1B, 0x4C, 0x1B, 0x54, 1)));
        // ESC W with origin 0,0 and size 0x190 = 400 by 0x12C = 300, low byte first.
        String area = bytes(0x1B, 0x57, 0, 0, 0, 0, 0x90, 1, 0x2C, 1);
        // vertical position 300 = ESC J 255 + ESC J 45, then horizontal position 16
        String position = bytes(0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 45, 0x1B, 0x24, 0, 0, 0x1B, 0x5C, 16, 0);
        int text = r.indexOf(position + "Page");
        int barcode = r.indexOf(bytes(0x1D, 0x6B, 0x43, 13) + "4901234567894");
        // The image starts with GS * with x 4 and y 3: 4 x 8 = 32 dots across and 3 x 8 = 24 dots
        // down.
        int image = r.indexOf(bytes(0x1D, 0x2A, 4, 3));
        int end = r.indexOf(FF_END);
        assertTrue(text > r.indexOf(area) && barcode > text && image > barcode && end > image);
        // The block also feeds 24 dots, moves back to horizontal position 16 and prints the
        // downloaded image with GS / 0.
        assertTrue(r.contains(bytes(0x1B, 0x4A, 24) + bytes(0x1B, 0x24, 0, 0, 0x1B, 0x5C, 16, 0, 0x1D, 0x2F, 0)));
        // ESC L appears once, so the whole page goes out as a single block.
        assertEquals(r.indexOf(bytes(0x1B, 0x4C)), r.lastIndexOf(bytes(0x1B, 0x4C)));
        assertEquals(end, r.lastIndexOf(FF_END));
    }

    @Test
    public void printSaveKeepsCollectingAndCancelDiscards() {
        connect();
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_PAGE_MODE));
        assertEquals(0, printer.setPageModePrintArea("0,0,200,100"));
        assertEquals(0, printer.printNormal("Kept\n"));
        assertEquals(0, printer.clearPrintArea());
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_PRINT_SAVE));
        String r = received();
        int kept = r.indexOf("Kept");
        // clearPrintArea is collected too, as ESC W with the 200 by 100 area followed by CAN
        // (0x18).
        int clear = r.indexOf(bytes(0x1B, 0x57, 0, 0, 0, 0, 200, 0, 100, 0, 0x18));
        assertTrue(r.indexOf(bytes(0x1B, 0x4C)) < kept && kept < clear && clear < r.indexOf(FF_END));
        standIn.clearReceived();
        // Cancel sends nothing and leaves page mode, so a print-save afterwards is refused.
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_CANCEL));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.pageModePrint(ESCPOSConst.CMP_PM_PRINT_SAVE));
        assertEquals("", received());
    }

    @Test
    public void gettersFollowSettersAndMapModeRescales() {
        connect();
        // Defaults before any setter: station 2, descriptor 10 and a page of 576 by 1662 dots.
        assertEquals(2, printer.getPageModeStation());
        assertEquals(10, printer.getPageModeDescriptor());
        assertEquals("576,1662", printer.getPageModeArea());
        assertEquals(0, printer.setPageModePrintArea("10,20,300,400"));
        assertEquals(0, printer.setPageModePrintDirection(ESCPOSConst.CMP_PD_RIGHT_TO_LEFT));
        assertEquals(0, printer.setPageModeHorizontalPosition(8));
        assertEquals(0, printer.setPageModeVerticalPosition(12));
        assertEquals("10,20,300,400", printer.getPageModePrintArea());
        assertEquals(ESCPOSConst.CMP_PD_RIGHT_TO_LEFT, printer.getPageModePrintDirection());
        assertEquals(8, printer.getPageModeHorizontalPosition());
        assertEquals(12, printer.getPageModeVerticalPosition());
        // 0.01 mm: 10 dots at 203.2 dpi = 1.25 mm
        assertEquals(0, printer.setMapMode(ESCPOSConst.CMP_MM_METRIC));
        assertEquals(ESCPOSConst.CMP_MM_METRIC, printer.getMapMode());
        // Each dot is 25.4 / 203.2 = 0.125 mm, or 12.5 units of 0.01 mm: 576 dots give 7200, 1662
        // give 20775, 8 give 100 and 12 give 150.
        assertEquals("125,250,3750,5000", printer.getPageModePrintArea());
        assertEquals("7200,20775", printer.getPageModeArea());
        assertEquals(100, printer.getPageModeHorizontalPosition());
        assertEquals(150, printer.getPageModeVerticalPosition());
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_PAGE_MODE));
        assertEquals(0, printer.clearPrintArea());
        // Leaving page mode sends the block; ESC W carries the stored dots 10, 20, 0x12C = 300 and
        // 0x190 = 400, followed by CAN and FF.
        assertEquals(0, printer.pageModePrint(ESCPOSConst.CMP_PM_NORMAL));
        // the printer still gets dots, and ESC T 2 for right to left
        assertTrue(received().startsWith(bytes(0x1B, 0x4A, 0, 0x1B, 0x4C, 0x1B, 0x54, 2,
                0x1B, 0x57, 10, 0, 20, 0, 0x2C, 1, 0x90, 1, 0x18, 0x0C)));
    }

    @Test
    public void refusesAreaOutsideThePageBadDirectionAndNegativePositions() {
        connect();
        // Origin 500 plus width 100 reaches 600 dots, past the 576-dot page width that
        // getPageModeArea reports.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setPageModePrintArea("500,0,100,100"));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setPageModePrintDirection(5));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setPageModeHorizontalPosition(-1));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setPageModeVerticalPosition(-1));
        // The refused calls keep the defaults: an empty 0,0,0,0 area and left-to-right direction.
        assertEquals("0,0,0,0", printer.getPageModePrintArea());
        assertEquals(ESCPOSConst.CMP_PD_LEFT_TO_RIGHT, printer.getPageModePrintDirection());
        assertEquals("", received());
    }
}
