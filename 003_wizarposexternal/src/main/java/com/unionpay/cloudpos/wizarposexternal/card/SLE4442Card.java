/*
 * Memory card used in a fixed order: connect powers it and returns the ATR, verify presents the
 * PSC and reports whether it was accepted, and then read and write address bytes by area and
 * address.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * An SLE4442 memory card. It is powered with connect; writing needs the PSC verified first.
 */
public interface SLE4442Card extends Card {

	ATR connect() throws DeviceException;

	void disconnect() throws DeviceException;

	boolean verify(byte[] key) throws DeviceException;

	byte[] read(int area, int address, int length) throws DeviceException;

	void write(int area, int address, byte[] data) throws DeviceException;
}
