/*
 * Subclasses PrinterApi and sends each public call straight to the superclass method with the same
 * arguments, returning its result unchanged. The methods fall into connection and setup,
 * normal-mode printing of text, bitmaps and barcodes, and page-mode getters and setters. Apart
 * from the alias getMapmode, each member overrides a PrinterApi method with the same signature, so
 * this type adds no behaviour of its own.
 */
package com.norvazo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.norvazo.printer.PrinterApi;

/**
 * Declares no fields, so connection, encoding and page-mode settings live only in PrinterApi.
 * Adding logic to any override here changes behaviour for callers that use this type.
 */
public class ESCPOSPrinter extends PrinterApi{
    /*************** Common function ***************/

    @Override public int getVersionCode() {
        return super.getVersionCode();
    }

    @Override public String getVersionName() {
        return super.getVersionName();
    }

    /**
     * The string-target overloads add first a number and then a timeout. Each one forwards only
     * what it receives, so PrinterApi decides the values for any argument left out.
     */
    @Override public int connect(int type, String target) {
        return super.connect(type, target);
    }

    @Override public int connect(int type, String target, int number) {
        return super.connect(type, target, number);
    }

    @Override public int connect(int type, String target, int number, int timeout) {
        return super.connect(type, target, number, timeout);
    }

    /**
     * USB is the only connection that takes a UsbDevice object instead of a target string.
     */
    @Override public int connect(int type, UsbDevice device) {
        return super.connect(type, device);
    }

    @Override public int disconnect() {
        return super.disconnect();
    }

    @Override public int printNormal(String text) {
        return super.printNormal(text);
    }

    /**
     * alignment takes a CMP_ALIGNMENT_ value, attribute CMP_FNT_ values, and textSize a CMP_TXT_
     * width OR-ed with a CMP_TXT_ height.
     */
    @Override public int printText(String text, int alignment, int attribute, int textSize) {
        return super.printText(text, alignment, attribute, textSize);
    }

    /**
     * The nine printBitmap overloads take a file name, an Android Bitmap or raw bytes. For each
     * source they take alignment alone, a width plus alignment, or a print width, alignment and
     * option. None of them checks or converts the image here.
     */
    @Override public int printBitmap(String fileName, int alignment) {
        return super.printBitmap(fileName, alignment);
    }

    @Override public int printBitmap(String fileName, int width, int alignment) {
        return super.printBitmap(fileName, width, alignment);
    }

    @Override public int printBitmap(String fileName, int printWidth, int alignment, int option) {
        return super.printBitmap(fileName, printWidth, alignment, option);
    }

    @Override public int printBitmap(Bitmap bitmap, int alignment) {
        return super.printBitmap(bitmap, alignment);
    }

    @Override public int printBitmap(Bitmap bitmap, int width, int alignment) {
        return super.printBitmap(bitmap, width, alignment);
    }

    @Override public int printBitmap(Bitmap bitmap, int printWidth, int alignment, int option) {
        return super.printBitmap(bitmap, printWidth, alignment, option);
    }

    @Override public int printBitmap(byte[] bitmap, int alignment) {
        return super.printBitmap(bitmap, alignment);
    }

    @Override public int printBitmap(byte[] bitmap, int width, int alignment) {
        return super.printBitmap(bitmap, width, alignment);
    }

    @Override public int printBitmap(byte[] bitmap, int printWidth, int alignment, int option) {
        return super.printBitmap(bitmap, printWidth, alignment, option);
    }

    /**
     * Height comes before width in this argument list, the same order printGS1DataBarStacked and
     * printPDF417 use. Swapping the two at a call site still compiles.
     */
    @Override public int printBarCode(String data, int symbology, int height, int width, int alignment, int textposition) {
        return super.printBarCode(data, symbology, height, width, alignment, textposition);
    }

    @Override
    public int unitFeed (int unit) { return super.unitFeed(unit); }

    @Override
    public int printNVBitmap (int imageNumber) { return super.printNVBitmap(imageNumber); }

    @Override
    public int rotatePrint (int side) { return super.rotatePrint(side); }

    @Override
    public int cutPaper (int mode) { return super.cutPaper(mode); }

    @Override
    public int markFeed (int unit) { return super.markFeed(unit); }

    @Override
    public int openDrawer (int pin, int time) { return super.openDrawer(pin, time); }

