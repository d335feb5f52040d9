/*
 * Carries a device error code alongside the message. The code-only constructor builds its message
 * from the code, and the message-only constructor sets the code to 0.
 */
package com.unionpay.cloudpos.wizarposexternal;

/**
 * Failure of a device call. The code is negative (for example -1 wrong state, -2 not supported,
 * -7 invalid argument); an exception made from a message alone has code 0.
 */
public class DeviceException extends Exception {

	private final int code;

	public DeviceException(int code) {
		// For example, code -7 gives the message "Device error, code = -7".
		this(code, "Device error, code = " + code);
	}

	public DeviceException(String message) {
		this(0, message);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
