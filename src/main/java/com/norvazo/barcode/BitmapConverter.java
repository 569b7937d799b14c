/*
 * Turns a picture from a file path, encoded bytes or an Android Bitmap into 1-bit printer raster
 * data. Each constructor records the grayscale flag, then a loader decodes the image, scales it so
 * its width matches the requested width when that is positive with the height kept in proportion,
 * and writes it into a bottom-up 24-bit buffer with 4-byte row padding. toMonochrome, or
 * toGrayMonochrome when the flag is set, packs that buffer into bitmapData, a top-down raster with
 * 1 bit per dot. getMonoData and getSplitData then reorder bitmapData column by column, either as
 * one cached array or as a list of 24-dot-high bands.
 */
package com.norvazo.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.norvazo.error.PrinterException;

import java.util.ArrayList;
import java.util.List;

public final class BitmapConverter {
	/**
	 * Rows run top-down with 1 bit per dot, leftmost dot in the MSB and a set bit meaning black,
	 * each row padded to a multiple of 4 bytes.
	 */
	private byte[] bitmapData = null;                                       // ビットマップイメージデータ（モノクロ）
	/**
	 * Built on first use by getMonoData and cached; stays null while the image exceeds that
	 * method's size limits.
	 */
	private byte[] monoData = null;                                         // ビットマップイメージデータ（モノクロ・列方向に並べ替え）
	/**
	 * Describes the resized image; the loaders fill it and every conversion reads its width,
	 * height and bitCount.
	 */
	private BitmapInfo info = new BitmapInfo();                             // ビットマップ情報
	private int width;                                                      // 幅
	private int height;                                                     // 高さ
    /**
     * Set as a side effect of the monochrome conversion.
     */
    private int rowBytes;                                                   // ビットマップイメージデータ（モノクロ）の1行あたりのバイト数
    private boolean grayscale = false;	                                    // グレースケール化実施フラグ

    /**
     * 【概要】
     *   コンストラクタ
     * @param fileName ファイルパス
     * @param width イメージ出力幅
     * @param execGrayscale グレースケール化実施フラグ
     * @throws PrinterException
     */
    public BitmapConverter(String fileName, int width, boolean execGrayscale) throws PrinterException {
        // The flag is stored before loading because the loader ends by calling toMonochrome, which
        // reads it to choose the conversion.
        this.grayscale = execGrayscale;
    	this.loadFromFile(fileName, width);
    	// Width and height come from the resized image, so they reflect the requested width rather
    	// than the source size.
    	this.width = info.width;
    	this.height = info.height;
    }

    /**
     * 【概要】
     *   コンストラクタ
     * @param data Bitmap:Byte
     * @param destWidth イメージ出力幅
     * @param execGrayscale グレースケール化実施フラグ
     * @throws PrinterException
     */
    public BitmapConverter(byte[] data, int destWidth, boolean execGrayscale) throws PrinterException {
        this.grayscale = execGrayscale;
    	// As with the file constructor, the flag must be set before loading; the whole array is
    	// handed to the decoder.
    	this.loadFromBytes(data, destWidth);
    	this.width = info.width;
    	this.height = info.height;
    }

    /**
     * 【概要】
     *   コンストラクタ
     * @param bitmap Bitmap
     * @param destWidth イメージ出力幅
     * @param execGrayscale グレースケール化実施フラグ
     * @throws PrinterException
     */
    public BitmapConverter(android.graphics.Bitmap bitmap, int destWidth, boolean execGrayscale) throws PrinterException {
        this.grayscale = execGrayscale;
    	// The caller's bitmap is only read; the loader releases its resized copy but never the
    	// bitmap passed in.
    	this.loadFromBitmap(bitmap, destWidth);
    	this.width = info.width;
    	this.height = info.height;
    }

    /**
     * 【概要】
     *   ビットマップイメージデータ（モノクロ）を取得します。
     * 
     * @return ビットマップイメージデータ（モノクロ）
     */
    public final byte[] getBitmapData() {
        // Returns the internal array itself, so changes made by the caller also alter what
        // getMonoData and getSplitData read.
        return this.bitmapData;
    }

