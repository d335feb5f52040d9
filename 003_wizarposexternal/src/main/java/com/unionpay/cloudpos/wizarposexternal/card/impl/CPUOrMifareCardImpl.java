/*
 * Represents a contactless card that callers may treat as a CPU card, a Mifare Classic card or a
 * Mifare Ultralight card. Every operation goes to one shared RFCardReaderDeviceImpl. connect
 * attaches the card and splits the ATR into historical bytes by the same rules as the contact card
 * class, and disconnect detaches it. Sector-based calls pass sector and block straight through.
 * The index-only read and write fix the sector at 0.
 */
package com.unionpay.cloudpos.wizarposexternal.card.impl;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.card.ATR;
import com.unionpay.cloudpos.wizarposexternal.card.CPUCard;
import com.unionpay.cloudpos.wizarposexternal.card.MifareCard;
import com.unionpay.cloudpos.wizarposexternal.card.MifareUltralightCard;
import com.unionpay.cloudpos.wizarposexternal.card.MoneyValue;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

/**
 * 同时支持CPU卡和Mifare卡
 * 
 */
public class CPUOrMifareCardImpl implements CPUCard, MifareCard, MifareUltralightCard {
	
	private byte[] cardID;
	private RFCardReaderDeviceImpl device;
	
	public CPUOrMifareCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}
	
	@Override
	public ATR connect() throws DeviceException {
		byte[] arryATR = device.attach();
		// Empty history is kept when the first byte is valid but the T0 high nibble is neither 6
		// nor E. Every other failed check sets it to null.
		byte[] arryHistory = new byte[0];
		try {
			if((arryATR[0] == 0x3b) || (arryATR[0] == 0x3f)) {
				// T0 0x64 on an 8-byte ATR gives four history bytes from offset 4. Any other ATR
				// length misses that offset and leaves the history null.
				if((arryATR[1] & (byte)0xf0) == (byte)0x60) {
					//记录T0长度
					int lenOfHis = arryATR[1] & 0x0f;
					//计算实际历史字节的偏移
					int offsetOfHis = arryATR.length - lenOfHis;
					//判断实际偏移是否等于T0所给出的偏移
					if(offsetOfHis == 4) {
						//获取历史字节
						arryHistory = ByteConvert.subByteArray(arryATR, offsetOfHis, lenOfHis);
					} else {
						//非法ATR
						arryHistory = null;
					}
				} else if((arryATR[1] & (byte)0xf0) == (byte)0xe0) {
					//记录T0长度
					int lenOfHis = arryATR[1] & 0x0f;
					//计算实际历史字节的偏移
					int offsetOfHis = arryATR.length - lenOfHis;
					//判断实际偏移是否等于T0所给出的偏移
					if(offsetOfHis == 9) {
						//获取历史字节
						arryHistory = ByteConvert.subByteArray(arryATR, offsetOfHis, lenOfHis);
					} else {
						//非法ATR
						arryHistory = null;
					}
				}
			} else {
				//非法ATR
				arryHistory = null;
			}
		} catch(Exception e) {
			// Exceptions from indexing a null or short ATR stop here, so connect still returns the
			// raw ATR, with null history.
			arryHistory = null;
		}
		
		return new ATR(arryATR, arryHistory);
	}

	@Override
	public void disconnect() throws DeviceException {
		device.detach();
	}

	@Override
	public int getCardStatus() throws DeviceException {
		return device.getCardStatus();
	}

	@Override
	public byte[] getID() throws DeviceException {
		// The reader's checkNotOpened can refuse the call before the stored ID array is handed
		// out.
		device.checkNotOpened();
		return this.cardID;
	}

	@Override
	public int getProtocol() throws DeviceException {
		throw new DeviceException(-2);
	}

	@Override
	public byte[] read(int blockIndex) throws DeviceException {
		// An index-only read becomes block blockIndex of sector 0 on the reader.
		return device.readBlock(0, blockIndex);
	}

	@Override
	public void write(int blockIndex, byte[] data)
			throws DeviceException {
		device.writeBlock(0, blockIndex, data);
	}


	@Override
	public boolean decreaseValue(int sectorIndex, int blockOfSector, int decrement) throws DeviceException {
		return device.decreaseValue(sectorIndex, blockOfSector, decrement);
	}

	@Override
	public boolean increaseValue(int sectorIndex, int blockOfSector, int increment) throws DeviceException {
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
		// Selector 0 asks the reader to check key A for the sector; verifyKeyB passes 1.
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
		device.writeValue(sectorIndex, blockOfSector, value);
	}

	@Override
	public byte[] transmit(byte[] apdu) throws DeviceException {
		// The APDU array goes to the reader and its response is returned directly.
		return device.transmit(apdu);
	}

}
