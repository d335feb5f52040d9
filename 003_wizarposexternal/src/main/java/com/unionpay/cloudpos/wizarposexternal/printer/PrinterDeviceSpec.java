/*
 * Reports how many printers there are and, per printer ID, its density control, base font height,
 * width, barcode formats and cutter.
 */
package com.unionpay.cloudpos.wizarposexternal.printer;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface PrinterDeviceSpec extends DeviceSpec {

	int getCounts();

	boolean canSetDensity(int printerID);

	int getBaseFontHeight(int printerID);

	int getWidth(int printerID);

	String[] getBarCodeFormat(int printerID);

	boolean canCutPaper(int printerID);
}
