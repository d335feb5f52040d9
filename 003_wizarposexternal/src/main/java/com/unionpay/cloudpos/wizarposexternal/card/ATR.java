/*
 * Immutable pair of the card's full answer-to-reset bytes and its historical bytes, both kept
 * exactly as passed in.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

/**
 * The answer to reset of a card and its history bytes (null when they could not be taken out).
 */
public class ATR {

	private final byte[] atr;
	/**
	 * May be null, so check it before use.
	 */
	private final byte[] history;

	public ATR(byte[] atr, byte[] history) {
		this.atr = atr;
		this.history = history;
	}

	public byte[] getValue() {
		return atr;
	}

	public byte[] getHistoricalBytes() {
		return history;
	}
}
