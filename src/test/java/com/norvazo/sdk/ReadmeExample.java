package com.norvazo.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README example: prints a short receipt over Wi-Fi on the printer at -Dprinter.host and
 * -Dprinter.port (127.0.0.1:9100 by default) and prints each result code (0 = CMP_SUCCESS).
 * Its name keeps it out of "mvn test"; run it with
 * mvn -B -q test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /**
     * printNormal reads ESC "|" sequences: "cA" centers, "bC" makes bold, "4C" doubles the size,
     * as TextPrintingTest checks.
     */
    private static final String ESC = "\u001b|";

    @Test
    public void printReceipt() {
        String host = System.getProperty("printer.host", "127.0.0.1");
        // A non-numeric printer.port throws here, before any connect.
        int port = Integer.parseInt(System.getProperty("printer.port", "9100"));
        ESCPOSPrinter printer = new ESCPOSPrinter();

        // Results are printed, not asserted, so the run passes even with no printer listening.
        show("connect", printer.connect(ESCPOSConst.CMP_PORT_WiFi, host, port));
        show("printNormal", printer.printNormal(ESC + "cA" + ESC + "bC" + ESC + "4CSAMPLE CAFE\n"));
        show("printText", printer.printText("Receipt 0042\n", ESCPOSConst.CMP_ALIGNMENT_CENTER,
                ESCPOSConst.CMP_FNT_DEFAULT, ESCPOSConst.CMP_TXT_1WIDTH));
        show("printNormal", printer.printNormal("Coffee            3.50\nCake              4.20\n"));
        show("printText", printer.printText("Total 7.70\n", ESCPOSConst.CMP_ALIGNMENT_RIGHT,
                ESCPOSConst.CMP_FNT_BOLD, ESCPOSConst.CMP_TXT_2WIDTH | ESCPOSConst.CMP_TXT_2HEIGHT));
        show("unitFeed", printer.unitFeed(100));
        show("cutPaper", printer.cutPaper(ESCPOSConst.CMP_CUT_PARTIAL_PREFEED));
        show("printerCheck", printer.printerCheck());
        show("status", printer.status());
        show("disconnect", printer.disconnect());
    }

    private static void show(String call, int result) {
        System.out.println(call + ": " + result);
    }
}
