/*
 * Adds the card that a present wait found to the common result for contact slots.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;
import com.unionpay.cloudpos.wizarposexternal.card.Card;

public interface SmartCardReaderOperationResult extends OperationResult {

	/**
	 * The card a present wait found, or null.
	 */
	Card getCard();
}
