/*
 * The outcome of a PIN pad operation, adding the encrypted PIN block to the common result code.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

public interface PINPadOperationResult extends OperationResult {

	/**
	 * The PIN block encrypted with the PIN key; null unless the result code is 1.
	 */
	byte[] getEncryptedPINBlock();
}
