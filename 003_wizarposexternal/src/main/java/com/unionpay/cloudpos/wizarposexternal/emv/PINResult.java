/*
 * Returned from onCardHolderPwd: a result code plus the PIN block.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * The cardholder's PIN entry.
 */
public class PINResult {

	private int resultCode;
	/**
	 * The PIN block when the code is 0; not needed when the code is 1.
	 */
	private byte[] pindata;

	/** 0 PIN entered, 1 no PIN; other codes end the transaction. */
	public int getResultCode() { return resultCode; }
	public void setResultCode(int resultCode) { this.resultCode = resultCode; }

	public byte[] getPindata() { return pindata; }
	public void setPindata(byte[] pindata) { this.pindata = pindata; }
}
