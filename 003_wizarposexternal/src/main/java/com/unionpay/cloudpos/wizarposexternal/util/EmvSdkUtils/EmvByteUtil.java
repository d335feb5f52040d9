/*
 * Thin wrappers over EmvStringUtil that render bytes as upper-case hex and read BCD bytes as ASCII
 * digits or as decimal numbers.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

/**
 * Byte arrays as hex and BCD.
 */
public class EmvByteUtil {

	/** Upper-case hex; "" for null. */
	public static String arrayToHexStr(byte[] data) {
		return data == null ? "" : EmvStringUtil.toHexString(data);
	}

	public static String arrayToHexStr(byte[] data, int offset, int len) {
		return EmvStringUtil.toHexString(data, offset, len, false);
	}

	/** BCD digits as ASCII characters, two per byte: 0x62 0x1D gives "621D". */
	public static byte[] bcdToAscii(byte[] data, int offset, int len) {
		return arrayToHexStr(data, offset, len).getBytes();
	}

	/** BCD as a decimal number: 0x01 0x56 gives 156. */
	public static int bcdToInt(byte[] bcd) {
		// Parses the hex text as decimal, so any nibble from A to F throws; 0x12 0x3F fails.
		return Integer.parseInt(arrayToHexStr(bcd));
	}
}
