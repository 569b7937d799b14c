/*
 * Mutable record of an image's offsets, sizes and its BitmapConverter.
 */
package com.norvazo.barcode;

public final class ImageInfo {
    public int offsetX = 0;
    public int offsetY = 0;
    public int sizeX = 0;
    public int sizeY = 0;
    public BitmapConverter converter = null;
}
