/*
 * Declares a serial port: open a logical ID, read or change its line settings, RTS and flow
 * control, write a slice of a buffer, and read a given length by blocking wait or through a
 * listener with a timeout.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

public interface SerialPortDevice extends Device {

	void open(int logicalID) throws DeviceException;

	int getBaudRate() throws DeviceException;

	int getDataBits() throws DeviceException;

	int getStopBits() throws DeviceException;

	int getParity() throws DeviceException;

	void changeRTS(boolean rts) throws DeviceException;

	boolean retrieveRTS() throws DeviceException;

	boolean retrieveCTS() throws DeviceException;

	void changeFlowControlMode(int flowControl) throws DeviceException;

	int getFlowControlMode() throws DeviceException;

	/**
	 * All four line settings change together in one call.
	 */
	void changeSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws DeviceException;

	void write(byte[] data, int offset, int len) throws DeviceException;

	void listenForRead(int length, OperationListener listener, int timeout) throws DeviceException;

	SerialPortOperationResult waitForRead(int length, int timeout) throws DeviceException;
}
