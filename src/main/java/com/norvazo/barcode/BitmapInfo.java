/*
 * Width, height and bits per pixel that BitmapConverter's loaders fill and its conversions read.
 */
package com.norvazo.barcode;

/**
 * 【概要】
 *   ビットマップイメージ情報クラスです。
 *   
 */
final class BitmapInfo {

	int width;                                          // 幅	
	int height;                                         // 高さ	
    short bitCount;                                     // 1画素のビット数	
}
