/*
 * Holds the result of one card wait. Until the setters are called, it reports code 0 and a null
 * card. waitForCardPresentBody always sets the code and sets the card only on success.
 */
package com.unionpay.cloudpos.wizarposexternal.idcardreader.impl;

import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCard;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderOperationResult;

public class IDCardReaderOperationResultImpl implements
		IDCardReaderOperationResult {
	private int resultCode = 0;
	private IDCard card = null;

	public void setResultCode(int code) {
		resultCode = code;
	}

	public void setIDCard(IDCard card) {
		this.card = card;
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public IDCard getIDCard() {
		return card;
	}

}
