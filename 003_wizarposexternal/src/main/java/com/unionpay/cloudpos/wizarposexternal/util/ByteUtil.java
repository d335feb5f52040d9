/*
 * Joins two byte arrays into a new one whose length is the sum of theirs; neither input changes.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

public class ByteUtil {

	/**
	 * A new array holding a, then b.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