    /**
     * 【概要】
     *   列方向に並べ替えたビットマップイメージデータ（モノクロ）を生成、取得します。
     * 
     * @return ビットマップイメージデータ（モノクロ・列方向）
     * @throws PrinterException
     */
    public final byte[] getMonoData() throws PrinterException {
        // The reorder runs once; later calls return the cached array as is.
        if (this.monoData == null) {
            int width = this.info.width;
            int height = this.info.height;
        	int align = 32;                                             // 32ビットアライメント
            // dstWidth is the bytes per output column, the height rounded up to a multiple of 32
            // dots and divided by 8; srcWidth is the row stride of bitmapData. For a 384x100
            // image, dstWidth is 16 and srcWidth is 48.
            int dstWidth = ((height + align - 1) / align) * (align / 8);
            int srcWidth = ((width + align - 1) / align) * (align / 8);
            // per selects dot x within its source byte, from 128 for the first dot of each byte
            // down to 1 for the eighth.
            int per = 128;
            int srcIdx;
            int out;
        	int dst;

            try {
                if (this.bitmapData != null) {
                	int destWidth = (width + 7 ) / 8;
                	// destWidth is the width in whole bytes, so monoLen reserves dstWidth bytes
                	// for every column up to the width rounded up to 8; the shift binds after the
                	// multiplication, giving 48 * 16 * 8 = 6144 bytes in the 384x100 example.
                	int monoLen = destWidth * dstWidth << 3;
                	byte[] mono = new byte[monoLen];          // モノクロビットマップ

                	// Outside these limits (width above 2040 dots, height above 384 dots, or a
                	// byte product over 1536) nothing is stored, so the method returns null and
                	// repeats the check on every later call.
                	if (destWidth <= 255 && dstWidth <= 48 && destWidth * dstWidth <= 1536) {
                	    int srcCol = 0;                                  // 参照元の列（バイト単位）
                        // Each source column x yields dstWidth bytes at offset dstWidth * x, each
                        // holding 8 vertically consecutive dots with the topmost in the MSB; y
                        // carries on across those bytes so they start at rows 0, 8, 16 and so on.
                        for (int x = 0; x < width; x++) {
                            int y = 0;
                            for (int col = 0; col < dstWidth; col++) {
                                out = 0;

                                for (int n = 7; n >= 0; n--) {
                                	srcIdx = srcWidth * y + srcCol;

                                    // Dots below the image height, the padding up to the next
                                    // multiple of 32, stay 0 and so print white.
                                    if (y < height && srcIdx < this.bitmapData.length) {
                                    	dst = this.bitmapData[srcIdx] & 0xff & per;
                                        if (dst != 0) dst = 1; else dst = 0;
                                        out += dst << (n);
                                    }

                                    y++;
                                }

                                if (dstWidth * x + col < monoLen) {
                                	mono[dstWidth * x + col] = (byte) out;
                                }
                            }

                            // After the eighth column of a byte per reaches 0, so it restarts at
                            // 128 and srcCol moves to the next source byte, keeping both in step
                            // with x / 8 and x % 8.
                            per /= 2;
                            if (per <= 0) {
                                per = 128;
                                srcCol++;
                            }
                        }

                        // 生成したモノクロビットマップを保持
                        this.monoData = mono;
                   }
                }
            } catch (Exception e) {
                // Any runtime failure during the reorder becomes PrinterException(106) and leaves
                // monoData null.
                throw new PrinterException(106);
            }
        }

        return this.monoData;
    }

    /**
     * 【概要】
     *   ビットマップイメージデータ（モノクロ）を分割し返却します。
     * 
     * @return （分割された）ビットマップイメージデータ（モノクロ）
     * @throws PrinterException 
     */
    public final List getSplitData() throws PrinterException {
    	// A new list of newly allocated bands is built on every call; nothing is cached.
    	return this.splitRows();
    }

