/*
 * Static builders that each return one printer command as a byte array. Some are fixed control
 * sequences, and others take a numeric parameter, in some cases range-checked by validateRange.
 * encodeBitmap turns a 1-bit bitmap into banded image commands with the help of splitIntoBands. A
 * range failure raises PrinterException 7001 with a message naming the valid range, and a bitmap
 * failure raises 106. Several builders append the number as decimal text to a byte prefix and
 * convert it with String.getBytes, so the parameter is sent as ASCII digits rather than as a raw
 * byte.
 */
package com.norvazo.barcode;

import com.norvazo.error.PrinterException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class PrinterCommands
{
  /**
   * A percent of 0 is treated as 100. Values 1 to 99 append the digit '1' and 100 appends '0' to
   * the two-byte prefix, so every partial value gives the same command; any other value throws
   * 7001.
   */
  public static byte[] cutPaper(int percent)
    throws PrinterException
  {
    byte[] cutCommand = new byte[2];
    cutCommand[0] = 29;
    cutCommand[1] = 86;
    String command = new String(cutCommand);
    if (percent == 0)
      percent = 100;
    if ((percent > 0) && (percent < 100))
    {
      command += "1";
    }
    else
    {
      if(percent == 100)
        command += "0";
      else
        throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
    }
    return command.getBytes();
  }

  public static byte[] encodeBitmap(byte[] bitmap, int width, int height)
    throws PrinterException
  {
    // Each band is written as a 5-byte header, the band data and a 3-byte trailer, which is why 8
    // is added per band when sizing the output.
    List bands = splitIntoBands(bitmap, width, height);

    int total = 0;
    for (int index = 0; index < bands.size(); index++)
      total += (8 + ((byte[])bands.get(index)).length);
    int position = 0;
    byte[] output = new byte[total];
    for (int index = 0; index < bands.size(); index++)
    {
      byte[] band = (byte[])bands.get(index);
      // The column count is the band length divided by 3, split into a low and a high byte: a full
      // 1020-column band of 3060 bytes gives 252 and 3.
      int columnsLow = band.length / 3 % 256;
      int columnsHigh = band.length / 3 / 256;
      // ESC * 33: 24-dot bit image, followed by ESC J 0
      byte[] header = { 27, 42, 33, (byte)columnsLow, (byte)columnsHigh };
      byte[] trailer = { 27, 74, 0 };
      for (int i = 0; i < header.length; i++)
        output[position++] = header[i];
      for (int i = 0; i < band.length; i++)
        output[position++] = band[i];
      for (int i = 0; i < trailer.length; i++)
        output[position++] = trailer[i];
    }
    return output;
  }

  public static byte[] lineFeed(int lines)
    throws PrinterException
  {
    // The range 0 to 255 fits in the byte written below.
    validateRange(lines, 255, "Line feed value");
    byte[] command = new byte[3];
    command[0] = 27;
    command[1] = 100;
    command[2] = (byte)lines;
    return command;
  }

  /**
   * There is no range check here: the cast keeps only the low 8 bits, so 256 sends 0.
   */
  public static byte[] feedDots(int dots)
  {
    byte[] command = new byte[3];
    command[0] = 27;
    command[1] = 74;
    command[2] = (byte)dots;
    return command;
  }

  public static byte[] selectFont(int typeface)
    throws PrinterException
  {
    // Only typeface % 48 is checked, so 0, 1, 2, 48, 49 and 50 all pass. The raw typeface is
    // written as the third byte, and the last byte is 0 only for typeface 0 and 2 for every other
    // value.
    validateRange(typeface % 48, 2, "Font type face values");

    int fontMode = 2;
    if (typeface == 0)
    {
      fontMode = 0;
    }
    byte[] command = new byte[10];
    command[0] = 27;
    command[1] = 77;
    command[2] = (byte)typeface;
    command[3] = 28;
    command[4] = 40;
    command[5] = 65;
    command[6] = 2;
    command[7] = 0;
    command[8] = 48;
    command[9] = (byte)fontMode;

    return command;
  }

  public static byte[] doubleStrikeOff()
  {
    // The third byte is left at the array default of 0.
    byte[] command = new byte[3];
    command[0] = 27;
    command[1] = 71;
    return command;
  }

  public static byte[] disableUnderline()
    throws PrinterException
  {
    return setUnderline(0);
  }

  public static byte[] setUnderline(int thickness)
    throws PrinterException
  {
    // As in selectFont, only thickness % 48 is checked. The raw value is appended as decimal text
    // after both prefixes, so 1 sends the character '1' and 49 sends the two characters '4' and
    // '9'.
    validateRange(thickness % 48, 2, "Underline thickness");

    byte[] underlinePrefix = new byte[2];
    underlinePrefix[0] = 27;
    underlinePrefix[1] = 45;
    byte[] kanjiUnderlinePrefix = new byte[2];
    kanjiUnderlinePrefix[0] = 28;
    kanjiUnderlinePrefix[1] = 45;

    String underline = new String(underlinePrefix) + thickness;
    String kanjiUnderline = new String(kanjiUnderlinePrefix) + thickness;

    return (underline + kanjiUnderline).getBytes();
  }

  /**
   * This differs from selectCharacterColor1 only in the final byte, which is 50 instead of 49.
   */
  public static byte[] selectCharacterColor2()
  {
    byte[] command = new byte[7];
    command[0] = 29;
    command[1] = 40;
    command[2] = 78;
    command[3] = 2;
    command[4] = 0;
    command[5] = 48;
    command[6] = 50;
    return command;
  }

  public static byte[] selectCharacterColor1()
  {
    byte[] command = new byte[7];
    command[0] = 29;
    command[1] = 40;
    command[2] = 78;
    command[3] = 2;
    command[4] = 0;
    command[5] = 48;
    command[6] = 49;
    return command;
  }

  public static byte[] disableReverseVideo()
  {
    byte[] command = new byte[3];
    command[0] = 29;
    command[1] = 66;
    command[2] = 0;
    return command;
  }

  public static byte[] selectRotation(int mode)
  {
    byte[] command = null;

    byte[] upsideDownPrefix = new byte[2];
    upsideDownPrefix[0] = 27;
    upsideDownPrefix[1] = 123;
    byte[] rotatePrefix = new byte[2];
    rotatePrefix[0] = 27;
    rotatePrefix[1] = 86;
    // Each supported mode appends one digit as text after each prefix: 1 gives 0 and 0, 257 gives
    // 0 and 1, 258 gives 1 and 1, and 259 gives 1 and 0. Any other mode returns null.
    switch (mode)
    {
    case 1:
      String normal = new String(upsideDownPrefix) + 0 + new String(rotatePrefix) + 0;
      command = normal.getBytes();
      break;
    case 257:
      String rotated = new String(upsideDownPrefix) + 0 + new String(rotatePrefix) + 1;
      command = rotated.getBytes();
      break;
    case 258:
      String upsideDownRotated = new String(upsideDownPrefix) + 1 + new String(rotatePrefix) + 1;
      command = upsideDownRotated.getBytes();
      break;
    case 259:
      String upsideDown = new String(upsideDownPrefix) + 1 + new String(rotatePrefix) + 0;
      command = upsideDown.getBytes();
    }

    return command;
  }

  public static byte[] setCharacterScale(int horizontal, int vertical)
    throws PrinterException
  {
    // Inputs are 1-based and the packed byte is 0-based, so 0 and 1 both become 0. Example:
    // horizontal 2 and vertical 3 become 1 and 2 and are packed as (1 << 4) | 2 = 18.
    vertical = vertical > 0 ? vertical - 1 : vertical;

    horizontal = horizontal > 0 ? horizontal - 1 : horizontal;

    // The check runs after the decrement, so inputs 0 to 8 are accepted.
    validateRange(horizontal, 7, "Horizontal Scale");
    validateRange(vertical, 7, "Vertical Scale");

    byte scale = new Integer(new Integer(horizontal << 4).byteValue() | new Integer(vertical).byteValue()).byteValue();

    if ((scale < 0) || (scale > 255))
      throw new PrinterException(7001, "Invalid scale value assigned");

    return new String(new byte[] { 29, 33, scale }).getBytes();
  }

  public static byte[] setJustifyLeft()
  {
    return buildJustify(0);
  }

  public static byte[] setJustifyRight()
  {
    return buildJustify(2);
  }

  public static byte[] setJustifyCenter()
  {
    return buildJustify(1);
  }

  /**
   * There is no range check; only the low 8 bits of codeSystem are sent.
   */
  public static byte[] setKanjiCodeSystem(int codeSystem)
  {
    return new byte[] { 28, 67, (byte)codeSystem };
  }

  public static byte[] setRightSpacing(int spacing)
    throws PrinterException
  {
    validateRange(spacing, 255, "Right Spacing");
    return new byte[] { 27, 32, (byte)spacing };
  }

  public static byte[] buildPrintCommand(int imageNumber, int mode)
  {
    byte[] keyCode = null;
    // Mode 1 returns a 4-byte command with the image number cast to a byte and the last byte left
    // at 0.
    if (mode == 1)
    {
      byte[] command = new byte[4];
      command[0] = 28;
      command[1] = 112;
      command[2] = (byte)imageNumber;
      return command;
    }
    try
    {
      // Other modes send the number as a two-digit zero-padded decimal key: 5 becomes the ASCII
      // bytes of "05". From 100 upward only the first two digits are used.
      keyCode = String.format("%02d", Integer.valueOf(imageNumber)).getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      // US-ASCII is always available
    }
    byte[] command = new byte[11];
    command[0] = 29;
    command[1] = 40;
    command[2] = 76;
    command[3] = 6;
    command[4] = 0;
    command[5] = 48;
    command[6] = 69;
    command[7] = keyCode[0];
    command[8] = keyCode[1];
    command[9] = 1;
    command[10] = 1;
    return command;
  }

  public static byte[] disableUpsideDown()
  {
    byte[] command = new byte[3];
    command[0] = 27;
    command[1] = 123;
    command[2] = 0;
    return command;
  }

  public static byte[] enableStatusBack()
  {
    byte[] command = new byte[3];
    command[0] = 29;
    command[1] = 97;
    command[2] = 15;
    return command;
  }

  /**
   * The margin is sent as a low byte then a high byte: 300 gives 44 and 1.
   */
  public static byte[] setLeftMargin(int margin)
  {
    byte[] command = new byte[4];
    command[0] = 29;
    command[1] = 76;
    command[2] = (byte)(margin % 256);
    command[3] = (byte)(margin / 256);
    return command;
  }

  // Splits a 1-bit bitmap with 32-bit aligned lines into 24-dot bands of column data.
  private static List splitIntoBands(byte[] bitmap, int width, int height)
    throws PrinterException
  {
    // Each source line is padded to a multiple of 32 bits: width 100 gives 4 words, which is 16
    // bytes per line.
    int bytesPerLine = (width + 31) / 32 << 2;
    try
    {
      // A band holds at most 1020 columns of 3 bytes each. Columns past that are still computed
      // but are dropped by the bounds check on the band index.
      int bandWidth = width > 1020 ? 1020 : width;
      int bandSize = 3 * bandWidth;
      int mask = 128;

      ArrayList bands = new ArrayList();

      // The band count rounds up: height 50 gives 3 bands, and the last band has 2 real rows and
      // 22 empty ones.
      int bandCount = height / 24;

      if (height > 24 * bandCount)
        bandCount++;

      for (int top = 0; top < 24 * bandCount; top += 24)
      {
        byte[] band = new byte[bandSize];
        for (int x = 0; x < width; x++)
        {
          int y = top;
          // The mask walks from 128 down to 1 across each byte of a source line and resets at
          // every 8th column.
          if (x % 8 == 0)
            mask = 128;
          // Each column yields 3 bytes of 8 vertical pixels, with the top pixel in the most
          // significant bit. Rows past the height, or offsets past the end of the bitmap, leave
          // their bits at 0.
          for (int part = 0; part < 3; part++)
          {
            int bits = 0;
            for (int bit = 7; bit >= 0; bit--)
            {
              int offset = bytesPerLine * y + x / 8;

              if ((y < height) && (offset < bitmap.length))
              {
                int pixel;
                if ((0xFF & bitmap[offset] & mask) == 0)
                  pixel = 0;
                else
                  pixel = 1;
                bits += (pixel << bit);
              }

              y++;
            }
            if (x * 3 + part < bandSize)
              band[(x * 3 + part)] = (byte)bits;
          }

          mask /= 2;
        }
        bands.add(band);
      }
      return bands;
    }
    catch (Exception e)
    {
      // Any runtime failure while building the bands is reported as code 106.
      throw new PrinterException(106);
    }
  }

  private static byte[] buildJustify(int justification)
  {
    byte[] justifyPrefix = new byte[2];
    justifyPrefix[0] = 27;
    justifyPrefix[1] = 97;
    // The justification is appended as an ASCII digit, so 0 is sent as the character '0', not as
    // byte 0.
    return (new String(justifyPrefix) + justification).getBytes();
  }

  private static void validateRange(int value, int max, String name)
    throws PrinterException
  {
    // Both bounds are inclusive, 0 to max.
    if ((value < 0) || (value > max))
      throw new PrinterException(7001, name + " value specified is incorrect\nValid values 0<=n<=" + max);
  }
}
