/*
 * Turns receipt text containing ESC| formatting sequences, stored images and prebuilt data blocks
 * into printer command bytes, appending everything to one ByteStream buffer that each render
 * method returns in full. An instance must be constructed, then given its map mode and sink
 * through configure and its ReceiptPrinter through setSettings before any render call, since every
 * render path reads settings and converts sizes through sink. renderText walks the characters and
 * hands each ESC| sequence to parseEscape. When the measuring flag is set, output goes into
 * per-line page buffers that flushPage closes, and renderJob or renderPages later patch them with
 * line heights and alignment. Character counts per font, code page, byte width and scale are kept
 * in item and read back to size each line.
 */
package com.norvazo.barcode;

import com.norvazo.connection.DeviceConnection;
import com.norvazo.error.PrinterException;
import com.norvazo.util.Utils;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.SneakyThrows;

//  ReceiptRenderer
//   Renders a receipt (a string of characters) into the byte sequence that
//   represents it to the printer.  Handles cut control, and mode setup.
//   Processes special formatting sequences in the input, uses
//   PrinterCommands for actual printer commands, and ByteStream for
//   collecting the bytes.


public final class ReceiptRenderer
{
	/**
	 * Only the constructor assigns this stream and nothing here clears it, so each render method
	 * returns all bytes appended since construction, not just its own job.
	 */
	private ByteStream   buffer     = null;  //  bytes accumulated for the printer

	private int mapMode;
	/**
	 * Passed to commands.selectRotation at the start of each renderText call that prints directly,
	 * that is, when not measuring.
	 */
	private int rotation;
	/**
	 * Builds most of the command byte sequences; supplied by the constructor and used by every
	 * render path.
	 */
	private PrinterCommands commands = null;
	/**
	 * Supplies unit scaling, resolution, cost accounting, the text and barcode insertion buffers
	 * and the image table; configure must set it before rendering.
	 */
	private PrintSettings     sink = null;
	/**
	 * Reset to zero at each line end, feed, cut or image; a nonzero value makes rA write a
	 * placeholder instead of sending right justification.
	 */
	private int charsOnLine = 0;  // number of displayable chars on current line
	/**
	 * True after a line break, feed, cut, image or barcode; parseEscape checks it to decide
	 * whether a partial line must be fed out before such output.
	 */
	private boolean atLineStart = false;
	/**
	 * Handed to BarcodeSpec for each ESC|…R sequence.
	 */
	private String symbologyList;
	// Current justification: 0 left, 1 center, 2 right
    private int alignMode = 0;
   	/**
   	 * Last horizontal and vertical values sent through setCharacterScale by hC and vC, so each can
   	 * resend the other unchanged; initCommands resets both to zero.
   	 */
   	private int      fontWidth   = 0;
	private int      fontHeight  = 0;
    private Utils    logger      = new Utils();
	/**
	 * Printer configuration read by every render method; setSettings must be called before
	 * rendering.
	 */
	private ReceiptPrinter  settings    = null;
    // Page mode setup commands
    private ByteStream attribute_data = null;
	/**
	 * One ByteStream per laid-out line in measuring mode; renderJob and renderPages copy them into
	 * buffer in order, after the attribute commands.
	 */
	private List pages = null;
	/**
	 * Line currently being filled in measuring mode; it starts with a zero feed chunk that is
	 * later overwritten with the line height.
	 */
	private ByteStream    page = null;
    // Set while laying out in page mode / while positioning output
	private int      measuring  = 0;
	/**
	 * drawing also enables the horizontal positioning commands for lines, images and barcodes.
	 */
	private int      drawing    = 0;
    // Chunk index in a page that receives the line alignment
	private int      pageIndex  = 0;
    // Total height
    private int totalHeight = 0;
    /**
     * Width in dots used so far on the current measuring-mode line; flushPage passes it to
     * alignmentPosition and then resets it.
     */
    private int cur_x = 0;
    /**
     * Widest line or image seen, in dots; renderPages uses it as the far edge of the printable
     * area in the second axis.
     */
    private int max_y = 0;
    // Position in dots on current line
	private int tabX = 0;
    // Position in dots where right justification was requested mid-line
	private int markX = 0;
    // measured width of characters between mark and end of line - added to markX to find final position
	private int markOffset = 0;

	// Character counts keyed by font, code page, character bytes, width scale and height scale
	private HashMap item;

	/**
	 * Code page key for item; taken from settings.lineMode at the start of renderJob and
	 * renderPages.
	 */
	private int codePage;
	/**
	 * Scale factors set by the C, hC and vC sequences; they key item, and heightScale multiplies
	 * each character width when cur_x or tabX advances.
	 */
	private int widthScale;
	private int heightScale;
	/**
	 * Feed per line used by flushPage; renderJob takes it from settings.lineSpacing and
	 * renderPages from each map's RecLineSpacing.
	 */
	private int lineSpacingDots;
	/**
	 * Set while an ESC|…R barcode is being built; together with atLineStart it lets flushPage
	 * close a line that holds no counted characters.
	 */
	private boolean inBarcode = false;
	/**
	 * Page mode passed to renderPages, where it is compared against 258.
	 */
	private int printMode;

	/**
	 * Index into the charWidthSpec and charHeightSpec lists and the top-level key of item; changed
	 * by fT.
	 */
	private int fontIndex             = 0;
	/**
	 * 1 or 2, depending on whether the character encodes to one byte or more in charsetName; a
	 * two-byte character counts double width.
	 */
	private int charBytes;
	/**
	 * Width available to a line in dots, from printArea[2] or printArea[3] depending on
	 * printDirection; lines wrap and alignment is computed against it.
	 */
	private int printableWidth      = 0;
	// Character set used when encoding code page text
	private String charsetName      = "";
	/**
	 * Passed to BarcodeCommands for each barcode it builds.
	 */
	private DeviceConnection connection       = null;
	// Unicode mode
	private boolean unicodeMode     = false;
	/**
	 * Running total of sink.calculateCost results for text, feeds, cuts, images and barcodes; read
	 * through getByteCount.
	 */
	private long            byteCount  = 0;

    //  ReceiptRenderer
    //   Construct a ReceiptRenderer.
    public ReceiptRenderer(PrinterCommands print_commands, DeviceConnection connection_, boolean mode)
    {
      commands    = print_commands;
      buffer      = new ByteStream();
      connection = connection_;
      unicodeMode = mode;
    }

    //  configure
    //   Configure an ReceiptRenderer: map mode, rotation,
    //   and list of supported symbologies.
    public final void configure( int    map_mode,
								 int    rotation_,
								 String symbology_list,
								 PrintSettings sink_,
								 String charset)
    {
		mapMode      = map_mode;
		rotation     = rotation_;
		symbologyList = symbology_list;
		sink         = sink_;
		// Used by renderText to find each character's encoded bytes and by the barcode path to
		// encode symbol data.
		charsetName  = charset;
    }

