/*
 * Adds one printer query taking command bytes, a length and a timeout, returning bytes.
 */
package com.unionpay.cloudpos.ext.printer;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDevice;

public interface PrinterDeviceExt extends PrinterDevice{
	byte[] queryESC(byte[] cmd,int length, int timeout)throws DeviceException;
}
