/*
 * Reports fixed capabilities for four LEDs with logical IDs 0 to 3: both blink kinds are allowed
 * for exactly those IDs, and each ID has one color.
 */
package com.unionpay.cloudpos.wizarposexternal.led.impl;

import com.unionpay.cloudpos.wizarposexternal.led.LEDDeviceSpec;

public class LEDDeviceSpecImpl implements LEDDeviceSpec {
	private static final int LED_COUNTS = 4;
	private static final byte[] COLOR_RED = {0x01};
	private static final byte[] COLOR_GREEN = {0x04};
	private static final byte[] COLOR_BLUE = {0x08};
	private static final byte[] COLOR_YELLOW = {0x02};
	

	public LEDDeviceSpecImpl() 
	{
	}
	public int getCounts() {
		return LED_COUNTS;
	}

	/**
	 * Returns true only for IDs 0 to 3; canSlowBlink applies the same test.
	 */
	public boolean canQuickBlink(int logicalID)
	{
		if(logicalID != 0 && logicalID != 1 && logicalID != 2 && logicalID != 3)
		{
			return false;
		}
		return true;
	}

	public boolean canSlowBlink(int logicalID) {
		if(logicalID != 0 && logicalID != 1 && logicalID != 2 && logicalID != 3)
		{
			return false;
		}
		return true;
	}

	/**
	 * Maps 0 to 0x08, 1 to 0x02, 2 to 0x04 and 3 to 0x01; any other ID returns null.
	 */
	public byte[] getColors(int logicalID) {
		byte[] color = null;
		switch(logicalID)
		{
		case 0:
			color = COLOR_BLUE; 
			break;
		case 1:
			color = COLOR_YELLOW; 
			break;
		case 2:
			color = COLOR_GREEN; 
			break;
		case 3:
			color = COLOR_RED; 
			break;
		}
		return color;
	}

}
