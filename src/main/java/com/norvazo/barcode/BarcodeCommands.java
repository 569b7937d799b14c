/*
 * Builds printer command byte sequences for one-dimensional barcodes, PDF417, QR and composite
 * symbols, and can ask the printer for a symbol's printed size over a DeviceConnection.
 * encodeBarcode checks the layout arguments, hands the data to a per-symbology validator, and then
 * appends the height, width, label position, label font and GS k header commands ahead of the
 * validated bytes. The validators for Codabar, Code93 and GS1 DataBar Expanded add to the shared
 * wideCharCount, and the Code128 validator sets symbolCount. computeWidth reads both counters, so
 * encodeBarcode clears wideCharCount before any validator runs. The width and height fields are
 * written either by computeWidth or by queryDimensions, and the getters return whichever wrote
 * last.
 */
package com.norvazo.barcode;

import com.norvazo.error.PrinterException;
import com.norvazo.connection.DeviceConnection;
import com.norvazo.connection.DeviceException;

/**
 * Generic helper that builds barcode commands for the printer.
 */
public final class BarcodeCommands {
    /**
     * Only queryDimensions uses this connection, to send bytes and read the reply; the encode
     * methods just return arrays.
     */
    private DeviceConnection port = null;
    // [GS] k, followed by the barcode type and the data length
    private byte[] header;
    /**
     * States of the Code128 validator's code set tracker; currentMode starts at 0, meaning no code
     * set has been selected yet.
     */
    private static final int UPPERA = 1;
    private static final int UPPERB = 2;
    private static final int LOWER = 3;
    private static final int SHIFTA = 4;
    private static final int SHIFTB = 5;
    private static final int[] codeOffsetA = {};
    private static final int[] codeSlopeA = {};
    private static final int[] codeOffsetB = {};
    private static final int[] codeSlopeB = {};
    private static final int[] codeWidths = {};
    // calculated barcode width
    private int width = 0;
    // calculated barcode height
    private int height = 0;
    /**
     * Set once by the constructor and checked by the 131, 132, 135 and 136 cases of encodeBarcode
     * and by encodeComposite, which reject the call with code 106 when it is false.
     */
    private boolean supportsExtended = false;

    /**
     * Creates a {@link BarcodeCommands} using the specified port.
     */
    public BarcodeCommands(final DeviceConnection port,
            final boolean supportsExtended) {
        // The header is 29 (GS) and 107 ('k'), followed by a type byte and a length byte that each
        // encodeBarcode call overwrites.
        header = new byte[] { 29, 107, 0, 0 };
        this.port = port;
        this.supportsExtended = supportsExtended;
    }

    /**
     * Each failed check throws PrinterException with code 106. Checks run in a fixed order
     * (height, width, label placement, font, then the data), so the first bad argument decides the
     * message.
     */
    public final byte[] encodeBarcode(String data, int symbology, int height,
            int width, int labelplacement, int labelfont)
            throws PrinterException {
        ByteStream bs = new ByteStream();
        byte[] ba_barheight;
        byte[] ba_barwidth;
        byte[] ba_textposition;
        byte[] ba_textfont;
        byte[] buffer;
        // Every supported case overwrites this value; the default case throws before the value
        // could be written.
        int type = 0xFF;
        // Set only by case 106. It feeds the loop there and nothing else.
        int dataLength = 0;

        // Make sure height is in a valid range
        if (height > 0 && height <= 255) {
            // Height must be 1 to 255 dots; for example, 80 gives the three bytes 29, 'h', 80.
            ba_barheight = new byte[] { 29, 'h',
                    new Integer(height).byteValue() };
        } else {
            throw new PrinterException(106,
                    "Invalid Barcode Height specified");
        }

        // Make sure width multiplier is valid
        if (width >= 2 && width <= 6) {
            // The multiplier 2 to 6 is also passed to computeWidth, which scales each symbology's
            // module count by it.
            ba_barwidth = new byte[] { 29, 'w', new Integer(width).byteValue() };
        } else {
            throw new PrinterException(106,
                    "Invalid Barcode Width specified");
        }

        // Make sure labelplacement is valid
        if ((labelplacement % 48) >= 0 && (labelplacement % 48) <= 3) {
            // The remainder test accepts both raw 0 to 3 and ASCII '0' to '3'. For example, 50
            // gives 50 % 48 = 2 and passes, and the byte sent is 50 unchanged.
            ba_textposition = new byte[] { 29, 'H',
                    new Integer(labelplacement).byteValue() };
        } else {
            throw new PrinterException(106,
                    "Invalid Barcode text position specified");
        }

        // Make sure labelfont is valid
        if ((labelfont % 48) >= 0 && (labelfont % 48) <= 3) {
            // The same remainder rule as the label placement applies here, so 1 and 49 both pass.
            ba_textfont = new byte[] { 29, 'f',
                    new Integer(labelfont).byteValue() };
        } else {
            throw new PrinterException(106,
                    "Invalid Font type specified");
        }

        // the count belongs to the current data only
        wideCharCount = 0;

        // Setup symbology
        switch (symbology) {
            // Needs 11 or 12 digits; encodeNumeric has already rejected any non-digit.
            case 101:
                int count = 11; // could be 11-12
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length >= count && buffer.length <= count + 1)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                // Type 65 goes into header[2] after the switch; each case supplies its own type
                // code.
                type = 65;
                break;

            // The leading '0' is checked before encodeNumeric runs. An empty string makes charAt
            // throw StringIndexOutOfBoundsException rather than PrinterException.
            case 102:
                // char 0 is always "0"
                if (!(data.charAt(0) == '0')) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                count = 11; // could be 11-12
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length >= count && buffer.length <= count + 1)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 66;
                break;

