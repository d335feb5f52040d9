/*
 * Splits a negated driver error code: the low byte becomes a negative software code and the high
 * byte a negative hardware code.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

public class ErrorCode {

	// 把-0x1001（驱动）转为-0x01（软件扩展）
	public static int transfer2SoftWareErrorCode(int errorCode) {
		int result = 0;
		errorCode = -errorCode;
		// For -0x1001 the low byte is 0x01, so -1 is returned.
		result = errorCode & 0x00FF;
		result = -result;
		return result;
	}

	// 把-0x1001（驱动）转为-0x10（硬件扩展）
	public static int transfer2HardWareErrorCode(int errorCode) {
		int result = 0;
		errorCode = -errorCode;
		result = errorCode & 0xFF00;
		// For -0x1001, 0x1000 shifted right 8 gives 0x10, so -16 is returned.
		result = result >> 8;
		result = -result;
		return result;
	}

}
