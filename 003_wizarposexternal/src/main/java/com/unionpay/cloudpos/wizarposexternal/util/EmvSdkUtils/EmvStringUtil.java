/*
 * Converts between hex strings and bytes, pads numbers with zeros, measures length in GB2312 bytes
 * and decodes ASCII. Every byte-array-to-hex overload funnels into the offset and length form,
 * which formats each byte with toHexString(byte).
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

import java.nio.charset.Charset;

/**
 * Hex strings and text for the EMV code. Hex output is upper case.
 */
public class EmvStringUtil {

	/**
	 * Packs hex digits two per byte; an odd count gets a leading 0 ("5" gives 0x05).
	 */
	public static byte[] hexString2bytes(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// A non-hex character makes parseInt throw; an empty string gives an empty array.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	/** Left-pads with '0' to len characters. */
	public static String fillZero(String s, int len) {
		StringBuilder sb = new StringBuilder(s);
		// A string already len characters or longer comes back as is and is never cut.
		while (sb.length() < len) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/** Length in GB2312 bytes, 0 for null. */
	public static int length(String s) {
		return s == null ? 0 : s.getBytes(Charset.forName("GB2312")).length;
	}

	public static String toHexString(byte b) {
		// Masking with 0xFF keeps negative bytes positive, so 0xF0 prints as F0 and not FFFFFFF0.
		return String.format("%02X", b & 0xFF);
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, 0, data.length, false);
	}

	public static String toHexString(byte[] data, boolean spaced) {
		return toHexString(data, 0, data.length, spaced);
	}

	/** @param spaced put a space between bytes */
	public static String toHexString(byte[] data, int offset, int len, boolean spaced) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			// The space goes before every byte but the first, so there is no trailing space:
			// {0x01, 0xAB} gives "01 AB".
			if (spaced && i > offset) {
				sb.append(' ');
			}
			sb.append(toHexString(data[i]));
		}
		return sb.toString();
	}

	/** ASCII bytes as text. */
	public static String toString(byte[] ascii) {
		return new String(ascii, Charset.forName("US-ASCII"));
	}
}
