/*
 * Mutable key reference with public fields. It is passed to encryptData, calculateMac and the
 * PIN-block calls to pick which loaded user key the pad uses.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad;

/**
 * Names a user key of the PIN pad: key type 0-4, the master key it is loaded under, the user key
 * ID (0-2; 0 or 1 on a terminal with an external pad) and the algorithm (4, 5 or 8).
 */
public class KeyInfo {

	public int keyType;
	public int masterKeyID;
	/**
	 * 0 to 2 in general, but only 0 or 1 when the terminal has an external PIN pad.
	 */
	public int keyID;
	public int algorithm;

	public KeyInfo(int keyType, int masterKeyID, int keyID, int algorithm) {
		this.keyType = keyType;
		this.masterKeyID = masterKeyID;
		this.keyID = keyID;
		this.algorithm = algorithm;
	}
}
