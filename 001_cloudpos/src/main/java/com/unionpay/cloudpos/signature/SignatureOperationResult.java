package com.unionpay.cloudpos.signature;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

/**
 * 签名操作返回结果类. 签名操作结果，继承自 {@link OperationResult} 接口，提供签名数据的输出.
 * SignatureOperationResult示例如下：
 * 
 * <pre>
 * SignatureOperationResult result = device.waitSignature(&quot;sign&quot;, 30000);
 * if (result.getResultCode() == SignatureDevice.SUCCESS) {
 *     byte[] data = result.getSignature();
 *     int len = result.getSignatureLength();
 *     ...
 * }
 * </pre>
 * 
 * 
 */
public interface SignatureOperationResult extends OperationResult {

	/**
	 * 获取签名数据.
	 * 
	 * @return 签名输出数据.
	 */
	byte[] getSignature();

	/**
	 * 获取签名数据长度.
	 * 
	 * @return 签名数据长度.
	 */
	int getSignatureLength();

}