    /**
     * 【概要】
     *   指定したファイルからビットマップイメージデータを取得します。
     * 
     * @param fileName ファイルパス
     * @param paperWidth 用紙幅
     * @throws PrinterException 
     */
    private void loadFromFile(String fileName, int paperWidth) throws PrinterException {

        Bitmap bmp = null;     // ビットマップファイルイメージ情報
        Bitmap resizeBmp = null;
        int width = 0;         // 入力BMP 幅
        int height = 0;        // 入力BMP 高さ
    	int resizeW = 0;       // リサイズ幅 
    	int resizeH = 0;       // リサイズ高さ
    	int destWidth;
    	byte[] out;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the dimensions, which are needed to work out the target
            // height before the pixels are decoded.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(fileName, o);

        	// BitmapFactory reports -1 dimensions when it cannot read the header, so non-image
        	// input is rejected before any pixels are allocated.
        	if (o.outWidth < 0 || o.outHeight < 0) {                              // 横または縦幅が不正なら
            	throw new PrinterException(114, 207, "unsupported format.");        // 想定外の形式はエラー
            }

            width  = o.outWidth;
            height = o.outHeight;
            resizeW = o.outWidth;
            resizeH = o.outHeight;

            // 用紙幅が指定されている場合リサイズ
            if (paperWidth > 0) {
            	// Height is scaled by the same ratio with integer truncation: a 600x400 image with
            	// paperWidth 384 becomes 384x256 (400 * 384 / 600). A zero or negative paperWidth
            	// keeps the original size.
            	resizeH = resizeH * paperWidth / resizeW;
                resizeW = paperWidth;

            	if (resizeH == 0) {                                           // リサイズ高さが0の場合、仮に1で処理
            		resizeH = 1;
            	}
            }

            // The same options object is reused, so bounds-only mode must be switched off here or
            // the second decode returns no bitmap.
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;

            bmp = BitmapFactory.decodeFile(fileName, o);
            if (bmp == null) {                                             // ファイルの中身が画像以外の場合
                throw new PrinterException(114, 207, "unsupported format.");
            }

            width = bmp.getWidth();
			height = bmp.getHeight();

            // 縦横のリサイズ率を測定
			Matrix matrix = new Matrix();
		    // Scale factors are taken against the decoded bitmap's own size, and createBitmap with
		    // filtering on then produces the resized copy.
		    float scaleWidth = ((float) resizeW) / width;
		    float scaleHeight = ((float) resizeH) / height;

		    matrix.postScale(scaleWidth, scaleHeight);

		    try {
		        resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		    } catch (java.lang.OutOfMemoryError outOfMemory) {
		    	// On OutOfMemoryError the copy is tried once more after a GC request; a second
		    	// failure reaches the outer handler and becomes the "Bitmap size is too big."
		    	// exception.
		    	System.gc();
		        resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		    }

		    if (resizeBmp == null) {
		        throw new PrinterException(114, 207, "createBitmap errort.");
		    }
		    else
		    {
		        // info takes the dimensions of the bitmap actually produced, and every later
		        // conversion relies on info.
		        width = resizeBmp.getWidth();
		        height = resizeBmp.getHeight();

	            this.info.width = width;
	            this.info.height = height;
	            this.info.bitCount = 24;

	            // ビットマップ情報から変換ロジックに必要な情報を保持 
	            destWidth = ((info.width * info.bitCount + 31) / 32) * 4;     // 32ビットアライメント
	            out = new byte[destWidth * info.height];
	            // getPixels fills this with one ARGB int per pixel, row by row from the top.
	            int[] outData = new int[width * height];

	            // ビットマップ展開
	            resizeBmp.getPixels(outData, 0, width, 0, 0, width, height);

	            // ビットマップ変換
	            for (int y = 0; y < height; y++) {
	                for (int x = 0; x < width; x++) {
	                    int data = outData[x + (y * width)];
	                    // Fully transparent pixels (alpha 0) become white so they print as blank
	                    // paper.
	                    if ((data & 0xff000000) == 0) 
	                        data = 0xffffff;
	                    // Each pixel is stored as blue, green, red, and rows are flipped so image
	                    // row y lands in buffer row height - y - 1, the bottom-up order
	                    // toMonochrome expects.
	                    out[(x * 3) + ((height - y - 1)* destWidth) + 2] = (byte)(data >> 16);
	                    out[(x * 3) + ((height - y - 1)* destWidth) + 1] = (byte)(data >>  8);
	                    out[(x * 3) + ((height - y - 1)* destWidth)] = (byte)(data);    
	                }
	            }
	        } 
        } catch (PrinterException e) {
        	throw e;
        } catch (java.lang.OutOfMemoryError outOfMemory) {
            throw new PrinterException(114, 206, "Bitmap size is too big.");
        } catch (Exception e) {
        	throw new PrinterException(106);
        } finally {
            // Both bitmaps are recycled on every path; out is a Java array, so its pixel data
            // survives for the conversion below.
            if (bmp != null) 
            	bmp.recycle();
            if (resizeBmp != null) 
            	resizeBmp.recycle();
        }

