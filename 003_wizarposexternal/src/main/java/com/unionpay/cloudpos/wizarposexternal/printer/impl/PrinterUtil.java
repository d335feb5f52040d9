/*
 * Turns an Android bitmap into one ESC/POS GS v 0 raster command, shifted right and down by white
 * margins, for the printer to print as a single image.
 */
package com.unionpay.cloudpos.wizarposexternal.printer.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PrinterUtil {

	/**
	 * GS v 0 raster image of the bitmap with white margins left and top: one bit a dot, most
	 * significant bit first, set for a dark pixel (luminance below half, after blending on white).
	 */
	public static byte[] generateBitmapArrayGSV_MSB(Bitmap bitmap, int marginLeft, int marginTop) {
		// The raster grows by the margins, and widthBytes rounds each row up to whole bytes:
		// margin 4 plus 380 pixels gives 384 dots and 48 bytes a row.
		int width = marginLeft + bitmap.getWidth();
		int height = marginTop + bitmap.getHeight();
		int widthBytes = (width + 7) / 8;
		byte[] data = new byte[8 + widthBytes * height];
		// Header: GS v 0, mode 0, then width in bytes and height in dots, each written low byte
		// first.
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) widthBytes;
		data[5] = (byte) (widthBytes >> 8);
		data[6] = (byte) height;
		data[7] = (byte) (height >> 8);
		// The array starts zeroed, so margins and light pixels stay white and only dark pixels set
		// bits.
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (isDark(bitmap.getPixel(x, y))) {
					int dotX = marginLeft + x;
					// For dotX 10 this sets bit 0x80 >> 2, that is 0x20, in byte 1 of the row.
					data[8 + (marginTop + y) * widthBytes + dotX / 8] |= (byte) (0x80 >> (dotX % 8));
				}
			}
		}
		return data;
	}

	private static boolean isDark(int color) {
		int alpha = Color.alpha(color);
		// Luma weighted 299, 587 and 114 per thousand, giving 0 for black up to 255 for white.
		int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		// Blends the pixel over white: alpha 0 gives 255, so transparent pixels never print; black
		// at alpha 128 gives (0 + 255 * 127) / 255 = 127, which counts as dark.
		int onWhite = (luminance * alpha + 255 * (255 - alpha)) / 255;
		return onWhite < 128;
	}
}
