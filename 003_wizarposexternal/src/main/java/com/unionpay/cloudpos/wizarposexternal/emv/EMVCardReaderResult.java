package com.unionpay.cloudpos.wizarposexternal.emv;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

/**
 * Result of EMVDevice.readCard.
 */
public interface EMVCardReaderResult extends OperationResult {

	/**
	 * @return 0 contact, 1 contactless, -1 when no card was found.
	 */
	int getChannelType();
}
