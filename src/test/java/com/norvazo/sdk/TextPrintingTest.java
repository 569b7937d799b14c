/*
 * Checks the bytes that text, cut, feed, drawer, encoding, line-spacing and transaction calls send
 * over a connected link. Several sends end in TAIL, so the tests also use it to see whether a
 * checked send took place, as in transaction mode, where one TAIL closes the whole block.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextPrintingTest extends StandInTestBase {
    /**
     * Prefix of the printNormal escape sequences decoded in the first test.
     */
    private static final String ESC = "\u001b|";
    /** GS ( H: the process ID request that ends every checked send. */
    private static final String TAIL = bytes(0x1D, 0x28, 0x48);

    /**
     * Encodes text in the charset and reads each byte back as one char, to compare with
     * received().
     */
    private static String encoded(String text, String charset) throws Exception {
        return new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printNormalRendersTheEscapeSequences() {
        connect();
        assertEquals(0, printer.printNormal("Hi\n"));
        assertSent("Hi\n");
        // Each sequence maps to commands: cA to ESC a '1', bC to ESC G 1, uC to ESC - '1', rvC to
        // GS B 1, 4C to GS ! 0x11; N resets size, alignment and bold; rA gives ESC a '2', 2fT ESC
        // M 1, 2hC GS ! 0x10, and 3vC GS ! 0x12, keeping width 2 and adding height 3; 3lF feeds
        // with ESC d 3.
        assertEquals(0, printer.printNormal(ESC + "cA" + ESC + "bC" + ESC + "uC" + ESC + "rvC" + ESC + "4CTitle\n"
                + ESC + "N" + ESC + "rA" + ESC + "2fT" + ESC + "2hC" + ESC + "3vCRight\n" + ESC + "3lF"));
        assertSent(bytes(0x1B, 0x61, '1'), bytes(0x1B, 0x47, 1), bytes(0x1B, 0x2D, '1'), bytes(0x1D, 0x42, 1),
                bytes(0x1D, 0x21, 0x11), "Title\n", bytes(0x1D, 0x21, 0, 0x1B, 0x61, '0', 0x1B, 0x47, 0),
                bytes(0x1B, 0x61, '2'), bytes(0x1B, 0x4D, 1), bytes(0x1D, 0x21, 0x10), bytes(0x1D, 0x21, 0x12),
                "Right\n", bytes(0x1B, 0x64, 3));
    }

    @Test
    public void printTextSendsAlignmentAttributesAndSize() {
        connect();
        // Font B, bold, reverse and underline come first, then size in two steps: GS ! 0x10 for
        // double width, then GS ! 0x12 with triple height added.
        assertEquals(0, printer.printText("Text\n", ESCPOSConst.CMP_ALIGNMENT_CENTER,
                ESCPOSConst.CMP_FNT_FONTB | ESCPOSConst.CMP_FNT_BOLD | ESCPOSConst.CMP_FNT_REVERSE
                        | ESCPOSConst.CMP_FNT_UNDERLINE, ESCPOSConst.CMP_TXT_2WIDTH | ESCPOSConst.CMP_TXT_3HEIGHT));
        assertSent(bytes(0x1B, 0x61, '1'), bytes(0x1B, 0x4D, 1), bytes(0x1B, 0x47, 1), bytes(0x1D, 0x42, 1),
                bytes(0x1B, 0x2D, '1'), bytes(0x1D, 0x21, 0x10), bytes(0x1D, 0x21, 0x12), "Text\n");
    }

    @Test
    public void cutPaperSendsGsV() {
        connect();
        assertEquals(0, printer.cutPaper(ESCPOSConst.CMP_CUT_FULL));
        assertSent(bytes(0x1D, 0x56, '0'));
        assertEquals(0, printer.cutPaper(ESCPOSConst.CMP_CUT_PARTIAL));
        assertSent(bytes(0x1D, 0x56, '1'));
        // The prefeed cuts send GS V 65 or 66 with a feed of 0.
        assertEquals(0, printer.cutPaper(ESCPOSConst.CMP_CUT_FULL_PREFEED));
        assertSent(bytes(0x1D, 0x56, 65, 0));
        assertEquals(0, printer.cutPaper(ESCPOSConst.CMP_CUT_PARTIAL_PREFEED));
        assertSent(bytes(0x1D, 0x56, 66, 0));
        // Cut value 50 gives the partial cut and 0 the full cut, and neither value is sent as
        // text.
        assertEquals(0, printer.cutPaper(50));
        assertFalse(received().contains("50"));
        assertSent(bytes(0x1D, 0x56, '1'));
        assertEquals(0, printer.cutPaper(0));
        assertSent(bytes(0x1D, 0x56, '0'));
    }

    @Test
    public void unitFeedFeedsInStepsOf255Dots() {
        connect();
        // 300 = 255 + 45, so ESC J is sent twice.
        assertEquals(0, printer.unitFeed(300));
        assertSent(bytes(0x1B, 0x4A, 255, 0x1B, 0x4A, 45));
    }

    @Test
    public void markFeedSendsGsFfOrFf() {
        connect();
        // CMP_MF_TO_CUTTER sends GS FF and CMP_MF_TO_NEXT_TOF a bare FF, each followed by TAIL.
        assertEquals(0, printer.markFeed(ESCPOSConst.CMP_MF_TO_CUTTER));
        assertSent(bytes(0x1D, 0x0C) + TAIL);
        assertEquals(0, printer.markFeed(ESCPOSConst.CMP_MF_TO_NEXT_TOF));
        assertSent(bytes(0x0C) + TAIL);
    }

    @Test
    public void openDrawerSendsDleDc4() {
        connect();
        // DLE DC4 1 takes drawer 1 as 0 and drawer 2 as 1, then the pulse time as given.
        assertEquals(0, printer.openDrawer(ESCPOSConst.CMP_DRAWER_1, 5));
        assertSent(bytes(0x10, 0x14, 1, 0, 5) + TAIL);
        assertEquals(0, printer.openDrawer(ESCPOSConst.CMP_DRAWER_2, 8));
        assertSent(bytes(0x10, 0x14, 1, 1, 8) + TAIL);
    }

    @Test
    public void setEncodingPrintsInThatCharset() throws Exception {
        connect();
        // Shift_JIS switches with FS C 1 before the text; Big5-HKSCS and GB18030 send FS C 0 and
        // FS & instead.
        assertEquals(0, printer.setEncoding("Shift_JIS"));
        assertEquals(0, printer.printNormal("\u65e5\u672c\n"));
        assertSent(bytes(0x1C, 0x43, 1), encoded("\u65e5\u672c\n", "Shift_JIS"));
        assertEquals(0, printer.setEncoding("Big5-HKSCS"));
        assertEquals(0, printer.printNormal("\u4e2d\u6587\n"));
        assertSent(bytes(0x1C, 0x43, 0, 0x1C, 0x26), encoded("\u4e2d\u6587\n", "Big5-HKSCS"));
        assertEquals(0, printer.setEncoding("GB18030"));
        assertEquals(0, printer.printNormal("\u4e2d\u6587\n"));
        assertSent(bytes(0x1C, 0x43, 0, 0x1C, 0x26), encoded("\u4e2d\u6587\n", "GB18030"));
    }

    @Test
    public void recLineSpacingIsKeptAndSentWithTheNextText() {
        connect();
        // The spacing is kept and goes out as ESC 3 40 ahead of the next text.
        assertEquals(0, printer.setRecLineSpacing(40));
        assertEquals(40, printer.getRecLineSpacing());
        assertEquals(0, printer.printNormal("x\n"));
        assertSent(bytes(0x1B, 0x33, 40), "x\n");
    }

    @Test
    public void transactionPrintSendsOneBlockAndClearOutputDropsIt() {
        connect();
        assertEquals(0, printer.transactionPrint(ESCPOSConst.CMP_TP_TRANSACTION));
        assertEquals(0, printer.printNormal("one\n"));
        assertEquals(0, printer.openDrawer(ESCPOSConst.CMP_DRAWER_1, 1));
        assertEquals(0, printer.cutPaper(ESCPOSConst.CMP_CUT_FULL));
        // Nothing carrying TAIL goes out in transaction mode; leaving it sends text, drawer and
        // cut as one block with a single TAIL at the end.
        assertFalse(received().contains(TAIL));
        assertEquals(0, printer.transactionPrint(ESCPOSConst.CMP_TP_NORMAL));
        String block = received();
        assertEquals(block.indexOf(TAIL), block.lastIndexOf(TAIL));
        assertSent("one\n", bytes(0x10, 0x14, 1, 0, 1), bytes(0x1D, 0x56, '0'), TAIL);
        assertEquals(0, printer.transactionPrint(ESCPOSConst.CMP_TP_TRANSACTION));
        assertEquals(0, printer.printNormal("drop\n"));
        // clearOutput drops the collected drop line; the next send after leaving transaction mode
        // starts with GS a 15.
        assertEquals(0, printer.clearOutput());
        assertEquals(0, printer.transactionPrint(ESCPOSConst.CMP_TP_NORMAL));
        assertEquals(0, printer.printNormal("kept\n"));
        assertFalse(received().contains("drop"));
        assertSent(bytes(0x1D, 0x61, 0x0F), "kept\n");
    }

    @Test
    public void badArgumentsAndJobsBeforeConnectAreRefused() {
        // cutPaper(101) is refused even before connect, while valid jobs before connect return
        // CMP_E_DISCONNECT.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.cutPaper(101));
        assertEquals(ESCPOSConst.CMP_E_DISCONNECT, printer.printNormal("x\n"));
        assertEquals(ESCPOSConst.CMP_E_DISCONNECT, printer.printText("x\n", 0, 0, 0));
        assertEquals(ESCPOSConst.CMP_E_DISCONNECT, printer.cutPaper(ESCPOSConst.CMP_CUT_FULL));
        assertEquals(ESCPOSConst.CMP_E_DISCONNECT, printer.transactionPrint(ESCPOSConst.CMP_TP_TRANSACTION));
        connect();
        // Alignment 3, size 0x78, a negative feed and drawer 3 are each refused without a checked
        // send.
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printText("x\n", 3, 0, 0));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.printText("x\n", 0, 0, 0x78));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.unitFeed(-1));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.openDrawer(3, 1));
        assertFalse(received().contains(TAIL));
    }
}
