/*
 * Holds the outcome of a card wait: a result code and, after a successful present wait, the card.
 * They start as 0 and null and are set through protected setters by the device class in this
 * package.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl;

import com.unionpay.cloudpos.wizarposexternal.card.Card;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderOperationResult;

public class SmartCardReaderOperationResultImpl implements
		SmartCardReaderOperationResult {
	private int resultCode;
	private Card card;

	public SmartCardReaderOperationResultImpl() {
		resultCode = 0;
		card = null;
	}

	protected void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	protected void setCard(Card card) {
		this.card = card;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Card getCard() {
		return card;
	}
}
