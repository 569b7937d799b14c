/*
 * Parses a compact barcode specification string into the public fields and checks that the values
 * are acceptable. parse cuts the text at single marker letters and converts each numeric part.
 * validateBarcode then looks the symbology up in the comma-separated list given at construction.
 * The width, height, alignment and text position are range-checked, and the height is scaled into
 * unit 1 through the shared PrintSettings using the map mode. Every rejection raises
 * PrinterException with code 106 and the same message, and the fields hold usable values only
 * after parse returns normally.
 */
package com.norvazo.barcode;

import com.norvazo.error.PrinterException;
import java.util.StringTokenizer;

public final class BarcodeSpec
{
  /**
   * Filled in by parse; for symbologies other than 204 and 201, textPosition ends as 2, 1 or 0,
   * and height ends in unit 1 after scaling.
   */
  public int symbology;
  public int height;
  public int width;
  public int alignment;
  public int textPosition;
  public String data;
  private PrintSettings settings = null;
  private String symbolList;
  private int mapMode;

  /**
   * settings is dereferenced in parse whenever data is non-empty, and symbolList is tokenized by
   * validateBarcode for recognised codes, so both must be set before parse is called.
   */
  public BarcodeSpec(String symbolList, int mapMode, PrintSettings settings)
  {
    this.symbolList = symbolList;
    this.mapMode = mapMode;
    this.settings = settings;
  }

  public final void parse(String spec)
    throws PrinterException
  {
    // The expected layout is s<symbology>h<height>w<width>a<alignment>t<textPosition>d<data>e.
    // indexOf takes the first occurrence of each marker, while the end marker uses lastIndexOf, so
    // the data may itself contain 'e'.
    int symbologyIndex = spec.indexOf("s");
    int heightIndex = spec.indexOf("h");
    int widthIndex = spec.indexOf("w");
    int alignmentIndex = spec.indexOf("a");
    int textPositionIndex = spec.indexOf("t");
    int dataIndex = spec.indexOf("d");
    int endIndex = spec.lastIndexOf("e");
    // A missing marker gives -1 and breaks this strict ordering, so an absent or misplaced part
    // fails here, as does any character after the final 'e'.
    if ((symbologyIndex != 0) || (symbologyIndex >= heightIndex) || (heightIndex >= widthIndex) || (widthIndex >= alignmentIndex) || (alignmentIndex >= textPositionIndex) || (textPositionIndex >= dataIndex) || (dataIndex >= endIndex) || (endIndex != -1 + spec.length()))
      throw new PrinterException(106, "Not all characters in data are supported by symbology.");
    // Example: "s110h50w2a0t-11dABCe" yields symbology 110, height 50, width 2, alignment 0,
    // textPosition -11 and data "ABC". An empty or non-numeric field makes parseInt throw, and
    // that is mapped to the same error.
    try
    {
      this.symbology = Integer.parseInt(spec.substring(1 + symbologyIndex, heightIndex));
      this.height = Integer.parseInt(spec.substring(1 + heightIndex, widthIndex));
      this.width = Integer.parseInt(spec.substring(1 + widthIndex, alignmentIndex));
      this.alignment = Integer.parseInt(spec.substring(1 + alignmentIndex, textPositionIndex));
      this.textPosition = Integer.parseInt(spec.substring(1 + textPositionIndex, dataIndex));
      this.data = spec.substring(1 + dataIndex, endIndex);
    }
    catch (Exception e)
    {
      throw new PrinterException(106, "Not all characters in data are supported by symbology.");
    }
    // Width limits depend on symbology: 204 allows 1..16, 201 allows 2..8, all others 2..6. The
    // alignment check accepts any value of -3 or above.
    if ((!validateBarcode()) || (this.height <= 0) || (this.width < (this.symbology == 204 ? 1 : 2)) || (this.width > (this.symbology == 204 ? 16 : this.symbology == 201 ? 8 : 6)) || (!((this.alignment >= 0) || ((this.alignment >= -3) && (this.alignment < 0)))))
      throw new PrinterException(106, "Not all characters in data are supported by symbology.");
    // For symbologies other than 204 and 201, the text position must be -13, -12 or -11, and it is
    // rewritten to 2, 1 or 0; any other value is rejected.
    if ((this.symbology != 204) && (this.symbology != 201))
    {
      switch (this.textPosition)
      {
      case -13:
        this.textPosition = 2;
        break;
      case -12:
        this.textPosition = 1;
        break;
      case -11:
        this.textPosition = 0;
        break;
      default:
        throw new PrinterException(106, "Not all characters in data are supported by symbology.");
      }
    }
    if ((this.data != null) && (this.data.length() > 0))
    {
      // Height is converted from the unit given by mapMode to unit 1 through the settings, so
      // settings must be non-null here.
      this.height = this.settings.scaleVertical(this.mapMode, 1, this.height);
      // Continuing the example, symbology 110 with data "ABC" has no {A, {B or {C prefix, so the
      // data becomes "{AABC". Data that already starts with one of these is kept as is.
      if ((this.symbology == 110) && (!this.data.startsWith("{A")) && (!this.data.startsWith("{B")) && (!this.data.startsWith("{C")))
        this.data = ("{A" + this.data);
      return;
    }

    // Empty data is rejected only after every other check has passed.
    throw new PrinterException(106, "Not all characters in data are supported by symbology.");
  }

  // Checks whether the symbology code appears as a token in the supported symbol list.
  private boolean validateBarcode()
  {
    int code = this.symbology;
    StringTokenizer tokenizer = new StringTokenizer("");

    // Only the codes listed here are looked up in symbolList. A match needs a token that is
    // exactly one character whose char value equals the code, so multi-character tokens never
    // match.
    switch (code)
    {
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
    case 101:
    case 102:
    case 103:
    case 104:
    case 105:
      tokenizer = new StringTokenizer(this.symbolList, ",");
      break;
    default:
      // Codes 502..505 fall through with an empty tokenizer and are reported as not found.
      if ((code <= 501) || (code > 505))
        return false;
    }

    boolean found = false;
    while (true)
    {
      // Each pass consumes one token. A match returns true at once, a mismatch continues while
      // tokens remain, and running out of tokens returns false; an empty list returns false
      // straight away.
      if (tokenizer.hasMoreElements() && ((String)tokenizer.nextElement()).equals(new String(new char[] { (char)code })))
        found = true;
      else if (tokenizer.hasMoreElements())
        continue;
      return found;
    }
  }
}