    @Override
    public int printerCheck () { return super.printerCheck(); }

    @Override
    public int status () { return super.status(); }

    /**
     * The overload with an int argument forwards that value untouched. Its meaning, next to the
     * argument-free status(), is set by PrinterApi.
     */
    @Override
    public int status (int status) { return super.status(status); }

    @Override
    public int pageModePrint (int mode) { return super.pageModePrint(mode); }

    @Override
    public int printPDF417 (String data, int columns, int rows, int width, int height, int ec_level, int alignment) {
        return super.printPDF417(data, columns, rows, width, height, ec_level, alignment); }

    /**
     * ec_level takes a CMP_QRCODE_EC_LEVEL_ value, and alignment a CMP_ALIGNMENT_ value. The level
     * values share bytes with the PDF417 levels.
     */
    @Override
    public int printQRCode (String data, int module_size, int ec_level, int alignment) {
        return super.printQRCode(data, module_size, ec_level, alignment); }

    @Override public int printGS1DataBarStacked(String data, int symbology, int height, int width, int alignment) {
        return super.printGS1DataBarStacked(data, symbology, height, width, alignment);
    }

    /**
     * The encoding name is forwarded as given. It is not checked against the platform's charsets
     * at this point.
     */
    @Override
    public int setEncoding (String encoding) { return super.setEncoding(encoding); }

    @Override public int setContext (Context context) { return super.setContext(context); }

    /**
     * Sends the caller's bytes on without adding any command prefix or suffix. The caller must
     * build complete ESC/POS sequences, for example using the command bytes in ESCPOSConst.
     */
    @Override public int printData (byte[] printData) { return super.printData(printData); }

    /*************** Page Mode function ***************/

    @Override
    public int clearPrintArea () { return super.clearPrintArea(); }

    /**
     * getMapmode below returns the same value only because this override just forwards.
     */
    @Override
    public int getMapMode() {
        return super.getMapMode();
    }

    /**
     * Differs from getMapMode only in letter case and overrides nothing. It calls
     * super.getMapMode() directly, so if getMapMode here is given its own logic, this alias will
     * bypass it.
     */
    public int getMapmode() {
        return super.getMapMode();
    }
    
    @Override
    public int setMapMode(int unit) {
        return super.setMapMode(unit);
    }

    @Override
    public String getPageModeArea() {
        return super.getPageModeArea();
    }

    @Override
    public int getPageModeDescriptor() {
        return super.getPageModeDescriptor();
    }
    
    @Override
    public int getPageModeHorizontalPosition() {
        return super.getPageModeHorizontalPosition();
    }

    @Override
    public int setPageModeHorizontalPosition(int para1) {
        return super.setPageModeHorizontalPosition(para1);
    }
    
    @Override
    public String getPageModePrintArea() {
        return super.getPageModePrintArea();
    }
    
    /**
     * The print area arrives as a String and is handed over unparsed. Its format is whatever
     * PrinterApi accepts.
     */
    @Override
    public int setPageModePrintArea(String para1) {
        return super.setPageModePrintArea(para1);
    }
    
    @Override
    public int getPageModePrintDirection() {
        return super.getPageModePrintDirection();
    }
    
    @Override
    public int setPageModePrintDirection(int para1) {
        return super.setPageModePrintDirection(para1);
    }

    @Override
    public int getPageModeStation() {return super.getPageModeStation(); }

    @Override
    public int getPageModeVerticalPosition() {
        return super.getPageModeVerticalPosition();
    }

    @Override
    public int setPageModeVerticalPosition(int para1) {
        return super.setPageModeVerticalPosition(para1);
    }

    @Override
    public int getRecLineSpacing() {
        return super.getRecLineSpacing();
    }

    @Override
    public int setRecLineSpacing(int para1) {
        return super.setRecLineSpacing(para1);
    }

    /**
     * para1 is forwarded as is, including any value outside the CMP_TP_ constants.
     */
    @Override
    public int transactionPrint(int para1) {
        return super.transactionPrint(para1);
    }

    @Override
    public int clearOutput() {return super.clearOutput(); }

    /**
     * num is an int array, so any values PrinterApi stores in it reach the caller's array. This
     * wrapper neither creates nor reads it.
     */
    @Override
    public String[] searchESCPOSPrinter(int type, int timeout, int[] num) { return super.searchESCPOSPrinter(type, timeout, num); }

}