        try {
            // Conversion runs after the bitmaps are released, and its failures, including running
            // out of memory, are reported as PrinterException(106).
            this.bitmapData = this.toMonochrome(out, destWidth);
        } catch (java.lang.OutOfMemoryError outOfMemory) {
            throw new PrinterException(106);
        } catch (Exception e) {
            throw new PrinterException(106);
        }
    }

    /**
     * 【概要】
     *   指定したバイト配列からビットマップイメージデータを取得します。
     * 
     * @param data BMPイメージデータ
     * @param paperWidth 用紙幅
     * @throws PrinterException
     */
    private void loadFromBytes(byte[] data, int paperWidth) throws PrinterException {
        Bitmap bmp = null;     // ビットマップファイルイメージ情報
        Bitmap resizeBmp = null;

        int width = 0;         // 入力BMP 幅
        int height = 0;        // 入力BMP 高さ
    	int resizeW = 0;       // リサイズ幅 
    	int resizeH = 0;       // リサイズ高さ
    	int destWidth;
    	byte[] out;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            // Decodes from the whole array instead of a file, otherwise following the same probe,
            // resize, flip and conversion steps as loadFromFile.
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
        	if (o.outWidth < 0 || o.outHeight < 0) {                               // 横または縦幅が不正なら
            	throw new PrinterException(114, 207, "unsupported format.");        // 想定外の形式はエラー
            }

            width  = o.outWidth;
            height = o.outHeight;
            resizeW = o.outWidth;
            resizeH = o.outHeight;

            // 用紙幅が指定されている場合リサイズ
            if (paperWidth > 0) {
            	// Same truncating proportional height: a 1000x500 image with paperWidth 576 gives
            	// 288.
            	resizeH = resizeH * paperWidth / resizeW;
                resizeW = paperWidth;

            	if (resizeH == 0) {                                           // リサイズ高さが0の場合、仮に1で処理
            		resizeH = 1;
            	}
            }

            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;

            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            if (bmp == null) {                                                  // ファイルの中身が画像以外の場合
                throw new PrinterException(114, 207, "unsupported format.");
            }

            width = bmp.getWidth();
            height = bmp.getHeight();

            // 縦横のリサイズ率を測定
			Matrix matrix = new Matrix();
		    float scaleWidth = ((float) resizeW) / width;
		    float scaleHeight = ((float) resizeH) / height;

		    matrix.postScale(scaleWidth, scaleHeight);

		    try {
		        resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		    } catch (java.lang.OutOfMemoryError outOfMemory) {
		    	System.gc();
		        resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		    }

			int width1 = 0;
			int height1 = 0;

		    if (resizeBmp == null) {
		        throw new PrinterException(114, 207, "createBitmap errort.");
		    }
		    else
		    {
		        width1 = resizeBmp.getWidth();
		        height1 = resizeBmp.getHeight();

	            this.info.width = width1;
	            this.info.height = height1;
	            this.info.bitCount = 24;

	            destWidth = ((info.width * info.bitCount + 31) / 32) * 4;     // 32ビットアライメント
	            out = new byte[destWidth * info.height];
	            int[] outData = new int[width1 * height1];

	            // ビットマップ展開
	            resizeBmp.getPixels(outData, 0, width1, 0, 0, width1, height1);

	            // ビットマップ変換
	            for (int y1 = 0; y1 < height1; y1++) {
	                for (int x1 = 0; x1 < width1; x1++) {
	                    int outint = outData[x1 + (y1 * width1)];
	                    if ((outint & 0xff000000) == 0) 
	                        outint = 0xffffff;
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth) + 2] = (byte)(outint >> 16);
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth) + 1] = (byte)(outint >>  8);
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth)] = (byte)(outint);    
	                }
	            }
		    } 
        } catch (PrinterException e) {
        	throw e;
        } catch (java.lang.OutOfMemoryError outOfMemory) {
            throw new PrinterException(114, 206, "Bitmap size is too big.");
        } catch (Exception e) {
        	throw new PrinterException(106);
        } finally {
            if (bmp != null) 
            	bmp.recycle();
            if (resizeBmp != null) 
            	resizeBmp.recycle();
        }

        try {
            this.bitmapData = this.toMonochrome(out, destWidth);
        } catch (java.lang.OutOfMemoryError outOfMemory) {
            throw new PrinterException(106);
        } catch (Exception e) {
            throw new PrinterException(106);
        }
    }

    /**
     * 【概要】
     *   指定したBitmapからビットマップイメージデータを取得します。
     * 
     * @param bitmap Bitmapイメージ
     * @param paperWidth 用紙幅
     * @throws PrinterException
     */
    private void loadFromBitmap(Bitmap bitmap, int paperWidth) throws PrinterException {
		Bitmap resizeBmp = null;
		int destWidth;
		byte[] out;

		try {
			// リサイズを開始
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();

	    	int resizeW = 0;       // リサイズ幅
	    	int resizeH = 0;       // リサイズ高さ

	    	resizeW = width;
	    	resizeH = height;

	        // 用紙幅が指定されている場合リサイズ
	        if (paperWidth > 0) {
	            // A 200x50 bitmap with paperWidth 384 becomes 384x96 (50 * 384 / 200).
	            resizeH = resizeH * paperWidth / resizeW;
	            resizeW = paperWidth;

	            if (resizeH == 0) {                                           // リサイズ高さが0の場合、仮に1で処理
	                resizeH = 1;
	            }
	        }

			width = bitmap.getWidth();
			height = bitmap.getHeight();

	        // 縦横のリサイズ率を測定
			Matrix matrix = new Matrix();
		    float scaleWidth = ((float) resizeW) / width;
		    float scaleHeight = ((float) resizeH) / height;

		    matrix.postScale(scaleWidth, scaleHeight);

		    try {
		        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		    } catch (java.lang.OutOfMemoryError outOfMemory) {
		    	System.gc();
		        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		    }

			int width1 = 0;
			int height1 = 0;

		    if (resizeBmp == null) {
		        throw new PrinterException(114, 207, "createBitmap errort.");
		    }
		    else
		    {
		        width1 = resizeBmp.getWidth();
		        height1 = resizeBmp.getHeight();

	            this.info.width = width1;
	            this.info.height = height1;
	            this.info.bitCount = 24;

	            // ビットマップ情報から変換ロジックに必要な情報を保持 
	            destWidth = ((info.width * info.bitCount + 31) / 32) * 4;     // 32ビットアライメント
	            out = new byte[destWidth * info.height];
	            int[] outData = new int[width1 * height1];

	            // ビットマップ展開
	            resizeBmp.getPixels(outData, 0, width1, 0, 0, width1, height1);

	            // ビットマップ変換
	            for (int y1 = 0; y1 < height1; y1++) {
	                for (int x1 = 0; x1 < width1; x1++) {
	                    int outint = outData[x1 + (y1 * width1)];
	                    if ((outint & 0xff000000) == 0) 
	                        outint = 0xffffff;
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth) + 2] = (byte)(outint >> 16);
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth) + 1] = (byte)(outint >>  8);
	                    out[(x1 * 3) + ((height1 - y1 - 1)* destWidth)] = (byte)(outint);    
	                }
	            }
		    }
		} catch (PrinterException e) {
			throw e;
		} catch (java.lang.OutOfMemoryError outOfMemory) {
			throw new PrinterException(114, 206, "Bitmap size is too big.");
		} catch (Exception e) {
			throw new PrinterException(106);
		} finally {
			// 呼び出し元のBitmapは解放しない（createBitmapが元画像を返す場合がある）
			if (resizeBmp != null && resizeBmp != bitmap) {
				resizeBmp.recycle();
			}
		}

        try {
            // As in the other loaders, the 24-bit buffer is packed only after resizeBmp has been
            // released.
            this.bitmapData = this.toMonochrome(out, destWidth);
        } catch (java.lang.OutOfMemoryError outOfMemory) {
            throw new PrinterException(106);
        } catch (Exception e) {
            throw new PrinterException(106);
        }
    }

    /**
     * 【概要】
     *   ビットマップイメージデータ（モノクロ）を縦24ドット単位のブロックに分割します。
     * 
     * @return 分割されたビットマップイメージデータのリスト
     * @throws PrinterException
     */
    private List splitRows() throws PrinterException {
    	// Each band is built as 3 bytes of 8 vertical dots per column.
    	int blockHeight = 24;                                           // 1ブロックあたりのドット数
        int height = this.info.height;
        int width = this.info.width;
        int align = 32;
        // Matches the row stride of bitmapData, the width rounded up to 32 dots and divided by 8.
        int bytesPerLine =  ((width + align - 1) / align) * (align / 8);     // 1行あたりのバイト数
        int mask = 128;                                               // 参照ビットのマスク
        int srcIdx = 0;
        int dst;
        int top;
        int x = 0;

        List list = new ArrayList();

        if (this.bitmapData == null) {
        	throw new PrinterException(106);
        }
        else
        {
            try {
            	// Only the first 2040 columns are emitted; the stride above is computed before
            	// this clamp, so source rows are still addressed with the full width.
            	if (width > 255 * 8) {
                    width = 255 * 8; 
                }

    		    // rowLen is the clamped width rounded up to a multiple of 8 columns, times 3
    		    // bytes: a 384-dot width gives 1152 bytes per band.
    		    int rowLen = (width + 7) / 8 * (0 + 3) << 3;

        	    // A 384x50 image yields three bands starting at rows 0, 24 and 48; the last holds
        	    // only rows 48 and 49, and the rest of it stays zero.
        	    for(top = 0; top < height; top += blockHeight)
    		    {
    		        byte[] rowData = new byte[rowLen];

    	    		for (x = 0; x < width; x++) {
    	                if (x % 8 == 0) {
                            mask = 128;
                        }

                        int row = top;
                        // Byte k of column x covers rows top + 8k to top + 8k + 7, topmost dot in
                        // the MSB, stored at x * 3 + k.
                        for (int k = 0; k < 3; k++){
                            int out = 0;
                            for(int bit = 7; bit >= 0; bit--){
                                srcIdx = bytesPerLine * row + (x / 8);
                                // Rows past the image height add nothing, which pads the final
                                // band with white.
                                if (row < height) {
                                    if (srcIdx < bitmapData.length) {
                                        dst = bitmapData[srcIdx] & 0xff & mask;
                                        if (dst != 0) dst = 1; else dst = 0;
                                		out += dst << (bit);
                                    }
                                }

                                row++;
                            }

                            if (((x * 3) + k) < rowLen){
                                rowData[((x * 3) + k)] = (byte) out;  
                            }
                        }

                        // mask picks dot x inside its source byte. It resets to the
                        // MSB every 8 columns.
                        mask /= 2;
		    		}
    	    		// Each band has its own array, so a caller may keep or change one without
    	    		// affecting the others.
    	    		list.add(rowData);
    		    }
            } catch (Exception e) {
            	throw new PrinterException(106);
            }
        }

        return list;
    }

    /**
     *  【概要】
     *   イメージ高さの取得
     * @return height イメージの高さ
     */
    public final int getHeight() {
        // Dimensions after resizing, fixed at construction.
        return this.height;
    }
    
    /**
     *  【概要】
     *   イメージ幅の取得
     * @return width イメージの幅
     */
    public final int getWidth() {
        return this.width;
    }

    /**
     *  【概要】
     *   ビットマップイメージデータ（モノクロ）の1行あたりのバイト数を取得
     * @return 1行あたりのバイト数
     */
    public final int getRowBytes() {
        // Equals the row stride of bitmapData once a conversion has run, or 0 when the bit count
        // was not supported.
        return this.rowBytes;
    }

    /**
     *  【概要】
     *   ビットマップイメージデータ（24ビット）をディザ処理でモノクロに変換
     * @return byte[] ビットマップイメージデータ（モノクロ）
     */
	private byte[] toMonochrome(byte[] bmp, int imgSrcRowBytes) {

        // The grayscale path uses a plain luminance threshold instead of the dither below.
        if (this.grayscale) {
        	return this.toGrayMonochrome(bmp, imgSrcRowBytes);
        }	

        int startX = 0;                                                         // 処理中の行
        int startY = 0;                                                         // 処理中の列
        int bytesPerLine = this.info.width * this.info.bitCount / 8;            // 痩せる前の幅
        int dstRowBytes = ((this.info.width + 31) / 32) * 4;                    // 痩せた後の幅 32ビットアライメント
        // bmpLen is the padding at the end of each source row: for width 10 at 24 bits,
        // bytesPerLine is 30, imgSrcRowBytes is 32 and bmpLen is 2, while dstRowBytes is 4.
        int bmpLen = imgSrcRowBytes - bytesPerLine;                             // BMP の1ラインの長さ - 実際の画像の長さ
        byte[] data = null;                                                     // モノクロ変換後のデータ
        int pixels = 0;                                                         // モノクロ変換用
        double luminance = 0.0;                                                 // ガンマ補正した輝度

        // The loaders in this class always set bitCount to 24, so input from them always takes the
        // gamma and dither branch.
        switch (this.info.bitCount) {
            case 8:
            case 16:
            case 24:
            case 32:
                int srcIdx = 0;
            	int pixelWidth = this.info.bitCount / 8;                        // ピクセル単位のバイト数
                this.rowBytes = dstRowBytes;
                data = new byte[dstRowBytes * this.info.height];                // モノクロ変換後のデータ

                long bPos = 0;
                // Each entry times 16, plus 8, gives a threshold from 8 to 248 that depends on the
                // dot's position modulo 4.
                int[] dither = { 10, 4, 6, 8, 12, 0, 2, 14, 7, 9, 11, 5, 3, 15, 13, 1 };   // 4x4 ディザマトリクス

                try {
                	int dstIdx = 0;
                	int imgSrcIdx = 0;

    	    		// 1行単位で処理
	                for(startX = 1; startX <= this.info.height; startX++){
	                	dstIdx = (this.info.height - startX) * dstRowBytes;
	                	imgSrcIdx = (startX - 1) * imgSrcRowBytes;
	                	bPos = 0;

	                	// 1基単位で処理
	                	for (startY = 0; startY < this.info.width; startY += 8) {
		            		data[dstIdx] = 0;

		                	// 1ドット単位の処理
		            		for (int n = 7; n >= 0 && imgSrcIdx < startX * imgSrcRowBytes; n--) {
		                		int gray = 0;

		                        // Once bPos passes the real pixel bytes, the dot is taken as white
		                        // and imgSrcIdx jumps over the padding to the row end; in the
		                        // width-10 example, after 10 pixels bPos is 30 and 30 + 2 >= 32
		                        // triggers this.
		                        if (bmpLen != 0 &&  (bPos + bmpLen >= imgSrcRowBytes)) {
		                    		gray = new Integer(255).byteValue();
		                    		luminance = 255;

		                    		imgSrcIdx += bmpLen;
		                        } else {
			                        switch (this.info.bitCount) {
			                            case 8:	// 1バイト（未対応）
			                            	pixels = bmp[imgSrcIdx++];
			                                throw new PrinterException(
			                                    114,
			                                    207,
			                                    "The specifed file is either not a bitmap file, or it is an unsupported format."
			                                );
			                            case 16:	// 2バイト対応

			                                pixels = bmp[imgSrcIdx++] | bmp[imgSrcIdx++];
			                                gray = new Integer(pixels).byteValue();

			                            	break;
			                            // Each channel is raised to 2.2, weighted (red at offset
			                            // 2, green at 1, blue at 0, weights summing to 1), summed
			                            // and raised back by 1/2.2, giving a value from 0 to 255.
			                            case 24:	// 3バイト対応

			                            	// ガンマ補正した輝度を算出
			               				    luminance = Math.pow(Math.pow(bmp[imgSrcIdx + 2] & 0xff, 2.2) * 0.222015
			               				            + Math.pow(bmp[imgSrcIdx + 1] & 0xff, 2.2) * 0.706655
			               				            + Math.pow(bmp[imgSrcIdx] & 0xff, 2.2) * 0.07133, 0.45454545454545453);
			               				    imgSrcIdx += 3;

			               				    break;
			                            case 32:	// 4バイト対応

			                                pixels = bmp[imgSrcIdx++] | bmp[imgSrcIdx++] |
			                                    bmp[imgSrcIdx++] | bmp[imgSrcIdx++];
			                                gray = new Integer(pixels).byteValue();

			                            	break;

			                            default:
			                            	break;
			                        }
		                        }

		                        // グレースケール化したデータからモノクロデータへ変換
			                    if (this.info.bitCount != 24) {
		                            // In the branches other than 24 bits, a dot is black when its
		                            // byte value is below 232.
		                            if ((gray & 0xff) < 232) {		// 232:薄い色を黒とする
				                        	gray = 1;
			                        } else {
			               				    gray = 0;
			               				}
				                } else {
			              				// startY - (n - 7) is the dot's x, so the entry is chosen
			              				// by row % 4 and x % 4. For the dot at row 0 and x 0 the
			              				// entry is 10 and the threshold 168, so luminance 150
			              				// prints black and 200 prints white.
			              				if ((dither[((this.info.height - startX) % 4 << 2) + (startY - (n - 7)) % 4] << 4) + 8 > luminance) {
			                				gray = 1;
			                			} else {
			                				gray = 0;
			                			}
				                }

		                        // Set bits mean black; bit 7 is the leftmost dot of the byte.
		                        data[dstIdx] |= new Integer(gray << (n)).byteValue();    // モノクロ変換            

						    	// bPos counts the source bytes consumed in this row and drives the
						    	// padding test.
						    	bPos+=pixelWidth;
		            		}

		            		dstIdx++;
	                	}
	                }
                } catch (Exception e) {
                }

                break;    
            default:
                // Unsupported bit counts give an empty raster with rowBytes 0.
                this.rowBytes = 0; 
                data = new byte[0];
                break;
        }

        return data;	
    }

	/**
	 * 【概要】
	 *   ビットマップイメージデータ（24ビット）を輝度のしきい値でモノクロに変換
	 *
	 * @param bmp ビットマップイメージデータ（24ビット）
	 * @param imgSrcRowBytes 変換元の1行あたりのバイト数
	 * @return ビットマップイメージデータ（モノクロ）
	 */
	private byte[] toGrayMonochrome(byte[] bmp, int imgSrcRowBytes) {
        int startX = 0;                                                         // 処理中の行
        int startY = 0;                                                         // 処理中の列
        int bytesPerLine = this.info.width * this.info.bitCount / 8;            // 幅
        int dstRowBytes = ((this.info.width + 31) / 32) * 4;                    // 痩せた後の幅 32ビットアライメント
        int bmpLen = imgSrcRowBytes - bytesPerLine;
        byte[] data = null;
        int pixels = 0;                                                         // モノクロ変換用

        switch (this.info.bitCount) {
            // Only 24-bit input is converted here, which is what the loaders always supply.
            case 24: // 3バイト対応
            	int pixelWidth = this.info.bitCount / 8;                        // ピクセル単位のバイト数
                this.rowBytes = dstRowBytes;
                data = new byte[dstRowBytes * this.info.height];                // モノクロ変換後のデータ

                long bPos = 0;

                try {
                	int dstIdx = 0;
                	int imgSrcIdx = 0;

                	// 1行単位で処理
	                for(startX = 1; startX <= this.info.height; startX++){
	                	dstIdx = (this.info.height - startX) * dstRowBytes;
	                	imgSrcIdx = (startX - 1) * imgSrcRowBytes;
	                	bPos = 0;

	                	// 1基単位で処理
	                	for (startY = 0; startY < this.info.width; startY += 8) {
		            		data[dstIdx] = 0;

		                	// 1ドット単位の処理
		            		for (int n = 7; n >= 0 && imgSrcIdx < startX * imgSrcRowBytes; n--) {
		                		int gray = 0;

		                        if (bmpLen != 0 &&  (bPos + bmpLen >= imgSrcRowBytes)) {
		                    		// Padding counts as full white, the largest possible weighted
		                    		// sum (255 * 1002).
		                    		pixels = 255 * (299 + 589 + 114);
		                    		imgSrcIdx += bmpLen;
		                        } else {
			                        switch (this.info.bitCount) {
			                            // Weights 299, 589 and 114 for red, green and blue sum to
			                            // 1002, so pixels ranges from 0 to 255510.
			                            case 24:	// 3バイト対応

			                            	// グレースケール化実行
			               				    pixels = ((bmp[imgSrcIdx + 2] & 0xff) * 299) +
			                									  ((bmp[imgSrcIdx + 1] & 0xff) * 589) +
			                									  ((bmp[imgSrcIdx + 0] & 0xff) * 114);
			               				    imgSrcIdx += 3;

			               				    break;
			                            default:
			                            	break;
			                        }
		                        }

		               				// 128000 is about 127.7 times 1002: a gray of 128 on all
		               				// channels sums to 128256 and prints white, while 127 sums to
		               				// 127254 and prints black.
		               				if (pixels < 128000){
		               					gray = 1;
		               				} else {
		               					gray = 0;
		               				}

		                        data[dstIdx] |= new Integer(gray << (n)).byteValue();    // モノクロ変換            

						    	bPos+=pixelWidth;
		            		}

		            		dstIdx++;
	                	}
	                }
                } catch (Exception e) {
                }

                break;    
            default:
                this.rowBytes = 0; 
                data = new byte[0];
                break;
        }

        return data;	
    }
}
