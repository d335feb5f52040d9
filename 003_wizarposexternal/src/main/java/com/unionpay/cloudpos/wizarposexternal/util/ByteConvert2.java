package com.unionpay.cloudpos.wizarposexternal.util;

public class ByteConvert2 {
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
		byte[] arrySub = new byte[length];
		// Output index runs from 0 while input runs from off.
		for(int i=off;i<off + length ;i++ ){
			arrySub[i - off] = b[i];	
		}
		return arrySub;
	}

}
