/*
 * Reports the contactless reader's fixed capabilities: the reader is not removable, and the four
 * RFCardInterface modes auto, type A, type B and type C are supported.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl;

import com.cloudpos.jniinterface.RFCardInterface;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderDeviceSpec;

public class RFCardReaderDeviceSpecImpl implements
		RFCardReaderDeviceSpec {

	public boolean isRemovable() {
		return false;
	}

	public int[] getSupportedModes() {
		int[] arryMode = { RFCardInterface.CONTACTLESS_CARD_MODE_AUTO,
				RFCardInterface.CONTACTLESS_CARD_MODE_TYPE_A,
				RFCardInterface.CONTACTLESS_CARD_MODE_TYPE_B,
				RFCardInterface.CONTACTLESS_CARD_MODE_TYPE_C };
		return arryMode;
	}

}
