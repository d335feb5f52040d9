/*
 * Wraps a contactless CPU card found by an RFCardReaderDeviceImpl. Connect, disconnect, status and
 * APDU calls all go to that reader. The ATR that attach returns is split into raw bytes and
 * historical bytes inside an ATR object.
 */
package com.unionpay.cloudpos.wizarposexternal.card.impl;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.card.ATR;
import com.unionpay.cloudpos.wizarposexternal.card.CPUCard;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

/**
 * 非接触式CPU卡.
 * 
 */
public class CPUCardImpl implements CPUCard {
	/**
	 * 非接触式卡才用的到的卡ID.
	 */
	private byte[] cardID;
	/**
	 * 读卡器设备.
	 */
	private RFCardReaderDeviceImpl device;
	
	public CPUCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}
	
	/**
	 * 获取卡片ID.
	 */
	public byte[] getID() throws DeviceException {
		// The reader's checkNotOpened runs first and can refuse the call. Otherwise the same array
		// passed to the constructor is returned.
		device.checkNotOpened();
		return this.cardID;
	}
	
	/**
	 * 连接卡片.
	 */
	public ATR connect() throws DeviceException {
		//调用底层连接卡片
		byte[] arryATR = device.attach();
		byte[] arryHistory = null;
		try {
			// History is parsed only when the first byte is 0x3B or 0x3F. Any other first byte, or
			// a T0 high nibble other than 6 or E, leaves it null. The low nibble of T0 gives the
			// history length, counted from the end: a 10-byte ATR with T0 0x66 gives length 6 and
			// offset 4.
			if((arryATR[0] == 0x3b) || (arryATR[0] == 0x3f)) {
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
			} 
		} catch(Exception e) {
			// A null or too-short ATR throws when indexed. The history is then null, but the raw
			// ATR is still returned.
			arryHistory = null;
		}
		
		return new ATR(arryATR, arryHistory);
	}
	
	/**
	 * 断开卡片连接.
	 */
	public void disconnect() throws DeviceException {
		//调用底层断开卡片连接
		device.detach();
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
		//调用底层获取卡片状态
		return device.getCardStatus();
	}
	
	/**
	 * 传输APDU到卡片.
	 */
	public byte[]  transmit(byte[] apdu) throws DeviceException {
		//调用底层传输APDU
		return device.transmit(apdu);
	}
}
