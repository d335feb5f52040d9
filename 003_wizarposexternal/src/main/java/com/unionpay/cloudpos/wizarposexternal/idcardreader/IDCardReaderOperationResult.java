package com.unionpay.cloudpos.wizarposexternal.idcardreader;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

/**
 * Outcome of a card wait.
 */
public interface IDCardReaderOperationResult extends OperationResult {

	/**
	 * The card read; null unless the result code is 1.
	 */
	IDCard getIDCard();
}
