/*
 * Describes the LEDs: how many there are and, for each logical ID, its blink speeds and colour
 * bytes.
 */
package com.unionpay.cloudpos.wizarposexternal.led;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface LEDDeviceSpec extends DeviceSpec {

	int getCounts();

	boolean canQuickBlink(int logicalID);

	boolean canSlowBlink(int logicalID);

	/**
	 * The colour bytes that startBlink and blink accept for this LED.
	 */
	byte[] getColors(int logicalID);
}
