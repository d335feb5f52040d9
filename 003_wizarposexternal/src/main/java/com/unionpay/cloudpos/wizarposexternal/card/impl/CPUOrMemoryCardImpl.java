/*
 * Represents a contact card in a SmartCardReaderDeviceImpl that can act either as a CPU card
 * exchanging APDUs or as an SLE4442 memory card. As a memory card it supports verify, read and
 * write. Every operation is passed straight to the reader. connect powers the card on and splits
 * the returned ATR into historical bytes; disconnect powers it off.
 */
package com.unionpay.cloudpos.wizarposexternal.card.impl;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.card.ATR;
import com.unionpay.cloudpos.wizarposexternal.card.CPUCard;
import com.unionpay.cloudpos.wizarposexternal.card.SLE4442Card;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl.SmartCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

/**
 * 接触式CPU卡或存储卡.
 * 
 */
public class CPUOrMemoryCardImpl implements CPUCard, SLE4442Card {
	
	/**
	 * Holds the constructor's cardID argument, which getID returns unchanged.
	 */
	private byte[] atr;
	private SmartCardReaderDeviceImpl device;
	
	public CPUOrMemoryCardImpl(byte[] cardID, SmartCardReaderDeviceImpl device) {
		this.atr = cardID;
		this.device = device;
	}
	
	/**
	 * 获取卡片ID.
	 */
	public byte[] getID() throws DeviceException {
		device.checkNotOpened();
		
		return this.atr;
	}
	
	/**
	 * 连接卡片(上电).
	 */
	public ATR connect() throws DeviceException {
		
		byte[] arryATR = device.powerOn();
		// Starts as an empty array. A valid first byte with a T0 high nibble other than 6 or E
		// therefore yields empty history. A bad first byte, an offset mismatch or an exception
		// yields null.
		byte[] arryHistory = new byte[0];
		try {
			if((arryATR[0] == 0x3b) || (arryATR[0] == 0x3f)) {
				// History must end at the last ATR byte, starting at offset 4 for T0 0x6N or
				// offset 9 for 0xEN. With T0 0xE5, a 14-byte ATR gives offset 9 and five history
				// bytes.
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
			arryHistory = null;
		}
		
		return new ATR(arryATR, arryHistory);
	}
	
	/**
	 * 断开卡片连接.
	 */
	public void disconnect() throws DeviceException {
		
		device.powerOff();
	}
	
	/**
	 * 卡片传输协议(不支持).
	 */
	public int getProtocol() throws DeviceException {
		// Always throws with code -2.
		throw new DeviceException(-2);
	}
	
	/**
	 * 获取卡片状态
	 */
	public int getCardStatus() throws DeviceException {
		
		return device.getCardStatus();
	}
	
	/**
	 * 校验密码.
	 */
	public boolean verify(byte[] key) throws DeviceException { 
		return device.verify(key);
	}

	 /**
	  * 读取.
	  */
	public byte[] read(int area, int address, int length) throws DeviceException {
		
		return device.read(area, address, length);
	}

	/**
	 * 写入.
	 */
	public void write(int area, int address, byte[] data) throws DeviceException {
		
		device.write(area, address, data);
	}
	
	public byte[] transmit(byte[] apdu) throws DeviceException {
		
		return device.transmit(apdu);
	}
}
