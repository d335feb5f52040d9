/*
 * Adds the detected card to the common result, so callers can reach its operations.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;
import com.unionpay.cloudpos.wizarposexternal.card.Card;

public interface RFCardReaderOperationResult extends OperationResult {

	/**
	 * The card a present wait found, or null.
	 */
	Card getCard();
}
