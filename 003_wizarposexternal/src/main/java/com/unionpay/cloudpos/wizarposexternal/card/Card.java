/*
 * Base contract for any detected card: its ID, protocol and status. The card-kind interfaces
 * extend it with their own operations.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * A card that a reader found. The kinds of card extend it with their own operations.
 */
public interface Card {

	byte[] getID() throws DeviceException;

	int getProtocol() throws DeviceException;

	/**
	 * 0 powered (connected), 1 present, 2 absent.
	 */
	int getCardStatus() throws DeviceException;
}
