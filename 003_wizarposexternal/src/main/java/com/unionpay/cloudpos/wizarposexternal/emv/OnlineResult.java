/*
 * Returned from onOnlineProc to hand the host's decision back to the device, together with the
 * response code and the issuer TLV data.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * The host's answer to an online transaction.
 */
public class OnlineResult {

	/**
	 * Only 0, -2 and -1 are described; -1 ends the transaction.
	 */
	private int resultCode;
	/**
	 * Must be non-null even when the transaction is declined.
	 */
	private byte[] field39;
	/**
	 * Must be non-null, but an empty array is allowed when the issuer sent no data.
	 */
	private byte[] field55;

	/** 0 approved, -2 declined, -1 no answer (ends the transaction). */
	public int getResultCode() { return resultCode; }
	public void setResultCode(int resultCode) { this.resultCode = resultCode; }

	/** Response code, e.g. "00" in ASCII; must be present. */
	public byte[] getField39() { return field39; }
	public void setField39(byte[] field39) { this.field39 = field39; }

	/** Issuer data as TLV (e.g. 91, 71, 72); must be present, may be empty. */
	public byte[] getField55() { return field55; }
	public void setField55(byte[] field55) { this.field55 = field55; }
}
