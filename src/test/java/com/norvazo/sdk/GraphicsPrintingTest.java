/*
 * Drives the bitmap, barcode, two-dimensional code, NV image and rotation calls over a connected
 * link and checks the ESC/POS bytes each one sends. Each job goes through assertSent, which needs
 * result 0 and then finds the expected byte strings in order, allowing other bytes between them,
 * before forgetting what was received. The last test requires rejected arguments to return an
 * error and send nothing.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsPrintingTest extends StandInTestBase {

    /** A 16 x 8 image, left half black: one raster row is FF 00 00 00 (rows padded to 4 bytes). */
    private static Bitmap image() {
        // Pixel i sits in column i % 16, so columns 0 to 7 are opaque black and 8 to 15 opaque
        // white.
        int[] pixels = new int[16 * 8];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 16 < 8 ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 16, 0, 0, 16, 8);
        return bitmap;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Asserts the job succeeded and sent the parts in order, then forgets what was received. */
    private void assertSent(int result, String... parts) {
        assertEquals(0, result);
        assertSent(parts);
    }

    /**
     * Expected bytes for a barcode with height 50, module width 2, no HRI and font A, then GS k
     * with type m, one length byte and the data.
     */
    private static String barcode(int m, String data) {
        return bytes(0x1D, 0x68, 50, 0x1D, 0x77, 2, 0x1D, 0x48, 0, 0x1D, 0x66, 0, 0x1D, 0x6B, m, data.length()) + data;
    }

    @Test
    public void bitmapsFromBitmapPngBytesAndFileInRasterAndBitImageModes() throws Exception {
        connect();
        // GS v 0 with a width of 4 bytes and a height of 8 rows, then the row FF 00 00 00 eight
        // times: 16 dots need 2 bytes, padded to 4.
        String raster = bytes(0x1D, 0x76, 0x30, 0, 4, 0, 8, 0) + repeat(bytes(0xFF, 0, 0, 0), 8);
        int rasterMode = ESCPOSConst.CMP_BM_MODE_HT_THRESHOLD | ESCPOSConst.CMP_BM_MODE_CMD_RASTER;
        // Left alignment comes out as ESC a 0, with a zero feed ESC J 0, ahead of the raster data.
        assertSent(printer.printBitmap(image(), ESCPOSConst.CMP_BM_ASIS, ESCPOSConst.CMP_ALIGNMENT_LEFT, rasterMode),
                bytes(0x1B, 0x61, 0x30, 0x1B, 0x4A, 0) + raster);
        // ESC * 33 with 16 columns sends three bytes per column, top byte first; the 8-row image
        // fills only the top byte, so black columns give FF 00 00 and white ones 00 00 00.
        assertSent(printer.printBitmap(image(), ESCPOSConst.CMP_BM_ASIS, ESCPOSConst.CMP_ALIGNMENT_CENTER,
                ESCPOSConst.CMP_BM_MODE_HT_DITHER | ESCPOSConst.CMP_BM_MODE_CMD_BITIMAGE),
                bytes(0x1B, 0x61, 0x31, 0x1B, 0x4A, 0, 0x1B, 0x2A, 33, 16, 0)
                        + repeat(bytes(0xFF, 0, 0), 8) + repeat(bytes(0, 0, 0), 8));
        // scaled to 32 dots: 4 bytes a row, 16 rows (the edge pixel may come out grey, so only the row start)
        assertSent(printer.printBitmap(image(), 32, ESCPOSConst.CMP_ALIGNMENT_LEFT, rasterMode),
                bytes(0x1D, 0x76, 0x30, 0, 4, 0, 16, 0, 0xFF, 0xFF));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        assertTrue(image().compress(Bitmap.CompressFormat.PNG, 100, png));
        // Width 16 keeps the PNG at its own size, so the raster matches the Bitmap case; the file
        // path below decodes the same PNG.
        assertSent(printer.printBitmap(png.toByteArray(), 16, ESCPOSConst.CMP_ALIGNMENT_LEFT, rasterMode), raster);
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        assertSent(printer.printBitmap(file.getPath(), ESCPOSConst.CMP_BM_ASIS, ESCPOSConst.CMP_ALIGNMENT_LEFT, rasterMode), raster);
    }

    @Test
    public void barcodeOfEachEncoderBranch() {
        connect();
        // EAN-13, right-aligned with HRI below: ESC a 2 comes first, then GS H 2 and GS k type 67
        // with length 13.
        assertSent(printer.printBarCode("4901234567894", ESCPOSConst.CMP_BCS_EAN13, 50, 2,
                ESCPOSConst.CMP_ALIGNMENT_RIGHT, ESCPOSConst.CMP_HRI_TEXT_BELOW),
                bytes(0x1B, 0x61, 0x32), bytes(0x1D, 0x48, 2, 0x1D, 0x66, 0, 0x1D, 0x6B, 67, 13) + "4901234567894");
        int[] symbologies = { ESCPOSConst.CMP_BCS_Code128, ESCPOSConst.CMP_BCS_ITF, ESCPOSConst.CMP_BCS_Codabar,
                ESCPOSConst.CMP_BCS_Code39, ESCPOSConst.CMP_BCS_Code93, ESCPOSConst.CMP_BCS_GS1DATABAR };
        String[] data = { "ABC123", "123456", "A123A", "CODE39", "CODE93", "0123456789012" };
        // Code128 data goes out with {A in front and the length byte counts it, so ABC123 becomes
        // 8 bytes; the other data is sent unchanged.
        String[] sent = { "{AABC123", "123456", "A123A", "CODE39", "CODE93", "0123456789012" };
        int[] types = { 73, 70, 71, 69, 72, 75 };
        for (int i = 0; i < data.length; i++) {
            assertSent(printer.printBarCode(data[i], symbologies[i], 50, 2, ESCPOSConst.CMP_ALIGNMENT_LEFT,
                    ESCPOSConst.CMP_HRI_TEXT_NONE), barcode(types[i], sent[i]));
        }
    }

    @Test
    public void pdf417QrCodeAndGs1DataBarStacked() {
        connect();
        String gsk = bytes(0x1D, 0x28, 0x6B);
        // PDF417 uses GS ( k with cn 48: store the data (pL 6 = 3 + 3 data bytes), module width 3,
        // error level, then print; only these four functions are matched, in this order.
        assertSent(printer.printPDF417("PDF", 0, 0, 3, 3, ESCPOSConst.CMP_PDF417_EC_LEVEL_1, ESCPOSConst.CMP_ALIGNMENT_LEFT),
                gsk + bytes(6, 0, 48, 80, 48) + "PDF", gsk + bytes(3, 0, 48, 67, 3), gsk + bytes(4, 0, 48, 69, 48, 0x31),
                gsk + bytes(3, 0, 48, 81, 48));
        // The QR code uses cn 49 and its four functions are joined into one string, so they must
        // arrive back to back: store (pL 5 for two data bytes), module size 4, error level, print.
        assertSent(printer.printQRCode("QR", 4, ESCPOSConst.CMP_QRCODE_EC_LEVEL_M, ESCPOSConst.CMP_ALIGNMENT_CENTER),
                bytes(0x1B, 0x61, 0x31), gsk + bytes(5, 0, 49, 80, 48) + "QR" + gsk + bytes(3, 0, 49, 67, 4)
                        + gsk + bytes(3, 0, 49, 69, 0x31) + gsk + bytes(3, 0, 49, 81, 48));
        // GS1 DataBar stacked uses cn 51 and sets module width 3 before storing; pL 17 counts cn,
        // fn, 48, 72 and the 13 digits.
        assertSent(printer.printGS1DataBarStacked("0123456789012", ESCPOSConst.CMP_BCS_GS1DATABAR_S, 3, 2,
                ESCPOSConst.CMP_ALIGNMENT_LEFT),
                gsk + bytes(3, 0, 51, 67, 3) + gsk + bytes(17, 0, 51, 80, 48, 72) + "0123456789012"
                        + gsk + bytes(3, 0, 51, 81, 48));
    }

    @Test
    public void nvBitmapAndRotatedPrint() {
        connect();
        // GS ( L with pL 6, fn 69 and key characters '0' and '1' for image 1, then scale 1 by 1.
        assertSent(printer.printNVBitmap(1), bytes(0x1D, 0x28, 0x4C, 6, 0, 48, 69, '0', '1', 1, 1));
        int rotate = ESCPOSConst.CMP_RP_ROTATE180 | ESCPOSConst.CMP_RP_BARCODE | ESCPOSConst.CMP_RP_BITMAP;
        // rotatePrint only has to return 0; its effect shows in the next jobs, as ESC { 1 before
        // text and ESC { '1' before the barcode.
        assertSent(printer.rotatePrint(rotate));
        assertSent(printer.printNormal("Upside down\n"), bytes(0x1B, 0x7B, 1) + bytes(0x1C, 0x43, 0, 0x1C, 0x2E) + "Upside down\n");
        assertSent(printer.printBarCode("4901234567894", ESCPOSConst.CMP_BCS_EAN13, 50, 2, ESCPOSConst.CMP_ALIGNMENT_LEFT,
                ESCPOSConst.CMP_HRI_TEXT_NONE), bytes(0x1B, 0x7B, '1', 0x1B, 0x56, '0') + barcode(67, "4901234567894"));
        // the image is turned in software: right-aligned, rows and bits reversed
        assertSent(printer.printBitmap(image(), ESCPOSConst.CMP_BM_ASIS, ESCPOSConst.CMP_ALIGNMENT_LEFT,
                ESCPOSConst.CMP_BM_MODE_CMD_RASTER), bytes(0x1B, 0x61, 0x32, 0x1B, 0x4A, 0, 0x1D, 0x76, 0x30, 0, 4, 0, 8, 0)
                + repeat(bytes(0, 0xFF, 0, 0), 8));
        assertSent(printer.rotatePrint(ESCPOSConst.CMP_RP_NORMAL));
        assertSent(printer.printNormal("Normal\n"), bytes(0x1B, 0x7B, 0) + bytes(0x1C, 0x43, 0, 0x1C, 0x2E) + "Normal\n");
    }

    @Test
    public void refusedJobsSendNothing() {
        connect();
        // An unknown symbology number, Code128_Parsed with data 12 and an EAN-13 code containing
        // letters are each refused before any byte is written.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printBarCode("1", 999, 50, 2, 0, 0));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printBarCode("12", ESCPOSConst.CMP_BCS_Code128_Parsed, 50, 2, 0, 0));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printBarCode("49012345678AB", ESCPOSConst.CMP_BCS_EAN13, 50, 2, 0, 0));
        // NV image keys 0 and 21 are refused, while key 1 printed above.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printNVBitmap(0));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printNVBitmap(21));
        // A width of -2 is refused, and a path to no file gives CMP_E_NOEXIST instead.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printBitmap(image(), -2, 0, ESCPOSConst.CMP_BM_MODE_CMD_RASTER));
        assertEquals(ESCPOSConst.CMP_E_NOEXIST, printer.printBitmap(new File("missing.png").getAbsolutePath(),
                ESCPOSConst.CMP_BM_ASIS, 0, ESCPOSConst.CMP_BM_MODE_CMD_RASTER));
        assertEquals("", received());
    }
}
