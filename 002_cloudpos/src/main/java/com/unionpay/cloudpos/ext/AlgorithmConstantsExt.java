package com.unionpay.cloudpos.ext;

import com.unionpay.cloudpos.AlgorithmConstants;

/**
 * AlgorithmConstants 常量扩展。
 */
public interface AlgorithmConstantsExt extends AlgorithmConstants {

	/**
	 * key 校验码的类型：默认校验码。
	 */
	public static final int ALGO_CHECK_VALUE_DEFAULT = 0;

	/**
	 * key 校验码的类型：SE919 校验码。
	 */
	public static final int ALGO_CHECK_VALUE_SE919 = 1;

	/**
	 * 字符串加密模式
	 *
	 * @see #PINPAD_ENCRYPT_STRING_MODE_EBC
	 * @see #PINPAD_ENCRYPT_STRING_MODE_CBC
	 * @see #PINPAD_ENCRYPT_STRING_MODE_CFB
	 * @see #PINPAD_ENCRYPT_STRING_MODE_OFB
	 */
	public static final int PINPAD_ENCRYPT_STRING_MODE_EBC = 0x00;
	/**
	 * Modes are numbered consecutively from 0x00 (EBC) to 0x03 (OFB). A new mode must not reuse
	 * any of these values, or the two would be indistinguishable.
	 */
	public static final int PINPAD_ENCRYPT_STRING_MODE_CBC = 0x01;
	public static final int PINPAD_ENCRYPT_STRING_MODE_CFB = 0x02;
	public static final int PINPAD_ENCRYPT_STRING_MODE_OFB = 0x03;

	
	/**
	 * ECB 模式 MAC 计算方式
	 */
	public static final int ALG_MAC_METHOD_ECB_FIRST = 1;
	
	/**
     * SE919 标准 MAC 算法计算方式
     */
    public static final int ALG_MAC_METHOD_SE919 = 919;
}
