package com.unionpay.cloudpos.wizarposexternal.util;

public class ByteConvert {

	/**
	 * Four bytes from offset as an int. bigEndian false reads the least significant byte first,
	 * as a Mifare value block stores its amount.
	 */
	public static int byte2int4(byte[] b, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = value << 8 | (b[offset + (bigEndian ? i : 3 - i)] & 0xFF);
		}
		return value;
	}
}
