/*
 * Mifare access runs sector by sector: verify key A or key B for a sector, then read or write its
 * blocks, either as raw bytes or as value blocks.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * A Mifare card: blocks in sectors, each sector opened by its key A or key B.
 */
public interface MifareCard extends Card {

	/**
	 * The boolean reports whether the sector accepted the key.
	 */
	boolean verifyKeyA(int sectorIndex, byte[] key) throws DeviceException;

	boolean verifyKeyB(int sectorIndex, byte[] key) throws DeviceException;

	byte[] readBlock(int sectorIndex, int blockOfSector) throws DeviceException;

	void writeBlock(int sectorIndex, int blockOfSector, byte[] buffer) throws DeviceException;

	/**
	 * Reads a value block into a MoneyValue holding the amount and the user data.
	 */
	MoneyValue readValue(int sectorIndex, int blockOfSector) throws DeviceException;

	void writeValue(int sectorIndex, int blockOfSector, MoneyValue value) throws DeviceException;

	/**
	 * Returns whether the device accepted the increment; decreaseValue reports the same way for a
	 * decrement.
	 */
	boolean increaseValue(int sectorIndex, int blockOfSector, int increment) throws DeviceException;

	boolean decreaseValue(int sectorIndex, int blockOfSector, int decrement) throws DeviceException;
}
