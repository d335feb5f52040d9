/*
 * Represents a Mifare Classic card on an RFCardReaderDeviceImpl. Every sector and block read or
 * write, value operation and key check is passed directly to the reader. Unlike the CPU card
 * classes, it has no connect step and reports neither protocol nor card status.
 */
package com.unionpay.cloudpos.wizarposexternal.card.impl;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.card.MifareCard;
import com.unionpay.cloudpos.wizarposexternal.card.MoneyValue;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceImpl;

public class MifareCardImpl implements MifareCard {

	private byte[] cardID;
	private RFCardReaderDeviceImpl device;
	
	public MifareCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}
	
	@Override
	public byte[] getID() throws DeviceException {
		// The reader's checkNotOpened runs before the stored ID array is returned.
		device.checkNotOpened();
		return this.cardID;
	}

	@Override
	public int getProtocol() throws DeviceException {
		throw new DeviceException(-2);
	}

	@Override
	public int getCardStatus() throws DeviceException {
		// Always throws with code -2 rather than asking the reader, as the CPU card classes do.
		throw new DeviceException(-2);
	}

	@Override
	public boolean decreaseValue(int sectorIndex, int blockOfSector,
			int decrement) throws DeviceException {
		return device.decreaseValue(sectorIndex, blockOfSector, decrement);
	}

	@Override
	public boolean increaseValue(int sectorIndex, int blockOfSector,
			int increment) throws DeviceException {
		return device.increaseValue(sectorIndex, blockOfSector, increment);
	}

	@Override
	public byte[] readBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		return device.readBlock(sectorIndex, blockOfSector);
	}

	@Override
	public MoneyValue readValue(int sectorIndex, int blockOfSector)
			throws DeviceException {
		return device.readValue(sectorIndex, blockOfSector);
	}

	@Override
	public boolean verifyKeyA(int sectorIndex, byte[] key)
			throws DeviceException {
		// Selector 0 checks key A; verifyKeyB sends 1 with the same sector and key.
		return device.verify(0, sectorIndex, key);
	}

	@Override
	public boolean verifyKeyB(int sectorIndex, byte[] key)
			throws DeviceException {
		return device.verify(1, sectorIndex, key);
	}

	@Override
	public void writeBlock(int sectorIndex, int blockOfSector, byte[] buffer)
			throws DeviceException {
		device.writeBlock(sectorIndex, blockOfSector, buffer);
	}

	@Override
	public void writeValue(int sectorIndex, int blockOfSector, MoneyValue value)
			throws DeviceException {
		// The MoneyValue goes to the reader with the same sector and block addressing that
		// readValue uses.
		device.writeValue(sectorIndex, blockOfSector, value);
	}

}
