/*
 * Declares the customer display's operations: open it, set a background colour, show a bitmap at
 * the origin or at an offset, beep, and return to the default screen.
 */
package com.unionpay.cloudpos.wizarposexternal.secondarydisplay;

import android.graphics.Bitmap;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * The customer-facing display.
 */
public interface SecondaryDisplayDevice extends Device {

	void open(int logicalID) throws DeviceException;

	void setBackgroundColor(int color) throws DeviceException;

	void display(Bitmap bitmap) throws DeviceException;

	void display(Bitmap bitmap, int offsetX, int offsetY) throws DeviceException;

	void beep() throws DeviceException;

	/**
	 * Back to the display's default screen.
	 */
	void resetDisplay() throws DeviceException;
}
