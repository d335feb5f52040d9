/*
 * Converts ints to four big-endian bytes and back; 0x01020304 becomes 01 02 03 04.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

/**
 * Big-endian integers.
 */
public class NumberUtil {

	public static byte[] intToByte4(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/** Reads up to four bytes as an unsigned big-endian number; longer input keeps the last four. */
	public static int byte4ToInt(byte[] b) {
		int v = 0;
		for (byte x : b) {
			// An empty array gives 0.
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}
}
