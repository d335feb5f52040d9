/*
 * Reads four-byte integers in either byte order and copies leading or inner ranges of byte arrays
 * into new arrays, leaving the source unchanged.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

public class ByteConvert {

	/**
	 * Four bytes from offset as an int. bigEndian false reads the least significant byte first,
	 * as a Mifare value block stores its amount.
	 */
	public static int byte2int4(byte[] b, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Little-endian bytes 64 00 00 00 shift in index 3 first and give 100; read
			// big-endian, the same bytes give 0x64000000.
			value = value << 8 | (b[offset + (bigEndian ? i : 3 - i)] & 0xFF);
		}
		return value;
	}

	/**
	 * 截取byte数组   不改变原数组
	 * @param b 原数组
	 * @param  length 长度
	 * @return 截取后的数组
	 */
	public static byte[] subByteArray(byte[] b,int  length){
		// Copies the first length bytes; zero gives an empty array, length past b.length throws.
		byte[] arrySub = new byte[length];
		for(int i=0;i<length ;i++ ){
			arrySub[i] = b[i];	
		}
		return arrySub;
	}	
	
	/**
	 * 截取字节数组 中的 某一部分
	 * @param b
	 * @param off
	 * @param length
	 * @return
	 */
	public static byte[] subByteArray(byte[] b,int  off,int  length){
		// Copies b[off] up to b[off + length - 1]; off 2 and length 3 take b[2], b[3] and b[4]. A
		// negative length throws at allocation, and a range past b.length throws.
		byte[] arrySub = new byte[length];
		// Output index runs from 0 while input runs from off.
		for(int i=off;i<off + length ;i++ ){
			arrySub[i - off] = b[i];	
		}
		return arrySub;
	}
}
