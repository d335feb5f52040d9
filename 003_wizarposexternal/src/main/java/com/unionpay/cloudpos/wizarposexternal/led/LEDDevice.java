/*
 * Controls one LED, chosen by logical ID at open. startBlink runs in the background until its
 * counts are done or cancelBlink is called, blink runs on the caller's thread, and turnOn and
 * turnOff set the state that getStatus reports.
 */
package com.unionpay.cloudpos.wizarposexternal.led;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * One LED, chosen by its logical ID (0 to 3) when it is opened.
 */
public interface LEDDevice extends Device {

	/**
	 * The logical ID, 0 to 3, picks the LED; getLogicalID later reports the one opened.
	 */
	void open(int logicalID) throws DeviceException;

	int getLogicalID() throws DeviceException;

	/**
	 * Blinks on a background thread until the counts are done or cancelBlink is called.
	 */
	void startBlink(byte color, long delayTurnOn, long delayTurnOff, int counts) throws DeviceException;

	/**
	 * Same as the four-argument startBlink, without choosing a colour.
	 */
	void startBlink(long delayTurnOn, long delayTurnOff, int counts) throws DeviceException;

	/**
	 * Has no counts argument; cancelBlink is the described way to end a background blink.
	 */
	void startBlink(long delayTurnOn, long delayTurnOff) throws DeviceException;

	/**
	 * Stops a blink that startBlink began.
	 */
	void cancelBlink() throws DeviceException;

	/**
	 * Blinks on the caller's thread and returns when the counts are done.
	 */
	void blink(long delayTurnOn, long delayTurnOff, int counts) throws DeviceException;

	/**
	 * Like the three-argument blink, but with a colour byte taken from the values getColors lists.
	 */
	void blink(byte color, long delayTurnOn, long delayTurnOff, int counts) throws DeviceException;

	/**
	 * 1 on, 0 off.
	 */
	int getStatus() throws DeviceException;

	/**
	 * Lights the LED, so getStatus then reports 1.
	 */
	void turnOn() throws DeviceException;

	/**
	 * Turns the LED off, so getStatus then reports 0.
	 */
	void turnOff() throws DeviceException;
}
