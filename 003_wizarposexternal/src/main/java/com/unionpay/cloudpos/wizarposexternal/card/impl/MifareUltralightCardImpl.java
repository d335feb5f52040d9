/*
 * Represents a Mifare Ultralight card on an RFCardReaderDeviceImpl that addresses blocks by index
 * alone. Reads use readUCBlock and writes use writeBlock, both with sector 0.
 */
package com.unionpay.cloudpos.wizarposexternal.card.impl;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.card.MifareUltralightCard;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceImpl;

public class MifareUltralightCardImpl implements MifareUltralightCard {

	private byte[] cardID;
	private RFCardReaderDeviceImpl device;
	/**
	 * Never reassigned, so every read and write targets sector 0.
	 */
	private int sectorIndex = 0; //读卡器接口需要,使用它的对象无需理会
	public static final int BLOCK_NUMBER = 16;
	
	public MifareUltralightCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}

	@Override
	public byte[] getID() throws DeviceException {
		device.checkNotOpened();
		return this.cardID;
	}

	@Override
	public int getProtocol() throws DeviceException {
		throw new DeviceException(-2);
	}

	@Override
	public int getCardStatus() throws DeviceException {
		// Like getProtocol, always throws with code -2.
		throw new DeviceException(-2);
	}

	@Override
	public byte[] read(int blockIndex) throws DeviceException {
		return device.readUCBlock(this.sectorIndex, blockIndex);
	}

	@Override
	public void write(int blockIndex, byte[] data) throws DeviceException {
		device.writeBlock(this.sectorIndex, blockIndex, data);
	}

}
