/*
 * Immutable carrier for a Mifare value block's amount and user-data bytes. readValue returns it
 * and writeValue takes it.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

/**
 * The amount in a Mifare value block and its user data (the block's address byte).
 */
public class MoneyValue {

	/**
	 * Kept exactly as passed in, so later changes to the caller's array show through.
	 */
	private final byte[] userData;
	private final int money;

	public MoneyValue(byte[] userData, int money) {
		this.userData = userData;
		this.money = money;
	}

	public byte[] getUserData() {
		return userData;
	}

	public int getMoney() {
		return money;
	}
}
