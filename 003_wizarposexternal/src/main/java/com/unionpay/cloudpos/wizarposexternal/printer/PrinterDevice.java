/*
 * Declares the receipt printer's operations: open a logical ID, then print text, bitmaps and
 * barcodes, each optionally shaped by a Format, send raw ESC/POS bytes, cut paper and query
 * readiness.
 */
package com.unionpay.cloudpos.wizarposexternal.printer;

import android.graphics.Bitmap;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * The receipt printer. A Format carries the keys bold, size, align, reverse, inversion and, for
 * barcodes, HRI-location; getDefaultParameters gives their defaults.
 */
public interface PrinterDevice extends Device {

	void open(int logicalID) throws DeviceException;

	void printText(String message) throws DeviceException;

	void printText(Format format, String message) throws DeviceException;

	void printlnText(String message) throws DeviceException;

	void printlnText(Format format, String message) throws DeviceException;

	int sendESCCommand(byte[] command) throws DeviceException;

	/**
	 * 0 ready, 1 not ready (for example out of paper).
	 */
	int queryStatus() throws DeviceException;

	void cutPaper() throws DeviceException;

	void printBitmap(Bitmap bitmap) throws DeviceException;

	void printBitmap(Format format, Bitmap bitmap) throws DeviceException;

	/**
	 * Types 0 to 8, in the order PrinterDeviceSpec.getBarCodeFormat lists them.
	 */
	void printBarcode(Format format, int barcodeType, String barcode) throws DeviceException;

	/**
	 * A starting Format holding the current default for each key; a caller can change some keys
	 * and pass it to the print methods.
	 */
	Format getDefaultParameters() throws DeviceException;
}
