/*
 * Every terminal device follows this lifecycle: open before use, close afterwards, and
 * cancelRequest to stop a pending wait.
 */
package com.unionpay.cloudpos.wizarposexternal;

/**
 * A device of the terminal, as getDevice returns it: open it, use it, close it.
 */
public interface Device {

	void open() throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;
}
