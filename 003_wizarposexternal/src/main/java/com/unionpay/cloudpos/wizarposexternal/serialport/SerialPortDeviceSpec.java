/*
 * Reports how many serial ports the terminal has.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface SerialPortDeviceSpec extends DeviceSpec {

	int getCounts();
}