    //  renderJob
    //   Render a receipt, given by a string of characters, into the page
    //   mode byte sequence that constitutes it.  Return the sequence.
	public final byte[] renderJob(String text) throws PrinterException
    {
		// Measuring routes text into page buffers and attribute_data; drawing makes flushPage emit
		// alignment and position chunks. Both flags are cleared in the finally block whatever
		// happens.
		measuring = 1;
		drawing = 1;
		widthScale = 1;
		heightScale = 1;
		codePage = settings.lineMode;
		fontIndex = settings.fontIndex;
		pageIndex = 0;
		// Directions 1 and 3 take the printable width from the area's third value converted
		// horizontally; the others use the fourth value converted vertically.
		if ((settings.printDirection == 1) || (settings.printDirection == 3)) {
			printableWidth = toDotsX(settings.printArea[2]);
		} else {
			printableWidth = toDotsY(settings.printArea[3]);
		}

        attribute_data = new ByteStream();
        page = new ByteStream();
        // Chunk 0 of the first line is a zero feed, later replaced by the line height. pageIndex
        // is advanced after each added chunk so that it ends up on the horizontal position chunk.
        page.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
        pageIndex++;
		if (settings.pageVerticalPosition > 0) {
			int y_dots = toDotsY(settings.pageVerticalPosition);
			// The vertical offset is fed in steps of at most 255 dots because the feed count is a
			// single byte; e.g. 600 dots gives two feeds of 255 and one of 90.
			int y_pages = y_dots / 255;
			for (int i = 0; i < y_pages; i++) {
				page.addByteArray(commands.feedDots(255));
				pageIndex++;
			}
			page.addByteArray(commands.feedDots(y_dots - (255 * y_pages)));
			pageIndex++;
		}
		int position = toDotsX(settings.pageHorizontalPosition);
		// Split into low and high bytes; e.g. 300 dots gives lo 44 and hi 1.
		int lo = position % 256;
		int hi = position / 256;
		// This positioning chunk is the one alignmentPosition may later overwrite at pageIndex.
		page.addByteArray(new byte[] { (byte)0x1b, (byte)0x24, (byte)0x00,
			(byte)0x00, (byte)0x1b, (byte)0x5c, (byte)lo, (byte)hi });
        pages = new ArrayList();
        pages.add(page);
		try {
			// Fresh character counts for this job; renderText fills them and flushPage empties
			// them at each line end.
			item = new HashMap();
			lineSpacingDots = toDotsY(settings.lineSpacing);
			// With measuring set, this fills pages and attribute_data instead of buffer.
			renderText(text, true);
			int line_spacing = toDotsY(settings.lineSpacing);
			int[] heights = settings.parseIntList(settings.charHeightSpec);
			settings.parseIntList(settings.baseText);
			// Height of the last line: the largest product of a font's charHeightSpec entry and a
			// width-scale key in item, e.g. height 24 with scale 2 gives 48. It stays 1 when item
			// is empty.
			int lineMax = 1;
			// look at HashMap for maximum line size
			for (Integer i1 : (Set<Integer>) item.keySet()) {
				HashMap hm = (HashMap) item.get(i1);
				for (Iterator iter2 = hm.keySet().iterator(); iter2.hasNext();) {
					Integer i2 = (Integer) iter2.next();
					HashMap tmap = (HashMap) hm.get(i2);
					Iterator iter3 = tmap.keySet().iterator();
					while (iter3.hasNext()) {
						for (Integer temp : (Set<Integer>) ((HashMap) tmap.get((Integer) iter3.next())).keySet()) {
							int widthDots = heights[i1.intValue()];
							if (lineMax < widthDots * temp.intValue()) {
								lineMax = widthDots * temp.intValue();
							}
						}
					}
				}
			}
            // Overwrites the last line's leading zero feed with that height.
            page.chunks.set(0, new byte[] { (byte)0x1b, (byte)0x4a, (byte)lineMax });
			// Update line with correct alignment
			byte[] temp;
			// Only centre or right alignment with a nonzero cur_x yields a replacement position.
			if ((temp = alignmentPosition(cur_x)) != null) {
				page.chunks.set(pageIndex, temp);
			}
			// Select print direction
			if (settings.printDirection == 1) {
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x00 });
			} else if (settings.printDirection == 2) {
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x01 });
			} else if (settings.printDirection == 3) {
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x02 });
			} else if (settings.printDirection == 4) {
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x03 });
			}
			// Line spacing is sent as a single byte, in dots.
			attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x33, (byte)line_spacing});
			//  Initialize printable area
			int x1 = toDotsX(settings.printArea[0]);
			int y1 = toDotsY(settings.printArea[1]);
			int x2 = toDotsX(settings.printArea[2]);
			int y2 = toDotsY(settings.printArea[3]);
			// Each corner coordinate is split into low and high bytes, e.g. 576 gives 64 and 2.
			int lo_x1 = x1 % 256;
			int hi_x1 = x1 / 256;
			int lo_y1 = y1 % 256;
			int hi_y1 = y1 / 256;
			int lo_x2 = x2 % 256;
			int hi_x2 = x2 / 256;
			int lo_y2 = y2 % 256;
			int hi_y2 = y2 / 256;
			attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x57, (byte)lo_x1,
								(byte)hi_x1, (byte)lo_y1, (byte)hi_y1,
								(byte)lo_x2, (byte)hi_x2, (byte)lo_y2, (byte)hi_y2});
			//  Transfer accumulated bytes to main buffer
			buffer.addByteArray(attribute_data.toByteArray());
			int count;
			// Attribute setup must precede the line data; null entries in pages are skipped.
			for(count=0; count<pages.size(); count++) {
				page = (ByteStream)pages.get(count);
				if (page != null)
					buffer.addByteArray(page.toByteArray());
            }
    		buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
		} catch (Exception ex) {
			// Any exception is rewrapped as PrinterException 106 carrying the original message.
			throw new PrinterException(106, ex.getMessage());
		} finally {
			measuring = 0;
			drawing = 0;
		}
		// Returns the whole buffer, including anything appended by earlier calls.
		return buffer.toByteArray();
    }

    /**
     *  Renders an image
     */
    @SneakyThrows
    public final byte[] renderImage(ImageInfo imgInfo_)
    {
        // Images go directly into buffer; measuring is not set here, though the finally block
        // clears it anyway.
        drawing = 1;
        if ((settings.printDirection == 1) || (settings.printDirection == 3)) {
			printableWidth = toDotsX(settings.printArea[2]);
		} else {
			printableWidth = toDotsY(settings.printArea[3]);
		}
		try {
		    // Select print direction
			if (settings.printDirection == 1) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x00 });
			} else if (settings.printDirection == 2) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x01 });
			} else if (settings.printDirection == 3) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x02 });
			} else if (settings.printDirection == 4) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x03 });
			}
			//  Initialize printable area
			int x1 = toDotsX(settings.printArea[0]);
			int y1 = toDotsY(settings.printArea[1]);
			int x2 = toDotsX(settings.printArea[2]);
			int y2 = toDotsY(settings.printArea[3]);
			int lo_x1 = x1 % 256;
			int hi_x1 = x1 / 256;
			int lo_y1 = y1 % 256;
			int hi_y1 = y1 / 256;
			int lo_x2 = x2 % 256;
			int hi_x2 = x2 / 256;
			int lo_y2 = y2 % 256;
			int hi_y2 = y2 / 256;
			buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x57, (byte)lo_x1,
								(byte)hi_x1, (byte)lo_y1, (byte)hi_y1,
								(byte)lo_x2, (byte)hi_x2, (byte)lo_y2, (byte)hi_y2});
			// Add vertical offset
			if (settings.pageVerticalPosition > 0) {
				int y_dots = toDotsY(settings.pageVerticalPosition);
				int y_pages = y_dots / 255;
				for(int i=0; i<y_pages; i++) {
					buffer.addByteArray(commands.feedDots(255));
                }
				buffer.addByteArray(commands.feedDots(y_dots - (255 * y_pages)));
			}
			byte[] t = null;
			// Default indent used when the image carries no alignment of its own and alignMode is
			// left.
			int position1 = toDotsX(settings.pageHorizontalPosition);
            // bitmapRows returns null when the converter cannot produce split data; the image is
            // then omitted while the setup commands stay in buffer.
            if ((t = bitmapRows(imgInfo_, position1)) != null) {
                buffer.addByteArray(t);
            }
			buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
			measuring = 0;
			drawing = 0;
		}
    	return buffer.toByteArray();
    }

    /**
     *  Renders a prebuilt data block, such as a barcode image
     */
    public final byte[] renderBlock(byte[] sdata, int height, int width, int alignment, int textPosition)
         throws PrinterException
    {
        // A prebuilt block is written directly into buffer, after the same direction, area and
        // vertical offset setup as an image.
        drawing = 1;
        if ((settings.printDirection == 1) || (settings.printDirection == 3)) {
			printableWidth = toDotsX(settings.printArea[2]);
		} else {
			printableWidth = toDotsY(settings.printArea[3]);
		}
		try {
		    // Select print direction
			if (settings.printDirection == 1) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x00 });
			} else if (settings.printDirection == 2) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x01 });
			} else if (settings.printDirection == 3) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x02 });
			} else if (settings.printDirection == 4) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x54, (byte)0x03 });
			}
			//  Initialize printable area
			int x1 = toDotsX(settings.printArea[0]);
			int y1 = toDotsY(settings.printArea[1]);
			int x2 = toDotsX(settings.printArea[2]);
			int y2 = toDotsY(settings.printArea[3]);
			int lo_x1 = x1 % 256;
			int hi_x1 = x1 / 256;
			int lo_y1 = y1 % 256;
			int hi_y1 = y1 / 256;
			int lo_x2 = x2 % 256;
			int hi_x2 = x2 / 256;
			int lo_y2 = y2 % 256;
			int hi_y2 = y2 / 256;
			buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x57, (byte)lo_x1,
								(byte)hi_x1, (byte)lo_y1, (byte)hi_y1,
								(byte)lo_x2, (byte)hi_x2, (byte)lo_y2, (byte)hi_y2});
			// Add vertical offset
			if (settings.pageVerticalPosition > 0) {
				int y_dots = toDotsY(settings.pageVerticalPosition);
				int y_pages = y_dots / 255;
				for(int i=0; i<y_pages; i++) {
					buffer.addByteArray(commands.feedDots(255));
                }
				buffer.addByteArray(commands.feedDots(y_dots - (255 * y_pages)));
			}
			// Feed down to the record position
			int line_spacing = toDotsY(height) - toDotsY(settings.charHeight);
			if (line_spacing > 0) {
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)line_spacing});
			}
			// Text position -12 adds a further feed of the character height plus 6 dots.
			if (textPosition == -12) {
				line_spacing = toDotsY(settings.charHeight) + 6;
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)line_spacing });
			}
            // calculate offset
			int offset;
			// Alignment -2 centres and -3 right-justifies the given width within printableWidth; a
			// positive value is an absolute position converted to dots; anything else uses the
			// page horizontal position. E.g. width 200 in 512, centred, gives offset 156.
			if (alignment == -2) {
				offset = (printableWidth - width) / 2;
			} else if (alignment == -3) {
				offset = printableWidth - width;
			} else if (alignment > 0) {
				offset = toDotsX(alignment);
			} else {
				offset = toDotsX(settings.pageHorizontalPosition);
			}
			// A zero offset sends no positioning.
			if (offset != 0) {
				int lo = offset % 256;
				int hi = offset / 256;
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x24, (byte)0x00,
					(byte)0x00, (byte)0x1b, (byte)0x5c, (byte)lo, (byte)hi });
			}
			// The block bytes are appended unchanged, followed by a zero feed.
			buffer.addByteArray(sdata);
			buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
		        measuring = 0;
		        drawing = 0;
		}
		return buffer.toByteArray();
	}

    /**
     *  Renders a list of page data maps in page mode
     */
    public final byte[] renderPages(List pageRef, int PageMode) throws PrinterException
    {
		// Same reset as renderJob, but drawing is left as it was, so alignment chunks appear only
		// if drawing was already set.
		measuring = 1;
		widthScale = 1;
		heightScale = 1;
		codePage = settings.lineMode;
		fontIndex = settings.fontIndex;
		printMode = PageMode;
        attribute_data = new ByteStream();
        page = new ByteStream();
        page.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
        pages = new ArrayList();
        pages.add(page);
        // data keeps the text only when the list has exactly one map, and failed becomes 0 once
        // any map had text; together they decide whether anything is emitted.
        String data = "";
        String failed = "1";
		try {
			item = new HashMap();
			for (int x = 0; x < pageRef.size(); x++) {
			    // Each map must hold PrintData, which may be null or empty, and an Integer
			    // RecLineSpacing; a missing spacing throws and is reported as error 106.
			    Map mref = (Map)pageRef.get(x);
				String text = (String)mref.get("PrintData");
				if ((x == 0) && (pageRef.size() == 1)) {
					data = text;
				}
				lineSpacingDots = toDotsY(((Integer)(mref.get("RecLineSpacing"))).intValue());
				if ((text != null) && (!text.equals(""))) {
					// Lines are not flushed between maps, and each call appends another set of
					// init and setup commands to attribute_data.
					renderText(text, true);
					failed = "0";
				}
			}
			// When no map had text nothing is added to buffer, so the method then returns only
			// what buffer already held.
			if ((pages.size() > 0) && failed.equals("0") && ((pageRef.size() != 1) || (data.length() > 0))) {
				int line_spacing = toDotsY(settings.lineSpacing);
				int[] heights = settings.parseIntList(settings.charHeightSpec);
				settings.parseIntList(settings.baseText);
				// Last line height, computed as in renderJob from character heights and
				// width-scale keys.
				int lineMax = 1;
				// look at HashMap for maximum line size
				for (Integer i1 : (Set<Integer>) item.keySet()) {
					HashMap hm = (HashMap) item.get(i1);
					for (Iterator iter2 = hm.keySet().iterator(); iter2.hasNext();) {
						Integer i2 = (Integer) iter2.next();
						HashMap tmap = (HashMap) hm.get(i2);
						Iterator iter3 = tmap.keySet().iterator();
						while (iter3.hasNext()) {
							for (Integer temp : (Set<Integer>) ((HashMap) tmap.get((Integer) iter3.next()))
									.keySet()) {
								int widthDots = heights[i1.intValue()];
								if (lineMax < widthDots * temp.intValue()) {
									lineMax = widthDots * temp.intValue();
								}
							}
						}
					}
				}
				// Accumulate this page into the data returned
				totalHeight += lineMax;
				// The final line's width may raise max_y, which becomes the area's far edge.
				if (max_y < cur_x) {
					max_y = cur_x;
				}
				// With no counted characters the last line's leading feed chunk is removed rather
				// than set.
				if (item.size() > 0) {
			    	page.chunks.set(0, new byte[] { (byte)0x1b, (byte)0x4a, (byte)lineMax });
				} else {
			    	page.chunks.remove(0);
				}
				attribute_data.addByteArray(new byte[]{});
				attribute_data.addByteArray(new byte[]{});
				if (printMode == 258) {
					attribute_data.addByteArray(new byte[]{});
				} else {
					attribute_data.addByteArray(new byte[]{});
				}
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x33, (byte)line_spacing});
				// The area starts at the origin and spans the paper width by max_y, each split
				// into low and high bytes.
				int paper_width = toDotsX(settings.paperWidth);
				int lo_x2 = paper_width % 256;
				int hi_x2 = paper_width / 256;
				int lo_y2 = max_y % 256;
				int hi_y2 = max_y / 256;
				attribute_data.addByteArray(new byte[] { (byte)0x1b, (byte)0x57, (byte)0x00,
							(byte)0x00, (byte)0x00, (byte)0x00, (byte)lo_x2, (byte)hi_x2,
							(byte)lo_y2, (byte)hi_y2});
				//  Transfer accumulated bytes to main buffer
				buffer.addByteArray(attribute_data.toByteArray());
				int count;
				for(count=0; count<pages.size(); count++) {
					page = (ByteStream)pages.get(count);
					if (page != null)
						buffer.addByteArray(page.toByteArray());
                }
				buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
				buffer.addByteArray(new byte[]{});
				// The output ends with commands.enableStatusBack after the closing zero feed.
				buffer.addByteArray(commands.enableStatusBack());
			}
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
			measuring = 0;
		}
		return buffer.toByteArray();
    }

    /**
     *  Renders a string of text with embedded escape sequences
     */
    public final byte[] renderText(String data, boolean line_start) throws PrinterException
    {
	    // Each call starts left-aligned; atLineStart comes from the caller.
	    alignMode = 0;
		atLineStart = line_start;
		// Number of ordinary character bytes collected from text
		int characterCount = 0;
		// Printer width
	    int width = toDotsX(settings.paperWidth);
		// Commands and text in
		StringBuffer text = new StringBuffer(data);
		// A pending refresh is consumed once; it emits a zero feed only when printing directly.
		if (settings.needsRefresh) {
			settings.needsRefresh = false;
			if (measuring == 0) {
				buffer.addByteArray(commands.feedDots(0));
			}
		}
		// reload station format
		if (measuring == 0) {
			fontIndex = settings.fontIndex;
		}
		if (measuring == 0) {
			buffer.addByteArray(commands.selectRotation(rotation));
	    }
		// In measuring mode the init, clear and setup sequences go to attribute_data so they
		// precede all page lines; directly they go to buffer ahead of the text.
		if (measuring == 0) {
			buffer.addByteArray(initCommands());
		} else {
			attribute_data.addByteArray(initCommands());
		}
		if (measuring == 0) {
			buffer.addByteArray(clearPage());
		} else {
			attribute_data.addByteArray(clearPage());
    	}
		if (measuring == 0) {
			buffer.addByteArray(printerSetup());
		} else {
			attribute_data.addByteArray(printerSetup());
		}
		// Number of characters in text to print
		int length = text.length();
		heightScale = 1;
		widthScale = 1;
		// length and text can grow inside the loop when tL or bL sequences splice buffer contents
		// in.
		for (int i = 0; i < length; i++) {
			// The current character
			char c = text.charAt(i);
			// Is it the end-of-line '\n'?
			if (c == '\n') {
				// In measuring mode a second '\n' in a row adds the newline itself to the page
				// before the line is closed.
				if (measuring == 1) {
					if ((i > 0) && (text.charAt(i - 1) == c)) {
						page.addChar(c);
                    }
				}
				if (measuring == 0) {
					// Directly, the pending right-justify placeholder is filled before the newline
					// is written; in measuring mode the line is closed by flushPage instead.
					fixMarker();
                    buffer.addString("\n");
				} else {
					flushPage();
				}
				charsOnLine = 0;
				tabX = 0;
				// Is it immediately followed by '\r'?
				if ((i < (length - 1)) && (text.charAt(i + 1) == '\r')) {
					// if so, skip over it
					i++;
				}
				atLineStart = true;
				byteCount += sink.calculateCost(2, 1);
			} else if (c == '\r') {
				// A lone '\r' ends the line
				if (charsOnLine != 0) {
					if (!(((i < (length - 1)) && (text.charAt(i + 1) == '\n')))) {
						if (measuring == 0) {
							buffer.addString("\n");
						} else {
							page.addString("\n");
						}
						if (measuring == 0) {
							buffer.addByteArray(initCommands());
						} else {
							page.addByteArray(initCommands());
						}
						charsOnLine = 0;
						tabX = 0;
					}
				}
				atLineStart = true;
			} else if (c == '\t') {
				// Tabs stop every eight character widths: with width 12, position 50 moves to 96
				// and 96 moves to 192. Eight characters are counted toward the cost.
				int charWidth = settings.parseIntList(settings.charWidthSpec)[fontIndex];
				if (measuring == 0) {
					tabX = (((tabX / (charWidth << 3)) + 1) * charWidth) << 3;
					buffer.addString("\t");
				} else {
					cur_x = (((cur_x / (charWidth << 3)) + 1) * charWidth) << 3;
					page.addString("\t");
				}
				characterCount += 8;
			} else if (text.toString().startsWith("\u001b|tL", i)) {
				// Inserts sink's text buffer right after the four-character sequence; i is left on
				// its last character, so the loop continues with the inserted text, which is
				// parsed like any other, escapes included.
				text.insert(i + 4, sink.textBuffer.toString());
				length = text.length();
				i += 3;
			} else if (text.toString().startsWith("\u001b|bL", i)) {
				// Same splice for sink's barcode buffer.
				text.insert(i + 4, sink.barcodeBuffer.toString());
				length = text.length();
				i += 3;
			} else if (text.toString().startsWith("\u001b|", i)) {
				// parseEscape starts after ESC| and reports in format[0] how many characters past
				// the ESC it used, the bar included; adding it leaves i on the last consumed
				// character.
				int[] format = new int[1];
				if (measuring == 0) {
					buffer.addByteArray(parseEscape(text.toString(), i + 2, format));
				} else {
					page.addByteArray(parseEscape(text.toString(), i + 2, format));
                }
				i += format[0];
			} else { // standard character
				int charWidth = settings.parseIntList(settings.charWidthSpec)[fontIndex];
				try {
					Character ch = new Character(c);
					char[] t;
					// Single or double byte in the target charset
					if ((t = new String(ch.toString().getBytes(charsetName), "8859_1").toCharArray()).length < 2) {
						charBytes = 1;
					} else {
						charBytes = 2;
						charWidth = charWidth << 1;
					}
					if (measuring == 1) {
						// Wraps when the character would pass printableWidth: with printableWidth
						// 512, cur_x 500 and a 24-dot character, the line is closed and the new
						// one starts at 24.
						if ((cur_x + (charWidth * heightScale)) > printableWidth) {
							flushPage();
							cur_x = charWidth * heightScale;
						} else {
							cur_x += (charWidth * heightScale);
						}
						int bytes = charBytes;
						// Count this character by font, code page, bytes and scale
						try {
							HashMap newCodePageEntry = new HashMap();
							HashMap newBytesEntry = new HashMap();
							HashMap newWidthEntry = new HashMap();
							HashMap fontEntry;
							if ((fontEntry = (HashMap) item.get(fontIndex)) == null) {
								newWidthEntry.put(heightScale, 1);
								newBytesEntry.put(widthScale, newWidthEntry);
								newCodePageEntry.put(bytes, newBytesEntry);
								HashMap newFontEntry;
								(newFontEntry = new HashMap()).put(codePage, newCodePageEntry);
								item.put(fontIndex, newFontEntry);
							} else {
								HashMap codePageEntry;
								if ((codePageEntry = (HashMap) fontEntry.get(codePage)) == null) {
									newWidthEntry.put(heightScale, 1);
									newBytesEntry.put(widthScale, newWidthEntry);
									HashMap createdEntry;
									(createdEntry = new HashMap()).put(bytes, newBytesEntry);
									fontEntry.put(codePage, createdEntry);
									item.put(fontIndex, fontEntry);
								} else {
									HashMap bytesEntry;
									if ((bytesEntry = (HashMap) codePageEntry.get(bytes)) == null) {
										newWidthEntry.put(heightScale, 1);
										HashMap createdEntry;
										(createdEntry = new HashMap()).put(widthScale, newWidthEntry);
										codePageEntry.put(bytes, createdEntry);
										fontEntry.put(codePage, codePageEntry);
										item.put(fontIndex, fontEntry);
									} else {
										HashMap widthEntry;
										if ((widthEntry = (HashMap) bytesEntry.get(widthScale)) == null) {
											HashMap createdEntry;
											(createdEntry = new HashMap()).put(heightScale, 1);
											bytesEntry.put(widthScale, createdEntry);
											codePageEntry.put(bytes, bytesEntry);
											fontEntry.put(codePage, codePageEntry);
											item.put(fontIndex, fontEntry);
										} else {
											Integer count;
											if ((count = (Integer) widthEntry.get(heightScale)) == null) {
												widthEntry.put(heightScale, 1);
												bytesEntry.put(widthScale, widthEntry);
												codePageEntry.put(bytes, bytesEntry);
												fontEntry.put(codePage, codePageEntry);
												item.put(fontIndex, fontEntry);
											} else {
												Integer incremented = count.intValue() + 1;
												widthEntry.put(heightScale, incremented);
												bytesEntry.put(widthScale, widthEntry);
												codePageEntry.put(bytes, bytesEntry);
												fontEntry.put(codePage, codePageEntry);
												item.put(fontIndex, fontEntry);
											}
										}
									}
								}
							}
                        } catch(Exception ex) {
    					    throw new PrinterException(106, ex.getMessage());
                        }
					} else {
						// Direct mode: tabX tracks the position, a mark to the right of it belongs
						// to an earlier line and is dropped, and after a mark each character's
						// width adds to markOffset for fixMarker.
						tabX += charWidth * heightScale;
						if (tabX >= width) {
							byteCount += sink.calculateCost(2, 1);
						}
						if (tabX < markX) {
							markOffset = 0;
							markX = 0;
						}
						if (markX > 0) {
							markOffset += charWidth * heightScale;
						}
					}
					// Each reread char stands for one encoded byte and is appended as such.
					for (int j = 0; j < t.length; j++) {  // 8859_1 maps each char to one byte
						characterCount++;
						if (measuring == 0) {
                            buffer.addByte((byte)t[j]);
                        } else {
							page.addByte((byte)t[j]);
                        }
					}
				} catch (UnsupportedEncodingException ex) {
				}
				// Increment number of printable characters on current line
				charsOnLine++;
				// Also reached when charsetName is unsupported; the character's bytes are then
				// dropped but it still counts in charsOnLine.
				atLineStart = false;
			}
		}
		if (charsOnLine != 0) {
			charsOnLine = 0;
		}
		// Cost for all character bytes collected in this call.
		byteCount += sink.calculateCost(1, characterCount);
        return buffer.toByteArray();
    }

    /**
     *  Parse an escape sequence; format[0] receives the number of characters consumed.
     */
	private byte[] parseEscape(String text, int i, int[] format) throws PrinterException
    {
	    int j;
		// Number of characters consumed
		int length = 1;
		ByteStream output = new ByteStream();
		// Numeric value, if any, before the sequence letters
		int argument = 0;
 		// Is a numeric value part of this sequence?
 		boolean hasArgument = false;
		// Cleared by sequences that need no further processing
        boolean normal = true;
		// First stage: either digits or a sequence that takes no argument; once digits are read,
		// the letters are matched in the second stage.
		if(i <= (text.length() - 1)) {
			if ((text.charAt(i) >= '0') && (text.charAt(i) <= '9')) {
			    try {
			        // Reads at most ten digits.
			        for (j = i;(j < (i + 10)) && (j < text.length()); j++) {
			            // Read integer argument
			            char ch = text.charAt(j);
			            if ((ch < '0') || (ch > '9')) {
			                break;
                        }
			            argument = argument * 10 + (ch - '0');
                    }
			        // Number of characters as digits
			        length += j - i;
			        // Point past last digit
			        i = j;
			        hasArgument = true;
			    } catch (Throwable t) {
			        format[0] = 1;
			        return output.toByteArray();
                }
			} else if (text.startsWith("sL", i)) {
				// sL, iC, tbC, tpC and their ! forms are consumed with no output.
				length += 2;
				normal = false;
			} else if (text.startsWith("bC", i)) {
				length += 2;
				// bC and rvC emit fixed command bytes; their ! forms use the commands builder.
				output.addByteArray(new byte[]{ (byte)0x1b, (byte)0x47, (byte)0x01 });
				normal = false;
			} else if (text.startsWith("!bC", i)) {
				length += 3;
				output.addByteArray(commands.doubleStrikeOff());
				normal = false;
			} else if (text.startsWith("iC", i)) {
				length += 2;
				normal = false;
			} else if (text.startsWith("!iC", i)) {
				length += 3;
				normal = false;
			} else if (text.startsWith("rvC", i)) {
				length += 3;
				output.addByteArray(new byte[]{ (byte)0x1d, (byte)0x42, (byte)0x01 });
				normal = false;
			} else if (text.startsWith("!rvC", i)) {
				length += 4;
				output.addByteArray(commands.disableReverseVideo());
				normal = false;
			} else if (text.startsWith("tbC", i)) {
				length += 3;
				normal = false;
			} else if (text.startsWith("!tbC", i)) {
				length += 4;
				normal = false;
			} else if (text.startsWith("tpC", i)) {
				length += 3;
				normal = false;
			} else if (text.startsWith("!tpC", i)) {
				length += 4;
				normal = false;
			} else if (text.startsWith("cA", i)) {
				length += 2;
				output.addByteArray(commands.setJustifyCenter());
				alignMode = 1;
				normal = false;
			} else if (text.startsWith("rA", i)) {
				length += 2;
				// Right justification is sent directly at a line start or while measuring;
				// mid-line in direct mode a zero position placeholder is written and the mark is
				// recorded at the current tabX, for fixMarker to fill at the newline.
				if ((charsOnLine == 0) || (measuring == 1)) {
					output.addByteArray(commands.setJustifyRight());
				} else {
					// Placeholder position, filled in by fixMarker at end of line
					output.addByteArray(new byte[] { (byte)0x1b, (byte)0x5c, (byte)0x00, (byte)0x00 });
					markX = tabX;
					markOffset = 0;
                }
				alignMode = 2;
				normal = false;
			} else if (text.startsWith("N", i)) {
				length += 1;
				// N resets formatting, alignment and both scales.
				output.addByteArray(initCommands());
				alignMode = 0;
				heightScale = 1;
				widthScale = 1;
				normal = false;
			}
		}
	    // Second stage: sequences that may carry a numeric argument.
	    if (normal) {
			if (text.startsWith("P", i)) {
				// Cuts are skipped while measuring, consuming the letter.
				if (measuring != 0) {
					format[0] = length + 1;
					return output.toByteArray();
				}
				// A missing argument or one over 100 means 100.
				if (!hasArgument || (argument > 100)) {
					argument = 100;
				}
				length++;
				// A partial line is ended before the cut.
				if (charsOnLine != 0) {
					output.addString("\n");
					charsOnLine = 0;
				}
				output.addByteArray(commands.cutPaper(argument));
				byteCount += sink.calculateCost(3, 1);
				atLineStart = true;
			} else if (text.startsWith("fP", i)) {
                if (measuring != 0) {
					format[0] = length + 2;
					return output.toByteArray();
				}
				if (!hasArgument || (argument > 100)) {
					argument = 100;
				}
				length += 2;
				if (!atLineStart) {
					output.addByteArray(commands.feedDots(0));
				}
				// GS V: full cut at 100%, partial cut otherwise
				int cutType;
				// An argument of 0 also selects the full cut byte 65; e.g. 50 gives the partial
				// cut byte 66.
				if ((argument != 0) && (argument != 100)) {
					if ((argument <= 0) || (argument >= 100)) {
						throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
					}
					cutType = 66;
				} else {
					cutType = 65;
				}
				output.addByteArray(new byte[] { (byte)0x1d, (byte)0x56, (byte)cutType, (byte)0x00 });
				byteCount += sink.calculateCost(4, 1);
				atLineStart = true;
			} else if (text.startsWith("sP", i)) {
			    if (!hasArgument || (argument > 100)) {
			        argument = 100;
                }
			    length += 2;
			    // sP feeds zero dots and cuts, whatever the measuring flag.
			    output.addByteArray(commands.feedDots(0 * sink.getHorizontalRatio()));
				output.addByteArray(commands.cutPaper(argument));
				atLineStart = true;
			} else if (text.startsWith("B", i)) {
				length++;
				// With a station flag set, and unless this is argument 21 while measuring, B
				// prints through buildPrintCommand; in measuring mode or with rotation 258 or 257
				// it is skipped, consuming three characters.
				if ((settings.stationFlag != 0) && ((measuring != 1) || (argument != 21))) {
					if ((measuring == 1) || (settings.rotation == 258) || (settings.rotation == 257)) {
						format[0] = 3;
						return output.toByteArray();
					}
					if (!atLineStart) {
						output.addByteArray(commands.feedDots(0));
					}
					output.addByteArray(commands.buildPrintCommand(argument, settings.stationFlag));
					byteCount += sink.calculateCost(7, 1);
				} else {
					// Otherwise B prints a stored image: arguments at or below 0, or above
					// lastImageIndex and below 900, are ignored with three characters consumed;
					// indexes missing from the table produce nothing.
					if ((argument <= 0) || ((argument > sink.lastImageIndex) && (argument < 900))) {
						format[0] = 3;
						return output.toByteArray();
					}
					if (sink.imageInfoTable.containsKey(new Integer(argument))) {
						ImageInfo imgInfo = (ImageInfo)sink.imageInfoTable.get(new Integer(argument));
						output.addByteArray(commands.feedDots(0));
						if (measuring == 1) {
							// Measuring: the current line is closed first, then the raster image
							// goes into the page with its position reset after it; totalHeight and
							// max_y account for its size.
							flushPage();
							int position = 0;
							if (item.size() == 0) {
								position = toDotsX(settings.pageHorizontalPosition);
							}
							byte[] t = rasterImage(imgInfo, position);
							output.addByteArray(t);
                            byteCount += sink.calculateCost(6, t.length);
                            // Reset image offset
							output.addByteArray(new byte[] { (byte)0x1b, (byte)0x24, (byte)0x00,
								(byte)0x00, (byte)0x1b, (byte)0x5c, (byte)0x00, (byte)0x00 });
							totalHeight = totalHeight + imgInfo.offsetY + 1;
							position = imgInfo.sizeX * sink.getVerticalRatio();
							if (max_y < position) {
								max_y = position + 1;
							}
						} else {
							// Direct: a partial line is ended, then settings builds the image
							// data.
							if (!atLineStart) {
								output.addByteArray(commands.feedDots(0));
							}
							byte[] t = settings.buildImageData(imgInfo, true);
							output.addByteArray(t);
                            byteCount += sink.calculateCost(6, t.length);
                        }
						output.addByteArray(commands.feedDots(0));
					}
				}
				charsOnLine = 0;
				atLineStart = true;
			} else if (text.startsWith("lF", i)) {
				length += 2;
				// lF defaults to one line and caps values over 10000 at 9999.
				if (!hasArgument) {
					argument = 1;
                }
                if (argument > 10000) {
                    argument = 9999;
                }
				if (measuring == 0) {
					output.addByteArray(commands.lineFeed(argument));
				} else {
					// While measuring, one line less is fed here because flushPage adds the feed
					// for the last line.
					if ((argument - 1) > 0) {
						page.addByteArray(commands.lineFeed(argument - 1));
                    }
					flushPage();
				}
				charsOnLine = 0;
				atLineStart = true;
			} else if (text.startsWith("uF", i)) {
				length += 2;
				if (!hasArgument) {
					argument = 1;
                }
                if (argument > 10000) {
                    argument = 9999;
                }
				// Feed in steps of at most 255 dots
				int line_spacing = toDotsY(argument) * sink.getHorizontalRatio();
				int num_lines = line_spacing / 255;
				int count;
                for (count = 0; count < num_lines; count++) {
                    output.addByteArray(commands.feedDots(255));
				}
				output.addByteArray(commands.feedDots(line_spacing - (255 * num_lines)));
				charsOnLine = 0;
				atLineStart = true;
			} else if (text.startsWith("rF", i)) {
				length += 2;
				// rF sends its argument, default 1, as the single count byte.
				output.addByteArray(new byte[] { (byte)0x1b, (byte)0x65, (byte)(hasArgument ? argument : 1) });
				charsOnLine = 0;
				atLineStart = true;
			} else if (text.startsWith("E", i)) {
				// Pass the following characters through unchanged
				if (!hasArgument) {
					argument = 1;
				} else if (argument > 999) {
					argument = 999;
				}
				// The count is clipped to the characters left: ESC|3E followed by abc copies abc
				// and adds 4 to length for the count and the E; if the text ends early, fewer are
				// taken.
				if (text.length() <= (i + argument)) {
					argument = text.length() - 1 - i;
				}
				length += argument + 1;
				if (argument > 0) {
					output.addByteArray(text.substring(i + 1, (i + argument) + 1).getBytes());
				}
			} else if (text.startsWith("R", i)) {
				// The argument gives how many characters after the R form the barcode
				// specification.
				inBarcode = true;
				if (!hasArgument) {
					argument = 1;
				} else if (argument > 999) {
					argument = 999;
				}
				boolean error = false;
				ByteStream buffer1 = new ByteStream();
    			try {
					// Exceptions in this block, including the unsupported-barcode and PDF417
					// errors, are caught below and only suppress the barcode.
					if (!settings.supportsBarcode) {
						throw new PrinterException(106, "Barcode is not supported.");
					}
					BarcodeSpec inSpec = new BarcodeSpec(symbologyList, mapMode, sink);
					// Parse barcode spec
					inSpec.parse(text.substring(i + 1, (i + argument) + 1));
					if (inSpec.symbology == 201) {
                        throw new PrinterException(106, "PDF417 is not supported.");
					}
					if (!atLineStart && (measuring == 0)) {
						output.addByteArray(commands.feedDots(0));
					}
					if (measuring == 0) {
						// In direct mode the spec's alignment selects left, centre or right
						// justification or, when zero or more, a left margin.
						if (inSpec.alignment == -1) {
							buffer1.addByteArray(commands.setJustifyLeft());
						} else if (inSpec.alignment == -2) {
							buffer1.addByteArray(commands.setJustifyCenter());
						} else if (inSpec.alignment == -3) {
							buffer1.addByteArray(commands.setJustifyRight());
						} else if (inSpec.alignment >= 0) {
							buffer1.addByteArray(commands.setLeftMargin(inSpec.alignment));
						}
					}
					// y2 is the current font's character height, used for the offsets and feeds
					// around the symbol.
					int y2 = settings.parseIntList(settings.charHeightSpec)[fontIndex];
					if (inSpec.symbology != 204) {
						// Top margin
						int line_spacing = inSpec.height - y2;
						if ((measuring == 1) && (line_spacing > 0)) {
							buffer1.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)line_spacing});
                        }
						if ((measuring == 1) && ((inSpec.textPosition % 48) == 1)) {
							buffer1.addByteArray(new byte[]{});
                        }
					}
					BarcodeCommands t = new BarcodeCommands(connection, unicodeMode);
					// Symbology 204 is built through encodeQrCode; queryDimensions is called first
					// so that getHeight can size the feed after the symbol.
					if (inSpec.symbology == 204) {
						t.queryDimensions(inSpec.data.getBytes(charsetName), inSpec.data.getBytes(charsetName).length, inSpec.width);
						if (measuring == 1) {
							// Move up before the symbol
							buffer1.addUnsignedByte(0x1d);
							buffer1.addChar('\\');
							buffer1.addUnsignedByte((char) -(y2 - 3 - 8) % 256);
							buffer1.addUnsignedByte((char) -(y2 - 3 - 8) / 256);
						}
						buffer1.addByteArray(BarcodeCommands.encodeQrCode(inSpec.data.getBytes(charsetName), inSpec.data.getBytes(charsetName).length, inSpec.width, settings.qrErrorLevel));
						if (measuring == 1) {
							// Feeds back down past the symbol in steps of at most 255 dots: y2 24
							// and height 300 give 323, sent as 255 then 68.
							int remaining = y2 - 3 + t.getHeight() + 2;
							int dots;
							do {  // go down using line feeds
								if (255 < remaining) {
									dots = 255;
								} else {
									dots = remaining;
                                }
								buffer1.addUnsignedByte(0x1b);
								buffer1.addChar('J');
								buffer1.addUnsignedByte(dots);
							} while ((remaining -= dots) != 0);
						}
					} else {
						byte[] t1 = t.encodeBarcode(inSpec.data, inSpec.symbology, inSpec.height, inSpec.width, inSpec.textPosition, fontIndex);
						// With drawing set, a positive absolute alignment becomes an explicit
						// position; centre and right rely on the justification already sent.
						if (drawing == 1) {
							int position = 0;
							if ((inSpec.alignment != -2) && (inSpec.alignment != -3) && (inSpec.alignment > 0)) {
								position = toDotsX(inSpec.alignment);
							}
							if (position != 0) {
								int lo = position % 256;
								int hi = position / 256;
								buffer1.addByteArray(new byte[] { (byte)0x1b,(byte)0x24,(byte)0x00,(byte)0x00,
												 (byte)0x1b,(byte)0x5c,(byte)lo,(byte)hi });
							}
						}
						buffer1.addByteArray(t1);
						// Measuring: a feed of y2, height and width bookkeeping, then the line is
						// closed.
						if (measuring == 1) {
							buffer1.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)y2 });
							totalHeight = totalHeight + inSpec.height + 1;
							if (max_y < t.getWidth()) {
								max_y = t.getWidth() + 1;
							}
							flushPage();
						}
						if ((measuring == 1) && ((inSpec.textPosition % 48) == 2)) {
							buffer1.addByteArray(new byte[]{});
                        }
						// Restores the text justification that was active before the barcode.
						if (alignMode == 0) {
							buffer1.addByteArray(commands.setJustifyLeft());
						} else if (alignMode == 1) {
							buffer1.addByteArray(commands.setJustifyCenter());
						} else if (alignMode == 2) {
                            buffer1.addByteArray(commands.setJustifyRight());
						}
					}
					// Margin and status settings are reset after each barcode that builds without
					// error.
					buffer1.addByteArray(commands.setLeftMargin(0));
					buffer1.addByteArray(commands.enableStatusBack());
				} catch (Exception ex) {
                    error = true;
                    inBarcode = false;
                }
                // Output the barcode only if it was built without error
                if (!error) {
                    output.addByteArray(buffer1.toByteArray());
                    byteCount += sink.calculateCost(5, 1);
                }
				// The specification is consumed whether or not the barcode succeeded.
				length += argument + 1;
				inBarcode = false;
				atLineStart = true;
			} else if (text.startsWith("fT", i)) {
				// Without a number, fT consumes only the bar, leaving the letters to print as
				// text.
				if (!hasArgument) {
					format[0] = 1;
					return output.toByteArray();
				}
				int font;
				// Arguments 0 and 1 both select font 0, and 2 and 3 select 1 and 2; any other
				// value throws error 106.
				if (argument == 0) {
					font = 0;
				} else if (argument == 1) {
					font = 0;
				} else if (argument == 2) {
					font = 1;
				} else if (argument == 3) {
					font = 2;
				} else {
					throw new PrinterException(106, "The input value is wrong.");
				}
				fontIndex = font;
				length += 2;
				output.addByteArray(commands.selectFont(font));
				// The font change is also applied to settings through selectStation.
				settings.selectStation(font);
			} else if (text.startsWith("uC", i)) {
				length += 2;
				if (!hasArgument) {
					argument = 1;
				}
				output.addByteArray(commands.setUnderline(argument));
			} else if (text.startsWith("rC", i)) {
				length += 2;
				if (!hasArgument) {
					// rC with no argument or with 2 selects the second colour; any other value
					// selects the first.
					output.addByteArray(commands.selectCharacterColor2());
				} else {
					switch (argument) {
						case 2:
							output.addByteArray(commands.selectCharacterColor2());
							break;
						default:
							output.addByteArray(commands.selectCharacterColor1());
							break;
					}
				}
			} else if (text.startsWith("sC", i)) {
				// sC and fC are consumed without output.
				length += 2;
			} else if (text.startsWith("C", i)) {
				length++;
				int widthFactor = 1;
				int heightFactor = 1;
    			// Cases 1 to 4 set the GS ! size bits and the scales, e.g. 4 gives 0x11 and both
    			// scales 2. Any other value, including no argument, consumes only the bar.
    			switch (argument) {
					case 1:
						heightScale = 1;
						widthScale = 1;
						break;
					case 2:
						widthFactor = 2;
						heightScale = 2;
						widthScale = 1;
						break;
    				case 3:
    					heightFactor = 2;
						widthScale = 2;
    					heightScale = 1;
						break;
					case 4:
						widthFactor = 2;
						heightFactor = 2;
						heightScale = 2;
						widthScale = 2;
						break;
                    default:
               			format[0] = 1;
                        return output.toByteArray();
                }
				// GS ! character size
				byte output1[] = {(byte)0x1d, (byte)'!', (byte)0x00};  // normal
				if (widthFactor == 2) {
					output1[2] |= 0x10;
				}
				if (heightFactor == 2) {
					output1[2] |= 0x01;
				}
				output.addByteArray(new String(output1).getBytes());
			} else if (text.startsWith("hC", i)) {
				length += 2;
				if (!hasArgument) {
					argument = 1;
                }
				// hC sends the new horizontal value with the stored vertical one, records it and
				// sets heightScale.
				output.addByteArray(commands.setCharacterScale(argument, fontHeight));
				fontWidth = argument;
				heightScale = argument;
			} else if (text.startsWith("vC", i)) {
				length += 2;
				if (!hasArgument) {
					argument = 1;
                }
				// vC sends the stored horizontal value with the new vertical one, records it and
				// sets widthScale.
				output.addByteArray(commands.setCharacterScale(fontWidth, argument));
				fontHeight = argument;
				widthScale = argument;
			} else if (text.startsWith("fC", i)) {
				length += 2;
			}
		}
	    // Unmatched letters leave length covering only the bar and any digits, so those letters
	    // print as text.
	    format[0] = length;
		return output.toByteArray();
    }

	private int toDotsX(int size)
	{
		// Converts a size in the configured map mode to dots through sink, so configure must have
		// run first.
		return sink.scaleHorizontal(mapMode, 1, size);
    }

	private int toDotsY(int size)
	{
       return sink.scaleVertical(mapMode, 1, size);
    }

	/**
	 * To build the character commands
	 */
    private byte[] initCommands() throws PrinterException
    {
       	ByteStream buffer1 = new ByteStream();
        // Zeroing both values keeps later hC and vC from resending sizes set before the reset.
        fontWidth = 0;
		fontHeight = 0;
        buffer1.addByteArray(commands.setCharacterScale(fontWidth, fontHeight));
        buffer1.addByteArray(commands.setJustifyLeft());
        buffer1.addByteArray(commands.doubleStrikeOff());
        buffer1.addByteArray(commands.disableUnderline());
        buffer1.addByteArray(commands.selectCharacterColor1());
        buffer1.addByteArray(commands.disableReverseVideo());
        return buffer1.toByteArray();
    }

    private byte[] clearPage()
    {
		ByteStream buffer1 = new ByteStream();
		buffer1.addByteArray((byte[]) null);
		return buffer1.toByteArray();
    }

    public final void setSettings(ReceiptPrinter settings_)
    {
		settings = settings_;
    }

    private byte[] printerSetup()
    {
       	ByteStream buffer1 = new ByteStream();
		// The horizontal and vertical resolutions are sent as single bytes.
		int max_x = sink.getHorizontalDpi();
		int max_y = sink.getVerticalDpi();
		buffer1.addByteArray(new byte[] { (byte)0x1d, (byte)0x50, (byte)max_x, (byte)max_y });
		// Set line-spacing dots.
		int line_spacing = settings.lineSpacing;
		line_spacing = toDotsY(line_spacing);
		buffer1.addByteArray(new byte[] { (byte)0x1b, (byte)0x33, (byte)line_spacing });
        // Set character set font
		try {
			// Failures to select the font or set right spacing are ignored so that setup
			// continues.
			buffer1.addByteArray(commands.selectFont(settings.fontIndex));
		} catch (PrinterException ex) {
		}
		try {
			buffer1.addByteArray(commands.setRightSpacing(settings.rightSpacing));
		} catch (PrinterException ex) {
		}
		// When the masked rotation bits equal 259 and no page jobs are pending, a fixed ESC { 1 is
		// sent; otherwise commands.disableUpsideDown is used.
		if ((settings.rotation & 0x103) == 259) {
			if (settings.pendingPageJobs.size() == 0) {
				buffer1.addByteArray(new byte[]{ (byte)0x1b, (byte)0x7b, (byte)0x01 });
			} else {
		    	buffer1.addByteArray(commands.disableUpsideDown());
            }
		} else {
	    	buffer1.addByteArray(commands.disableUpsideDown());
        }
        buffer1.addByteArray(null);
		// Line mode 932 selects kanji code system 1; other modes select 0 and then one of two FS
		// sequences, the first for 936, 950 and 949.
		if (settings.lineMode == 932) {
			buffer1.addByteArray(commands.setKanjiCodeSystem(1));
		} else {
			buffer1.addByteArray(commands.setKanjiCodeSystem(0));
			if ((settings.lineMode == 936) || (settings.lineMode == 950) || (settings.lineMode == 949)) {
				buffer1.addByteArray(new byte[] { (byte)0x1c, (byte)0x26 });
			} else {
		    	buffer1.addByteArray(new byte[] { (byte)0x1c, (byte)0x2e });
            }
	    }
        // A width scale of 2 in settings switches to the second character colour.
        if (settings.widthScale == 2) {
			buffer1.addByteArray(commands.selectCharacterColor2());
        }
        return buffer1.toByteArray();
    }

    /**
     *  Close the current page-mode line: feed by the line height, set the
     *  alignment of the line and start a new line buffer.
     */
    private void flushPage()
    {
    	// x keeps the line width from before cur_x is reset, for alignmentPosition.
    	int x = cur_x;
        // Nothing happens when no characters were counted, unless a barcode is being placed at a
        // line start.
        if (!((item.size() > 0) || (atLineStart && inBarcode))) {
            return;
        }
        // Update max_y
        if (max_y < cur_x) {
            max_y = cur_x;
        }
        // Find maximum scale of items
        int t = 1;
        // t becomes the largest width-scale key in item, the level just above the counts.
        for (Integer i1 : (Set<Integer>) item.keySet()) {
            HashMap hm = (HashMap) item.get(i1);
            for (Iterator iter2 = hm.keySet().iterator(); iter2.hasNext();) {
			    Integer i2 = (Integer)iter2.next();
				HashMap tmap = (HashMap) hm.get(i2);
				Iterator iter3 = tmap.keySet().iterator();
				while (iter3.hasNext()) {
					for (Integer i_j : (Set<Integer>) ((HashMap) tmap.get((Integer) iter3.next())).keySet()) {
		              if (t < i_j.intValue()) {
		                  t = i_j;
                      }
                  }
                }
            }
        }
        // The feed is line spacing plus 3 dots per extra scale step: spacing 30 and t 2 give 33;
        // at a line start inside a barcode only the 3 dots remain.
        int feed = lineSpacingDots + ((t * 3) - 3);
        if (atLineStart && inBarcode) {
            feed -= lineSpacingDots;
        }
        page.addByteArray(new byte[] { ((byte)0x1b), ((byte)0x4a), ((byte)feed)});
        pages.set(pages.size() - 1, page);
        cur_x = 0;
		// Maximum item size on the line
      	int k = 1;
		// k is the largest character height times width-scale key, as in renderJob; e.g. 24 and 2
		// give 48, which replaces the line's leading feed.
		int[] heights = settings.parseIntList(settings.charHeightSpec);
		for (Integer i1 : (Set<Integer>) item.keySet()) {
            HashMap hm = (HashMap) item.get(i1);
            for (Iterator iter2 = hm.keySet().iterator(); iter2.hasNext();) {
			    Integer i2 = (Integer)iter2.next();
                HashMap tmap = (HashMap) hm.get(i2);
                Iterator iter3 = tmap.keySet().iterator();
				while (iter3.hasNext()) {
					for (Integer i_j : (Set<Integer>) ((HashMap) tmap.get((Integer) iter3.next())).keySet()) {
						int widthDots = heights[i1.intValue()];
		                if (k < widthDots * i_j.intValue()) {
		                    k = widthDots * i_j.intValue();
                        }
                    }
                }
            }
		}
		page.chunks.set(0, new byte[] { (byte)0x1b, (byte)0x4a, (byte)k });
		// Update line with correct alignment
		byte[] temp;
		// Alignment is patched into the chunk at pageIndex only while drawing.
		if ((drawing == 1) && ((temp = alignmentPosition(x)) != null)) {
			page.chunks.set(pageIndex, temp);
		}
		// Counts start over, and a new line begins with a zero feed and, when drawing, a zero
		// position chunk at index 1, which pageIndex then points to.
		item = new HashMap();
        totalHeight += k;
		page = new ByteStream();
		pages.add(page);
		page.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)0x00 });
		if (drawing == 1) {
			page.addByteArray(new byte[] { (byte)0x1b, (byte)0x24, (byte)0x00, (byte)0x00,
				(byte)0x1b, (byte)0x5c, (byte)0x00, (byte)0x00 });
		}
		pageIndex = 1;
    }

    /**
     *  Fill in the position of the last right-justify placeholder so that
     *  the text after the mark ends at the right edge of the paper.
     */
    private void fixMarker()
    {
		// Marker is ignored if equal to zero
		if (markX == 0) {
			return;
		}
		// Gap to the left of the text after the mark: paper width less the mark position and the
		// width written after it; e.g. 576 - 200 - 120 = 256, stored as bytes 0 and 1.
		int markerColumn = toDotsX(settings.paperWidth);
		markerColumn = markerColumn - markX - markOffset;
		// No need to move forward
		if (markerColumn <= 0) {
			return;
		}
		// Searches buffer backward for the most recent still-zero four-byte placeholder and
		// replaces only that one.
		for (int i = buffer.chunks.size() - 1; i >= 0; i--) {
			byte[] bytes = (byte[])buffer.chunks.elementAt(i);
			if (bytes.length == 4) {
				if ((bytes[0] == 0x1b) && (bytes[1] == 0x5c)) {
					if ((bytes[2] == 0x00) && (bytes[3] == 0x00)) {
						int y5 = markerColumn % 256;
						int y6 = markerColumn / 256;
						buffer.chunks.set(i, new byte[]{(byte)0x1b, (byte)0x5c, (byte)y5, (byte)y6});
                        break;
					}
				}
			}
		}
		// Reached only with a positive gap; with no gap the early return leaves markX and
		// markOffset unchanged.
		markOffset = 0;
		markX = 0;
	}

    private byte[] alignmentPosition(int xPos)
    {
		byte[] rt = null;
		// Returns null for zero width or left alignment. Centre: with printableWidth 512 and width
		// 200 the start is 156, bytes 156 and 0; right gives 312, bytes 56 and 1.
		if (xPos > 0) {
			if (alignMode == 1) {
				xPos = (printableWidth - xPos) / 2;
				int y5 = xPos % 256;
				int y6 = xPos / 256;
				rt = new byte[] {(byte)0x1b, (byte)0x24, (byte)0x00, (byte)0x00, (byte)0x1b, (byte)0x5c, (byte)y5, (byte)y6};
			} else if (alignMode == 2) {
				xPos = printableWidth - xPos;
				int y5 = xPos % 256;
				int y6 = xPos / 256;
				rt = new byte[] {(byte)0x1b, (byte)0x24, (byte)0x00, (byte)0x00, (byte)0x1b, (byte)0x5c, (byte)y5, (byte)y6};
			}
		}
		return rt;
	}

    private byte[] rasterImage(ImageInfo ii, int offset)
	{
		byte[] rt = null;
		int width = ii.sizeX;
		int height = ii.offsetY;
		// y3 is sizeX in 8-dot units rounded up, and y4 is offsetY rounded up to a multiple of 32
		// dots, in 8-dot units: sizeX 100 and offsetY 70 give 13 and 12.
		int y3 = (width + 7) / 8;
		int y4 = ((height + 31) / 32) << 2;
		// total, the printed width used for alignment, is sizeX times sink's vertical ratio.
		int total = ii.sizeX * sink.getVerticalRatio();
        byte[] t = null;
		try {
			// A converter failure or null data makes the method return null.
			t = ii.converter.getMonoData();
        } catch (PrinterException ex) {
            return null;
        }
		if (t != null) {
			ByteStream buffer = new ByteStream();
			buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x2a, (byte)y3, (byte)y4 });
			buffer.addByteArray(t);
			int line_spacing = (y4 << 3) - (toDotsY(settings.charHeight) - 3);
            int count = line_spacing / 255;
			for (int i = 0; i < count; i++) {
				buffer.addByteArray(new byte[]{});
            }
			buffer.addByteArray(new byte[]{});
			if (drawing == 1) {
				int x1;
    			// Active centre or right alignment overrides the image's own; otherwise sizeY is
    			// read as -2 centre, -3 right, positive absolute, or else the offset passed in.
    			if (alignMode == 1) {
                    x1 = (printableWidth - total) / 2;
               } else if (alignMode == 2) {
                    x1 = printableWidth - total;
               } else {
                    if ((x1 = ii.sizeY) == -2) {
                        // center
                        x1 = (printableWidth - total) / 2;
                    } else if (x1 == -3) {
                        // right
                        x1 = printableWidth - total;
                    } else if (x1 > 0) {
                        // absolute
                        x1 = x1;
                    } else {
                        // default indent
                       x1 = offset;
                    }
                }
    		    // No position is sent for 0.
    		    if (x1 != 0) {
                  int lsb = x1 % 256;
                  int msb = x1 / 256;
                  buffer.addByteArray(new byte[] { (byte)0x1b,(byte)0x24,(byte)0x00,(byte)0x00,(byte)0x1b,(byte)0x5c,(byte)lsb,(byte)msb });
                }
            }
            // Print the downloaded image
            buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x2f, (byte)0x00 });
            // Reset the left margin
            buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x4c, (byte)0x00, (byte)0x00 });
			rt = buffer.toByteArray();
		}
		return rt;
	}

    public final boolean isAtLineStart()
    {
		return atLineStart;
    }

    public final long getByteCount()
    {
        return byteCount;
    }

    private byte[] bitmapRows(ImageInfo ii, int offset)
	{
		byte[] rt = null;
        int x1 = 0;
		// total, the printed width used for alignment, is sizeX times sink's vertical ratio.
		int total = ii.sizeX * sink.getVerticalRatio();
        List t = null;
		try {
			t = ii.converter.getSplitData();
        } catch (PrinterException ex) {
            return null;
        }
		// Position chosen as in rasterImage, but before the data check; it stays 0 when drawing is
		// off.
		if (drawing == 1) {
    		if (alignMode == 1) {
                x1 = (printableWidth - total) / 2;
            } else if (alignMode == 2) {
                x1 = printableWidth - total;
            } else {
    	        x1 = ii.sizeY;
                if (x1 == -2) {
                	// center
                    x1 = (printableWidth - total) / 2;
                } else if (x1 == -3) {
                	// right
                    x1 = printableWidth - total;
                } else if (x1 > 0) {
                	// absolute
                    x1 = x1;
                } else {
                	// default indent
                    x1 = offset;
                }
            }
        }
		if (t != null) {
			ByteStream buffer = new ByteStream();
			// The first band feeds 24 dots less the character height plus 3, and later bands feed
			// a full 24, matching the band height.
			int line_spacing = 24 - (toDotsY(settings.charHeight) - 3);
			for (int i = 0; i < t.size(); i++) {
				byte[] temp = (byte[])t.get(i);
				// Each band is 24 dots high, so its width in 8-dot units is its length over 24:
				// 480 bytes give 20, i.e. 160 dots; the 3 is the height in 8-dot units.
				int x2 = temp.length / 24;
				buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x2a, (byte)x2, (byte)0x03 });
				buffer.addByteArray(temp);
        		if ( i == 0 ) {
					buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)line_spacing });
                }
                else {
                    buffer.addByteArray(new byte[] { (byte)0x1b, (byte)0x4a, (byte)24 });
                }
                //  Add horizontal alignment
		    	if (x1 != 0) {
  		  			int lsb = x1 % 256;
  		  			int msb = x1 / 256;
					buffer.addByteArray(new byte[] {(byte)0x1b, (byte)0x24, (byte)0x00, (byte)0x00, (byte)0x1b, (byte)0x5c, (byte)lsb, (byte)msb});
				}
                // Print the downloaded image
				buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x2f, (byte)0x00 });
			}
            // Reset the left margin
    		buffer.addByteArray(new byte[] { (byte)0x1d, (byte)0x4c, (byte)0x00, (byte)0x00 });
			rt = buffer.toByteArray();
		}
		return rt;
	}
}