            // Needs 7 or 8 digits, sent with type 68.
            case 103:
                count = 7; // could be 7-8
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length >= count && buffer.length <= count + 1)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 68;
                break;

            // Needs 12 or 13 digits, sent with type 67.
            case 104:
                count = 12; // could be 12-13
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length >= count && buffer.length <= count + 1)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 67;
                break;

            // The test needs a digit count that is positive, at most 255 and even, so the accepted
            // lengths run from 2 to 254.
            case 106:
                buffer = encodeNumeric(data);
                // length must be even and at most 255
                if (buffer.length > 0 && buffer.length <= 0xFF
                        && buffer.length % 2 != 1) {
                    // dataLength is kept only on the accepted path; on any other path the method
                    // has already thrown.
                    dataLength = buffer.length;
                    type = 70;
                } else {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                for (int i = 1; i < 9 && i < codeOffsetA.length
                        && codeOffsetA[i] + (codeSlopeA[i] * dataLength) <= width; i++) {
                }
                break;

            // encodeCodabar enforces its own character set and the 255-byte cap, and it adds to
            // wideCharCount for computeWidth.
            case 107:
                buffer = encodeCodabar(data);
                type = 71;
                break;

            // encodeCode39 enforces the character set and the 255-byte cap.
            case 108:
                buffer = encodeCode39(data);
                type = 69;
                for (int i = 1; i < 9 && i < codeWidths.length
                        && codeWidths[i] * (buffer.length + 2) <= width; i++) {
                }
                break;

            // encodeCode93 accepts any 7-bit byte and counts the wide characters that computeWidth
            // needs for case 109.
            case 109:
                buffer = encodeCode93(data);
                type = 72;
                break;

            // encodeCode128 parses the '{' control sequences and sets symbolCount, which
            // computeWidth uses for case 110.
            case 110:
                buffer = encodeCode128(data);
                type = 73;
                break;

            // Code 106 is thrown with no message when extended symbologies are off.
            case 131:
                if (!supportsExtended) {
                    throw new PrinterException(106);
                }
                // Exactly 13 digits; the same rule applies to cases 135 and 136, which differ only
                // in type code.
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length == 13)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 75;
                break;

            case 132:
                if (!supportsExtended) {
                    throw new PrinterException(106);
                }
                buffer = encodeGs1DataBarExpanded(data);
                type = 78;
                break;

            case 135:
                if (!supportsExtended) {
                    throw new PrinterException(106);
                }
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length == 13)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 76;
                break;

            case 136:
                if (!supportsExtended) {
                    throw new PrinterException(106);
                }
                buffer = encodeNumeric(data);
                // validate the length
                if (!(buffer.length == 13)) {
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                }
                type = 77;
                break;

            default:
                throw new PrinterException(106,
                        "Symbology not supported");
        }

        // The width argument shadows the field, so computeWidth gets the multiplier and writes the
        // field itself. For symbologies 131 to 136 it has no branch, and the field keeps its
        // previous value.
        computeWidth(symbology, width, buffer.length);
        // header is an instance field, so these two bytes are rewritten on every call before it is
        // appended.
        header[2] = (byte) type;
        // No accepted path produces more than 255 bytes, so the length fits one byte; a length of
        // 255 becomes the byte -1, which has the bit pattern 0xFF.
        header[3] = (byte) buffer.length;
        // Print Barcode
        bs.addByteArray(ba_barheight);
        bs.addByteArray(ba_barwidth);
        bs.addByteArray(ba_textposition);
        bs.addByteArray(ba_textfont);
        bs.addByteArray(header);
        bs.addByteArray(buffer);
        // For example, 11 UPC digits give 4 × 3 setting bytes, then 4 header bytes, then 11 data
        // bytes, 27 in all.
        return bs.toByteArray();
    }

    /**
     * Builds the [GS] ( k commands (cn = 48) that store the data, set the
     * symbol parameters and print the symbol.
     */
    public static byte[] encodePdf417(byte[] data, int dataLength,
            int barcodeDigits, int numSteps, int moduleWidth, int stepHeight,
            int errorLevel) throws PrinterException {
        ByteStream bs = new ByteStream();

        // All six checks throw code 106. barcodeDigits may be 0 to 30, moduleWidth and stepHeight
        // 2 to 8, and errorLevel 48 to 56, which is ASCII '0' to '8'.
        if (barcodeDigits < 0 || barcodeDigits > 30) {
            throw new PrinterException(106,
                    "Invalid Barcode Digits specified");
        }
        // 0 passes as a special value; any other step count must lie between 3 and 90.
        if (numSteps != 0 && (numSteps < 3 || numSteps > 90)) {
            throw new PrinterException(106,
                    "Invalid Barcode Steps specified");
        }
        if (moduleWidth < 2 || moduleWidth > 8) {
            throw new PrinterException(106,
                    "Invalid Barcode ImoduleWidth specified");
        }
        if (stepHeight < 2 || stepHeight > 8) {
            throw new PrinterException(106,
                    "Invalid Barcode StepHeight specified");
        }
        if (errorLevel < 48 || errorLevel > 56) {
            throw new PrinterException(106,
                    "Invalid Barcode ECLevel specified");
        }

        // 1) Store the data
        byte[] ba_cmd1 = { 29, 40, 107, (byte) ((dataLength + 3) % 256),
                (byte) ((dataLength + 3) / 256), 48, 80, (byte) '0' };
        // The length field counts the data plus the three bytes cn, fn and m, split low byte
        // first. For example, dataLength 300 gives 303, sent as 47 and 1. The caller must pass a
        // dataLength that matches data.
        bs.addByteArray(ba_cmd1);
        bs.addByteArray(data);

        // 2) Digits
        byte[] ba_cmd2 = { 29, 40, 107, 3, 0, 48, (byte) 65, (byte) barcodeDigits };
        // The remaining commands each carry one parameter byte, so their length field is always 3,
        // 0.
        bs.addByteArray(ba_cmd2);

        // 3) Steps
        byte[] ba_cmd3 = { 29, 40, 107, 3, 0, 48, (byte) 66, (byte) numSteps };
        bs.addByteArray(ba_cmd3);

        // 4) Module width
        byte[] ba_cmd4 = { 29, 40, 107, 3, 0, 48, (byte) 67, (byte) moduleWidth };
        bs.addByteArray(ba_cmd4);

        // 5) Step height
        byte[] ba_cmd5 = { 29, 40, 107, 3, 0, 48, (byte) 68, (byte) stepHeight };
        bs.addByteArray(ba_cmd5);

        // 6) Error correction level
        byte[] ba_cmd6 = { 29, 40, 107, 4, 0, 48, (byte) 69, (byte) '0',
                (byte) errorLevel };
        // This command has a length of 4 because it carries two parameter bytes, '0' and the
        // level.
        bs.addByteArray(ba_cmd6);

        // Its parameter byte is fixed at 0 and is not taken from any argument.
        byte[] ba_cmd7 = { 29, 40, 107, 3, 0, 48, (byte) 70, 0 };
        bs.addByteArray(ba_cmd7);

        // 7) Print the stored symbol
        byte[] ba_cmd8 = { 29, 40, 107, 3, 0, 48, (byte) 81, (byte) '0' };
        // Printing comes last, so the symbol uses the data and every setting sent before it.
        bs.addByteArray(ba_cmd8);

        return bs.toByteArray();
    }

    /**
     * Builds the [GS] ( k commands (cn = 49) that store the data, set the
     * symbol parameters and print the symbol.
     */
    public static byte[] encodeQrCode(byte[] data, int dataLength,
            int moduleSize, int errorLevel) throws PrinterException {
        ByteStream bs = new ByteStream();
        // moduleSize - module size in dots - 0x01 - 0x10 (max)
        if (moduleSize <= 0 || moduleSize > 16) {
            // Module size must be 1 to 16 dots; 0 and negative values are rejected.
            throw new PrinterException(106,
                    "Invalid Barcode Width specified");
        }

        // Accepts only 0x30 to 0x33, ASCII '0' to '3'.
        if (!(errorLevel >= 0x30 && errorLevel <= 0x33)) {
            throw new PrinterException(106,
                    "Invalid Barcode ECLevel specified");
        }

        // 1) Transfer the data.
        byte[] ba_cmd1 = { 29, 40, 107, (byte) ((3 + dataLength) % 256),
                (byte) ((3 + dataLength) / 256), 49, 80, 48 };
        // The length field holds dataLength + 3, low byte first; for example, 10 data bytes give
        // 13 and 0.
        bs.addByteArray(ba_cmd1);
        bs.addByteArray(data);

        // 2) Specify the module size.
        byte[] ba_cmd2 = { 29, 40, 107, 3, 0, 49, (byte) 67, (byte) moduleSize };
        bs.addByteArray(ba_cmd2);

        // 3) Specify the error correction level
        byte[] ba_cmd3 = { 29, 40, 107, 3, 0, 49, (byte) 69, (byte) errorLevel };
        bs.addByteArray(ba_cmd3);

        // 4) Print data in symbol storage area
        byte[] ba_cmd5 = { 29, 40, 107, 3, 0, 49, (byte) 81, (byte) '0' };
        // The size and level commands come before print so that they apply to this symbol.
        bs.addByteArray(ba_cmd5);

        return bs.toByteArray();
    }

    /**
     * Sends the symbol data to the printer, reads back its reply and stores
     * the reported width and height.
     */
    public final void queryDimensions(byte[] data, int dataLength, int moduleSize)
            throws PrinterException {
        // The connection is used synchronously. The method sends one buffer, then polls reads
        // until a complete reply shows up or about 5 seconds have passed.
        ByteStream bs = new ByteStream();
        int offset = 0;
        // Holds two 8-byte commands: the module size command (fn 67) followed by a command with fn
        // 82 and '0'.
        byte[] ba_buffer = new byte[16];
        // One slot is always kept free so that the 127 end marker can be written just after the
        // received bytes.
        byte[] r_buffer = new byte[64];

        byte[] ba_cmd1 = { 29, 40, 107, (byte) ((dataLength + 3) % 256),
                (byte) ((dataLength + 3) / 256), 49, 80, 48 };
        bs.addByteArray(ba_cmd1);
        bs.addByteArray(data);

        // The first four bytes of each command are GS ( k 3; the rest of each command goes in
        // through the arrays below.
        System.arraycopy(new byte[] { 29, 40, 107, 3 }, 0, ba_buffer, 0, 4);
        byte[] ba_barwidth = { 0, 49, (byte) 67, (byte) moduleSize };
        System.arraycopy(ba_barwidth, 0, ba_buffer, 4, 4);
        System.arraycopy(new byte[] { 29, 40, 107, 3 }, 0, ba_buffer, 8, 4);
        byte[] ba_baraheight = { 0, 49, (byte) 82, (byte) '0' };
        System.arraycopy(ba_baraheight, 0, ba_buffer, 12, 4);
        bs.addByteArray(ba_buffer);

        byte[] buffer = bs.toByteArray();
        // When data holds exactly dataLength bytes, this index lands on the module size byte of
        // the size command: 8 header bytes, then the data, then offset 7 in ba_buffer.
        buffer[dataLength + 8 + 7] = (byte) moduleSize;

        try {
            // A send failure becomes code 111, and nothing is read back.
            port.sendBytes(buffer);
        } catch (final DeviceException e) {
            throw new PrinterException(111, "");
        }

        // Read until the reply is complete or the timeout expires
        final long milliseconds = System.currentTimeMillis() + 5000L;
        // Counts bytes across reads, so a reply that comes in several pieces is put together in
        // r_buffer.
        int totalBytesRead = 0;
        while (totalBytesRead < r_buffer.length - 1) {
            final byte[] rb = new byte[64];
            try {
                // Asks for no more than the room left before the marker slot, so 63 bytes can be
                // held in all.
                final int readBytes = this.port.read(rb, r_buffer.length - 1 - totalBytesRead);
                System.arraycopy(rb, 0, r_buffer, totalBytesRead, readBytes);
                totalBytesRead += readBytes;
            } catch (final DeviceException e) {
                throw new PrinterException(111, "");
            }

            // mark the end of the received data
            r_buffer[totalBytesRead] = 127;
            // The 127 written at totalBytesRead stops the scan from treating the zero-filled,
            // unused part of r_buffer as a terminator. The reply starts at the first '7' followed
            // by '6' or '/'.
            int start = -1;
            int i;
            for (i = 0; i < totalBytesRead - 1; i++) {
                if ((r_buffer[i] == 55 && r_buffer[i + 1] == 54)
                        || (r_buffer[i] == 55 && r_buffer[i + 1] == 47)) {
                    start = i; // 7/6 or 7/
                    break;
                }
            }

            int result;
            if (start != -1) {
                // Moves i from the prefix to the first zero byte among the bytes received; if none
                // is found, i stops on the 127 marker.
                for (; i < totalBytesRead && r_buffer[i] != 0; i++) {
                }
                // A nonzero byte here means the terminator has not arrived yet, so the loop reads
                // again.
                if (r_buffer[i] != 0) {
                    result = -1;
                } else {
                    // the reply must end with '0' before the terminator
                    if (r_buffer[i - 1] != '0') {
                        // A reply whose last byte before the zero is not '0' counts as not found.
                        // The loop keeps reading until the buffer fills or the timeout fires.
                        start = -1;
                    }
                    result = start;
                }
            } else {
                result = -1;
            }
            offset = result;

            // Only a complete and accepted reply ends the loop early. Otherwise it ends when 63
            // bytes have been read, leaving offset at -1.
            if (result != -1) {
                break;
            }
            // Detect timeout
            if (milliseconds - System.currentTimeMillis() < 0L) {
                // The deadline is checked only after a read returns; once it has passed, the
                // method throws code 112.
                throw new PrinterException(112, "");
            }
        }
        // Parsing example: the reply "7/120;80" followed by a zero byte gives w = 120, then the
        // ';' is skipped, then h = 80.
        if (offset != -1) {
            int w = 0; // width
            int h = 0; // height
            // Skips the two prefix bytes, then reads decimal digits until the first non-digit.
            int cnt = offset + 2; // skip the 7/ prefix
            while (cnt < totalBytesRead
                    && (r_buffer[cnt] >= 48 && 57 >= r_buffer[cnt])) {
                w *= 10;
                w += (r_buffer[cnt] - 48);
                cnt++;
            }
            // skip the separator
            cnt++;
            // The single byte skipped before this loop is taken as the separator, whatever its
            // value.
            while (cnt < totalBytesRead
                    && (r_buffer[cnt] >= 48 && 57 >= r_buffer[cnt])) {
                h *= 10;
                h += (r_buffer[cnt] - 48);
                cnt++;
            }

            // These values replace anything computeWidth stored earlier, so getWidth and getHeight
            // report the printer's own figures.
            this.width = w;
            this.height = h;
        } else {
            throw new PrinterException(111, "");
        }
    }

    /**
     * Builds the commands for a composite symbol.
     */
    public final byte[] encodeComposite(String data, int symb,
            int columnLimit, int codewordsize) throws PrinterException {
        ByteStream bs = new ByteStream();
        // Extended support is checked before the data is looked at; failures here throw code 106
        // with no message.
        if (!supportsExtended) {
            throw new PrinterException(106);
        }
        final byte[] ba_query;
        // The symbology argument is replaced by the code sent to the printer: 133 becomes 72, 134
        // becomes 76 and 137 becomes 73.
        switch (symb) {

            // 133 and 137 need exactly 13 digits.
            case 133:
                symb = 72;
                ba_query = encodeNumeric(data);
                if (!(ba_query.length == 13)) {
                    throw new PrinterException(106);
                }
                break;

            case 134:
                symb = 76;
                ba_query = encodeGs1DataBarExpanded(data);
                break;

            case 137:
                symb = 73;
                ba_query = encodeNumeric(data);
                if (!(ba_query.length == 13)) {
                    throw new PrinterException(106);
                }
                break;

            default:
                throw new PrinterException(106);
        }

        // The column limit is checked only after the data has passed, so a data error is reported
        // first.
        if (columnLimit < 2 || columnLimit > 8) {
            throw new PrinterException(106);
        }

        // Sets the column limit (fn 67) before any data is stored.
        final byte[] ba_cmd1 = { 29, '(', 'k', 3, 0, 51, 67, (byte) columnLimit };
        bs.addByteArray(ba_cmd1);

        // Only the 134 path (code 76) sends a codeword size. It must be 106 to 39528 and is sent
        // low byte first; for example, 1000 is sent as 232 and 3.
        if (symb == 76) {
            if (106 > codewordsize || codewordsize > 39528) {
                throw new PrinterException(106);
            }
            final byte[] ba_reg_2 = { 29, '(', 107, 4, 0x0, 51, 71,
                    (byte) (codewordsize % 256), (byte) (codewordsize / 256) };
            bs.addByteArray(ba_reg_2);
        }

        // The length counts the data plus cn, fn, '0' and the symbology byte, which makes four;
        // for example, 13 digits give 17 and 0.
        final byte[] ba_size_chaining = { 29, '(', 107,
                (byte) ((ba_query.length + 4) % 256),
                (byte) ((ba_query.length + 4) / 256), 51, 80, 48, (byte) symb };
        bs.addByteArray(ba_size_chaining); // symbology header
        bs.addByteArray(ba_query); // data
        // Prints the stored composite (fn 0x51 with '0') after the settings and the data.
        final byte[] ba_compose_data = { 29, '(', 107, 3, 0x0, 51, (byte) 0x51,
                (byte) 0x30 };
        bs.addByteArray(ba_compose_data); // print
        return bs.toByteArray();
    }

    // ********************************************
    // ** Validators below ***
    // ********************************************

    /**
     * Validates the data and returns the bytes for a numeric barcode type.
     */
    private static byte[] encodeNumeric(final String data)
            throws PrinterException {
        // Static and stateless: it does not touch wideCharCount. Any byte outside '0' to '9'
        // throws code 106.
        final ByteStream bs = new ByteStream();
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;

        buffer.addString(data);

        source = buffer.toByteArray();
        // An empty string passes with no error and yields an empty array; the callers' length
        // checks then reject it.
        for (int i = 0, e = source.length; i < e; i++) {
            if (source[i] >= '0' && source[i] <= '9') {
                bs.addByte(source[i]);

            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }
        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Counts the characters that the validators class as wide. encodeBarcode resets it before each
     * symbology runs, and computeWidth reads it for 107 and 109.
     */
    private int wideCharCount = 0;
    /**
     * Reset at the start of each encodeCode128 call and counted there; computeWidth uses it only
     * for 110.
     */
    private int symbolCount = 0;

    /**
     * Validates the data and returns the bytes for a CODABAR barcode type.
     */
    private byte[] encodeCodabar(final String data) throws PrinterException {
        // ascii 0-9, A-D, : / . + $ -
        final ByteStream bs = new ByteStream();
        // Accepts digits, A to D, and ':', '/', '.', '+', '$' and '-'; any other byte throws code
        // 106.
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;

        buffer.addString(data);

        source = buffer.toByteArray();
        for (int i = 0, e = source.length; i < e; i++) {

            if (source[i] >= '0' && source[i] <= '9') {
                bs.addByte(source[i]);
            } else if (source[i] >= 'A' && source[i] <= 'D') {
                bs.addByte(source[i]);
                // Letters A to D, and the symbols ':', '/', '.' and '+', count as wide; digits,
                // '$' and '-' do not.
                wideCharCount++;
            } else if (source[i] == ':' || source[i] == '/' || source[i] == '.'
                    || source[i] == '+') {
                bs.addByte(source[i]);
                wideCharCount++;
            } else if (source[i] == '$' || source[i] == '-') {
                bs.addByte(source[i]);
            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }

        // The 255-byte cap keeps the length within the single byte of the GS k header.
        if (bs.size > 255) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }
        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Validates the data and returns its bytes.
     */
    private static byte[] encodeCode39(final String data)
            throws PrinterException {
        // ascii 45-57 (- . / 0-9), 65-90 (A-Z), 32 (SP), 36 ($), 37 (%), 43 (+)
        final ByteStream bs = new ByteStream();
        // Static, like encodeNumeric, so it updates no counters.
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;
        buffer.addString(data);

        source = buffer.toByteArray();
        for (int i = 0, e = source.length; i < e; i++) {
            // The range '-' to '9' is bytes 45 to 57: '-', '.', '/' and the digits.
            if (source[i] >= '-' && source[i] <= '9') {
                bs.addByte(source[i]);
            } else if (source[i] >= 'A' && source[i] <= 'Z') {
                bs.addByte(source[i]);
            } else if (source[i] == ' ' || source[i] == '$'
                    || source[i] == '%' || source[i] == '+') {
                bs.addByte(source[i]);
            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }
        // Empty data passes this check, since only the upper limit is tested.
        if (bs.size > 255) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }

        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Validates the data and returns the bytes for a CODE93 barcode type.
     */
    private byte[] encodeCode93(final String data) throws PrinterException {
        // Adds to the shared wideCharCount rather than resetting it, so it relies on encodeBarcode
        // having cleared the count.
        final ByteStream bs = new ByteStream();
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;

        buffer.addString(data);

        source = buffer.toByteArray();
        for (int i = 0, e = source.length; i < e; i++) {
            // Java bytes are signed, so values 128 to 255 read as negative and fail the >= 0 test,
            // while every 7-bit byte passes.
            if (source[i] >= 0 && source[i] <= 127) {
                bs.addByte(source[i]);
                // Example: "a1," has 'a' (97) and ',' (44) as wide and '1' as not wide, which adds
                // 2.
                if (source[i] >= 0 && source[i] <= 31) {
                    wideCharCount++;
                } else if (source[i] >= 33 && source[i] <= 35) {
                    wideCharCount++;
                } else if (source[i] >= 38 && source[i] <= 42) {
                    wideCharCount++;
                } else if (source[i] == 44) {
                    wideCharCount++;
                } else if (source[i] >= 58 && source[i] <= 64) {
                    wideCharCount++;
                } else if (source[i] >= 91 && source[i] <= 127) {
                    wideCharCount++;
                }
            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }

        if (bs.size > 255) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }
        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Validates the data and returns the bytes for a CODE128 barcode type.
     * A '{' starts a control sequence that selects or shifts the code set.
     */
    private byte[] encodeCode128(final String data) throws PrinterException {

        // symbolCount ends up as the number of code set selections, function or shift codes, and
        // ordinary characters; each escaped '{' counts as one of these, and each '{' that starts a
        // sequence does not.
        final ByteStream bs = new ByteStream();
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;

        buffer.addString(data);

        // True right after a '{', so the next byte is read as a control code and not as data.
        boolean barNext = false;
        // Tracks the active code set; the shift states last for one ordinary character.
        int currentMode = 0;
        source = buffer.toByteArray();
        // At least two bytes are required, so one-character data is rejected even when it is
        // valid.
        if (source.length < 2) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }
        // A leading '{' must be followed by A, B or C; other data may start without one.
        if (source[0] == '{' && source[1] != 'A'
                && source[1] != 'B' && source[1] != 'C') {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }

        // Reset here and not in encodeBarcode, because only this validator uses the count.
        symbolCount = 0;
        for (int i = 0, e = source.length; i < e; i++) {
            if (source[i] >= 0 && source[i] <= 127) {
                bs.addByte(source[i]);

                // Each control byte is also copied to the output, so the printer gets the '{'
                // sequences as written.
                if (barNext) {
                    barNext = false;
                    // make sure modes are changed appropriately
                    if (source[i] == 'A') {
                        // Selecting the code set that is already active is rejected; for example,
                        // "{B" after "{B" with no switch between them throws code 106.
                        if (currentMode == UPPERA) {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology");
                        }
                        currentMode = UPPERA;
                        symbolCount++;
                    } else if (source[i] == 'B') {
                        if (currentMode == UPPERB) {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology");
                        }
                        currentMode = UPPERB;
                        symbolCount++;
                    } else if (source[i] == 'C') {
                        if (currentMode == LOWER) {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology");
                        }
                        currentMode = LOWER;
                        symbolCount++;
                    } else {
                        // {S is accepted only in code set A or B, and it marks the next ordinary
                        // character for the other set's rules.
                        if (source[i] == 'S') {
                            if (currentMode == UPPERA) {
                                currentMode = SHIFTA;
                            } else if (currentMode == UPPERB) {
                                currentMode = SHIFTB;
                            } else {
                                throw new PrinterException(106,
                                        "Not all characters in data are supported by symbology");
                            }
                        }
                        // {1 is accepted in every code set; {2 to {4 are rejected in code set C.
                        if (source[i] == '1') {
                            symbolCount++;
                        } else if (source[i] >= '2' && source[i] <= '4') {
                            if (currentMode != LOWER) {
                                symbolCount++;
                            } else {
                                throw new PrinterException(106,
                                        "Not all characters in data are supported by symbology");
                            }

                        } else if (source[i] == 'S') {
                            // At this point, after {S, currentMode is SHIFTA or SHIFTB, so this
                            // branch always counts the shift.
                            if (currentMode == LOWER) {
                                throw new PrinterException(106,
                                        "Not all characters in data are supported by symbology");
                            } else {
                                symbolCount++;
                            }
                        } else if (source[i] == '{') {
                            // {{ stands for a literal '{' and is accepted only in code set B.
                            if (currentMode != UPPERB) {
                                throw new PrinterException(106,
                                        "Not all characters in data are supported by symbology");
                            }

                        } else {
                            throw new PrinterException(106,
                                    "Not all characters in data are supported by symbology");
                        }
                    }
                } else if (source[i] == '{') {
                    // The '{' itself is not counted; its symbol is counted when the next byte is
                    // read.
                    barNext = true;
                } else if (((currentMode == UPPERA || currentMode == SHIFTB)
                        && (source[i] >= '`' && source[i] <= 127))
                        || ((currentMode == UPPERB || currentMode == SHIFTA)
                                && (source[i] >= 0 && source[i] <= 31))
                        || (currentMode == LOWER
                                && (source[i] >= 'd' && source[i] <= 127))) {
                    // Code set A and the shift out of B reject bytes 96 to 127; code set B and the
                    // shift out of A reject control bytes 0 to 31; code set C rejects bytes 100
                    // and above.
                    throw new PrinterException(106,
                            "Not all characters in data are supported by symbology");
                } else { // Shift modes last one character, otherwise just append
                    barNext = false;
                    symbolCount++;
                    // After one shifted character the mode returns to the set that was in use
                    // before the shift.
                    if (currentMode == SHIFTA) {
                        currentMode = UPPERA;
                    } else if (currentMode == SHIFTB) {
                        currentMode = UPPERB;
                    }
                }
            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }

        // As with the other validators, the cap matches the one-byte length field in the header.
        if (bs.size > 255) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }
        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Validates the data and returns the bytes for a GS1 DataBar Expanded barcode type.
     */
    private byte[] encodeGs1DataBarExpanded(final String data) throws PrinterException {

        // Shares Code93's wide-character classes and adds to wideCharCount, but no computeWidth
        // branch reads it for this symbology.
        final ByteStream bs = new ByteStream();
        final ByteStream buffer = new ByteStream();
        byte[] source, bc;

        buffer.addString(data);

        source = buffer.toByteArray();
        for (int i = 0, e = source.length; i < e; i++) {
            if (source[i] >= 0 && source[i] <= 127) {
                bs.addByte(source[i]);
                if (source[i] >= 0 && source[i] <= 31) {
                    wideCharCount++;
                } else if (source[i] >= 33 && source[i] <= 35) {
                    wideCharCount++;
                } else if (source[i] >= 38 && source[i] <= 42) {
                    wideCharCount++;
                } else if (source[i] == 44) {
                    wideCharCount++;
                } else if (source[i] >= 58 && source[i] <= 64) {
                    wideCharCount++;
                } else if (source[i] >= 91 && source[i] <= 127) {
                    wideCharCount++;
                }
            } else {
                throw new PrinterException(106,
                        "Not all characters in data are supported by symbology");
            }
        }

        // Unlike the other validators, it also rejects data shorter than 2 bytes, including empty
        // strings.
        if (bs.size < 2 || bs.size > 255) {
            throw new PrinterException(106,
                    "Not all characters in data are supported by symbology");
        }

        bc = bs.toByteArray();
        return bc;
    }

    /**
     * Multiplies a module count worked out from the symbology by the width multiplier and stores
     * the result in the width field. A symbology with no branch leaves the field unchanged.
     */
    private int computeWidth(final int symb, final int width,
            final int length) {
        int count = 0;
        switch (symb) {
            // Fixed at 96 modules; for example, multiplier 3 gives 288.
            case 101:
                this.width = width * 96;
                break;
            case 102:
                this.width = width * 54;
                break;
            case 103:
                this.width = width * 68;
                break;
            case 104:
                this.width = width * 96;
                break;
            // For example, 10 digits with multiplier 2 give 9 × 11 × 2 = 198.
            case 106:
                this.width = (9 * (length + 1)) * width;
                break;
            case 107: {
                int i;
                for (i = 1; i < 9 && i < codeOffsetB.length && codeOffsetB[i] * wideCharCount
                        + (codeSlopeB[i] * (length - wideCharCount)) <= width; i++) {
                }
                count = i + 3;
                // Both terms use 12, so this comes to 12 × length × multiplier; for example, 8
                // characters at 2 give 192.
                this.width = (12 * wideCharCount + 12 * (length - wideCharCount))
                        * width;
                break;
            }
            // Adds 2 to the length for the start and stop characters; for example, 5 characters at
            // 3 give 15 × 7 × 3 = 315.
            case 108:
                this.width = (15 * (length + 2)) * width;
                break;
            // Wide characters count 20 each and the rest count 9. For example, 4 characters with 1
            // wide, at multiplier 2, give (20 + 9 × 5 + 20) × 2 = 170.
            case 109:
                this.width = (20 + 9 * (length - wideCharCount + 2)
                        + 20 * wideCharCount) * width;
                break;
            // For example, "{BAb1" gives a symbolCount of 4, so multiplier 2 gives (24 + 48) × 2 =
            // 144.
            case 110:
                this.width = (24 + 12 * symbolCount) * width;
                break;
        }
        return count;
    }

    /**
     * Returns the value from computeWidth or queryDimensions, whichever ran last; it is 0 before
     * either has run.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Only queryDimensions sets the height, so this returns 0 until a query has succeeded.
     */
    public final int getHeight() {
        return height;
    }

}
