/*
 * Stores a reader result code and syncs the EMV kernel as it does so: code 1 marks a card taken
 * and derives the channel from the kernel card type, while any other code closes the kernel state
 * and resets the channel to -1.
 */
package com.unionpay.cloudpos.wizarposexternal.emv.impl;

import com.cloudpos.jniinterface.EMVKernelInterface;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVCardReaderResult;

public class EMVCardReaderResultImpl implements EMVCardReaderResult {
	
	private int ReaderState = 0;
	
	private int ChanelType = -1;
	
	final byte CARD_NONE = -1;
	final byte CARD_CONTACT = 1;
	final byte CARD_CONTACTLESS = 2;
	
	public int getChannelType() {
		return ChanelType;
	}
	
	protected void setResultCode(int Code){
		ReaderState = Code;
		if(Code == 1) {
			// Kernel card type 1 becomes channel 0, type 2 becomes channel 1, and any other type
			// becomes -1.
			switch(EMVKernelInterface.get_card_type()) {
			case CARD_CONTACT:
				ChanelType = 0;
				break;
			case CARD_CONTACTLESS:
				ChanelType = 1;
				break;
			default:
				ChanelType = -1;
				break;
			}
		} else {
			ChanelType = -1;
		}
		if(Code == 1) {
			EMVKernelInterface.GetCard();
		} else {
			EMVKernelInterface.Closed();
		}
	}

	public int getResultCode() {
		return ReaderState;
	}
}
