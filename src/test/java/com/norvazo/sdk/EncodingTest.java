/*
 * Checks setEncoding and setContext on a printer that is never connected, so only their result
 * codes count: charset names and an alias succeed, while an unknown name or a null context gives
 * CMP_E_ILLEGAL.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    private final ESCPOSPrinter printer = new ESCPOSPrinter();

    @Test
    public void setEncodingTakesNamesAndAliasesAndRefusesUnknownOnes() {
        assertEquals(ESCPOSConst.CMP_SUCCESS, printer.setEncoding("Shift_JIS"));
        assertEquals(ESCPOSConst.CMP_SUCCESS, printer.setEncoding("UTF-8"));
        // UTF8 without the hyphen is accepted as well.
        assertEquals(ESCPOSConst.CMP_SUCCESS, printer.setEncoding("UTF8"));
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setEncoding("no-such-charset"));
    }

    @Test
    public void setContextRefusesNull() {
        assertEquals(ESCPOSConst.CMP_E_ILLEGAL, printer.setContext(null));
    }
}
