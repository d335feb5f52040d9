/*
 * Hex-encodes the first bytes of an array; length past data.length throws, and zero gives an empty
 * string.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

public class StringUtility {

	/**
	 * The first length bytes as upper-case hex, two digits a byte: {0x1D, 0x6B} gives "1D6B".
	 */
	public static String ByteArrayToString(byte[] data, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(String.format("%02X", data[i] & 0xFF));
		}
		return builder.toString();
	}
}
