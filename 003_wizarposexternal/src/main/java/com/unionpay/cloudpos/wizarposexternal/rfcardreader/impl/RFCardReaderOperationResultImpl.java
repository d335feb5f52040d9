/*
 * Holds the outcome of a contactless card reader operation: an integer result code that starts at
 * 0 and a card that starts as null, filled in by the setters and returned as stored by the
 * getters.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl;

import com.unionpay.cloudpos.wizarposexternal.card.Card;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderOperationResult;

public class RFCardReaderOperationResultImpl implements
        RFCardReaderOperationResult {
    private int resultCode = 0;
    private Card card = null;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public Card getCard() {
        return card;
    }
}
