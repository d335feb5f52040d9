/*
 * Plain stand-in for the terminal's fingerprint reader native driver, written for this project.
 * A person places a finger with placeFinger (a grey image); getFea takes it, computes a feature
 * from it and keeps the image for getLastImage, which hands it out as an 8-bit grey BMP. Negative
 * results are driver error codes: -255 not open, -254 already open, -110 time-out, -4 cancelled,
 * -22 invalid argument, -61 no image yet, -105 the caller's buffer is too small.
 */
package com.cloudpos.jniinterface;

import java.util.Arrays;

public class FingerPrintInterface {

	/** The feature is a 16 x 16 grid of cell means minus the image's mean, one signed byte each. */
	private static final int GRID = 16;

	private static boolean opened;
	private static boolean waiting;
	private static boolean cancelled;
	/** The finger on the sensor that no getFea has taken yet: width, height, grey bytes. */
	private static int fingerWidth, fingerHeight;
	private static byte[] finger;
	private static int lastWidth, lastHeight;
	private static byte[] lastImage;

	/**
	 * A person places a finger on the sensor; grey holds width x height bytes, row by row from the
	 * top (0 black, 255 white). The next getFea (or the one waiting) takes it. The reader's image
	 * buffer holds up to about 32 KB of pixels (152 x 200 fits).
	 */
	public static synchronized void placeFinger(int width, int height, byte[] grey) {
		if (width <= 0 || height <= 0 || grey == null || grey.length < width * height) {
			throw new IllegalArgumentException("need width x height grey bytes");
		}
		fingerWidth = width;
		fingerHeight = height;
		finger = Arrays.copyOf(grey, width * height);
		FingerPrintInterface.class.notifyAll();
	}

	public static synchronized int open() {
		if (opened) {
			return -254;
		}
		opened = true;
		return 0;
	}

	/**
	 * A wait in progress ends with -4. The sensor forgets the finger and the last image.
	 */
	public static synchronized int close() {
		if (!opened) {
			return -255;
		}
		opened = false;
		cancelled = waiting;
		finger = null;
		lastImage = null;
		FingerPrintInterface.class.notifyAll();
		return 0;
	}

	/**
	 * Ends the wait in progress with -4; with none in progress, the next getFea ends so.
	 */
	public static synchronized int cancel() {
		if (!opened) {
			return -255;
		}
		cancelled = true;
		FingerPrintInterface.class.notifyAll();
		return 0;
	}

	/**
	 * Blocks until a finger is placed, cancel or close comes (-4) or timeout ms pass (-110), then
	 * writes the feature and its length to resultLen[0].
	 */
	public static synchronized int getFea(byte[] fea, int feaLen, int[] resultLen, int timeout) {
		if (!opened) {
			return -255;
		}
		if (fea == null || resultLen == null || feaLen > fea.length) {
			return -22;
		}
		if (feaLen < GRID * GRID) {
			return -105;
		}
		long deadline = System.currentTimeMillis() + timeout;
		waiting = true;
		try {
			while (finger == null && !cancelled) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return -110;
				}
				FingerPrintInterface.class.wait(left);
			}
		} catch (InterruptedException e) {
			return -4;
		} finally {
			waiting = false;
		}
		if (cancelled) {
			cancelled = false;
			return -4;
		}
		lastWidth = fingerWidth;
		lastHeight = fingerHeight;
		lastImage = finger;
		finger = null;
		byte[] feature = feature(lastImage, lastWidth, lastHeight);
		System.arraycopy(feature, 0, fea, 0, feature.length);
		resultLen[0] = feature.length;
		return 0;
	}

	/**
	 * Features here are only brightness means per cell, so match scores follow the overall light
	 * and dark layout of the image. A fingerprint driver derives its features from the ridge
	 * pattern, so feature bytes and scores from a device differ from these.
	 */
	private static byte[] feature(byte[] grey, int width, int height) {
		long total = 0;
		for (byte b : grey) {
			total += b & 0xFF;
		}
		int mean = (int) (total / grey.length);
		byte[] feature = new byte[GRID * GRID];
		for (int cy = 0; cy < GRID; cy++) {
			int y0 = cy * height / GRID, y1 = Math.max(y0 + 1, (cy + 1) * height / GRID);
			for (int cx = 0; cx < GRID; cx++) {
				int x0 = cx * width / GRID, x1 = Math.max(x0 + 1, (cx + 1) * width / GRID);
				long sum = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						sum += grey[y * width + x] & 0xFF;
					}
				}
				int d = (int) (sum / ((y1 - y0) * (x1 - x0))) - mean;
				feature[cy * GRID + cx] = (byte) Math.max(-128, Math.min(127, d));
			}
		}
		return feature;
	}

	/**
	 * Writes the image of the last getFea as an 8-bit grey BMP, its byte count, width and height
	 * to the one-element arrays.
	 */
	public static synchronized int getLastImage(byte[] buf, int bufLen, int[] resultLen,
			int[] width, int[] height) {
		if (!opened) {
			return -255;
		}
		if (buf == null || resultLen == null || width == null || height == null
				|| bufLen > buf.length) {
			return -22;
		}
		if (lastImage == null) {
			return -61;
		}
		int stride = (lastWidth + 3) & ~3;
		int offset = 14 + 40 + 256 * 4;
		int size = offset + stride * lastHeight;
		if (size > bufLen) {
			return -105;
		}
		Arrays.fill(buf, 0, size, (byte) 0);
		buf[0] = 'B';
		buf[1] = 'M';
		putInt(buf, 2, size);
		putInt(buf, 10, offset);
		putInt(buf, 14, 40);
		putInt(buf, 18, lastWidth);
		putInt(buf, 22, lastHeight); // positive: rows stored from the bottom
		buf[26] = 1; // planes
		buf[28] = 8; // bits per pixel
		putInt(buf, 34, stride * lastHeight);
		putInt(buf, 46, 256); // palette entries
		for (int i = 0; i < 256; i++) {
			buf[54 + i * 4] = buf[55 + i * 4] = buf[56 + i * 4] = (byte) i;
		}
		for (int y = 0; y < lastHeight; y++) {
			System.arraycopy(lastImage, (lastHeight - 1 - y) * lastWidth, buf,
					offset + y * stride, lastWidth);
		}
		resultLen[0] = size;
		width[0] = lastWidth;
		height[0] = lastHeight;
		return 0;
	}

	private static void putInt(byte[] buf, int at, int value) {
		for (int i = 0; i < 4; i++) {
			buf[at + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Scores two features from 0 to 100: their correlation, so a print scores 100 with itself
	 * and a different print lower.
	 */
	public static synchronized int match(byte[] fea1, int len1, byte[] fea2, int len2) {
		if (!opened) {
			return -255;
		}
		if (fea1 == null || fea2 == null || len1 != GRID * GRID || len2 != len1
				|| fea1.length < len1 || fea2.length < len2) {
			return -22;
		}
		boolean same = true;
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < len1; i++) {
			same &= fea1[i] == fea2[i];
			ab += fea1[i] * fea2[i];
			aa += fea1[i] * fea1[i];
			bb += fea2[i] * fea2[i];
		}
		if (same) {
			return 100;
		}
		if (aa == 0 || bb == 0) {
			return 0;
		}
		return (int) Math.max(0, Math.min(99, Math.round(100 * ab / Math.sqrt(aa * bb))));
	}
}
