/*
 * Reports the customer display's width and height.
 */
package com.unionpay.cloudpos.wizarposexternal.secondarydisplay;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface SecondaryDisplayDeviceSpec extends DeviceSpec {

	int getWidth();

	int getHeight();
}
