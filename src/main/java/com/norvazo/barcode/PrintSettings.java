/*
 * Holds the per-printer parameters shared by the barcode code: the rate constants used by
 * calculateCost, the resolutions used by the unit conversion helpers, and public buffers and image
 * bookkeeping fields. The constructor sets one set of rates and a base resolution of 2032 on both
 * axes. setWidthProfile replaces all eight rates with one of three tiers. resetResolution sets the
 * dpi and ratio values that the getters report, and the dpi values are 0 until it is called.
 * scaleHorizontal and scaleVertical share one rounding helper and differ only in the base
 * resolution they pass.
 */
package com.norvazo.barcode;

import java.util.Properties;

public final class PrintSettings
{
  public PrinterCommands commands = null;
  public int lastImageIndex = 0;
  public int imageLimit = 900;

  private int horizontalDpi = 0;
  private int verticalDpi = 0;
  private int horizontalRatio = 1;
  private int verticalRatio = 1;
  private int rateOne = 0;
  private int rateTwo = 0;
  private int rateThree = 0;
  private int rateFour = 0;
  private int rateFive = 0;
  private int rateSix = 0;
  private int rateSeven = 0;
  private int rateTen = 0;
  /**
   * Base resolution that the scaling helpers use for unit index 1; it is set to 2032 by the
   * constructor.
   */
  private int defaultHorizontalResolution;
  private int defaultVerticalResolution;
  public Properties imageInfoTable = new Properties();
  public StringBuffer textBuffer = new StringBuffer();
  public StringBuffer barcodeBuffer = new StringBuffer();

  public PrintSettings(PrinterCommands commands)
  {
    this.commands = commands;
    this.lastImageIndex = 0;
    this.imageLimit = 900;
    this.rateOne = 10;
    this.rateTwo = 15;
    this.rateThree = 500;
    this.rateFour = 600;
    this.rateFive = 100;
    this.rateSix = 2;
    this.rateSeven = 300;
    this.rateTen = 700;
    this.defaultHorizontalResolution = 2032;
    this.defaultVerticalResolution = 2032;
  }

  /**
   * Sets 203 dpi on both axes with a ratio of 1 each; before this call getHorizontalDpi and
   * getVerticalDpi return 0.
   */
  public final void resetResolution()
  {
    this.horizontalDpi = 203;
    this.verticalDpi = 203;
    this.horizontalRatio = 1;
    this.verticalRatio = 1;
  }

  /**
   * The thresholds are inclusive: a width of 100 or less takes the first tier, 101 to 200 the
   * second, and anything above 200 the third. Each tier sets all eight rates, so the most recent
   * call decides every rate.
   */
  public final void setWidthProfile(int width)
  {
    if (width <= 100)
    {
      this.rateOne = 5;
      this.rateTwo = 60;
      this.rateThree = 1200;
      this.rateFour = 1350;
      this.rateFive = 200;
      this.rateSix = 6;
      this.rateSeven = 600;
      this.rateTen = 1350;
      return;
    }
    if(width <= 200)
    {
      this.rateOne = 2;
      this.rateTwo = 25;
      this.rateThree = 700;
      this.rateFour = 750;
      this.rateFive = 150;
      this.rateSix = 3;
      this.rateSeven = 400;
      this.rateTen = 800;
      return;
    }
    this.rateOne = 1;
    this.rateTwo = 15;
    this.rateThree = 550;
    this.rateFour = 600;
    this.rateFive = 100;
    this.rateSix = 2;
    this.rateSeven = 300;
    this.rateTen = 700;
  }

  public final int getHorizontalDpi()
  {
    return this.horizontalDpi;
  }

  public final int getVerticalDpi()
  {
    return this.verticalDpi;
  }

  public final int getHorizontalRatio()
  {
    return this.horizontalRatio;
  }

  public final int getVerticalRatio()
  {
    return this.verticalRatio;
  }

  // Converts a value between the 1-based unit indexes, rounding half up.
  private static int scaleByResolution(int fromUnit, int toUnit, int value, int baseResolution)
  {
    // Unit index 1 uses the base resolution, and indexes 2 to 4 use 14400, 10000 and 25400. When
    // both units are equal, or either index is above 4, the value is returned unchanged.
    int[] resolutions = { baseResolution, 14400, 10000, 25400 };
    int result = value;
    int from = fromUnit - 1;
    int to = toUnit - 1;
    if ((from != to) && (from < resolutions.length) && (to < resolutions.length))
    {
      // Scaling by twice the target lets the low bit carry the half for rounding up. Example: 137
      // from unit 4 to unit 1 at base 2032 gives 137*4064/25400 = 21, so the result is 1 + 10 = 11
      // for an exact 10.96.
      int doubledTarget = resolutions[to] << 1;
      int doubled = value * doubledTarget / resolutions[from];
      result = (doubled & 0x1) + (doubled >> 1);
    }
    return result;
  }

  protected final int scaleHorizontal(int fromUnit, int toUnit, int value)
  {
    return scaleByResolution(fromUnit, toUnit, value, this.defaultHorizontalResolution);
  }

  /**
   * BarcodeSpec.parse calls this to bring a barcode height into unit 1.
   */
  protected final int scaleVertical(int fromUnit, int toUnit, int value)
  {
    return scaleByResolution(fromUnit, toUnit, value, this.defaultVerticalResolution);
  }

  /**
   * Each type multiplies amount by its rate. Type 1 divides by 10 first, so amount 25 at rateOne
   * 10 costs 20. Type 6 divides the product by 512, so amount 1000 at rateSix 2 costs 3. Types 8,
   * 9 and 11 use fixed factors, and unknown types cost 0.
   */
  public final long calculateCost(int type, int amount)
  {
    long cost;
    switch (type)
    {
    case 1:
      cost = amount / 10 * this.rateOne;
      break;
    case 2:
      cost = amount * this.rateTwo;
      break;
    case 3:
      cost = amount * this.rateThree;
      break;
    case 4:
      cost = amount * this.rateFour;
      break;
    case 5:
      cost = amount * this.rateFive;
      break;
    case 6:
      cost = amount * this.rateSix / 512;
      break;
    case 7:
      cost = amount * this.rateSeven;
      break;
    case 8:
      cost = amount * 180;
      break;
    case 9:
      cost = amount * 2;
      break;
    case 10:
      cost = amount * this.rateTen;
      break;
    case 11:
      cost = amount * 250;
      break;
    default:
      cost = 0;
    }

    return cost;
  }
}
