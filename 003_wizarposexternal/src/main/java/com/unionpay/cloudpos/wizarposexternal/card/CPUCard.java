/*
 * A processor card works in sessions: connect powers it and yields the ATR, transmit exchanges
 * APDUs, and disconnect ends the session.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * A processor card that takes APDUs.
 */
public interface CPUCard extends Card {

	/**
	 * Powers or activates the card; the ATR keeps its history bytes apart.
	 */
	ATR connect() throws DeviceException;

	void disconnect() throws DeviceException;

	byte[] transmit(byte[] apdu) throws DeviceException;
}
