/*
 * Describes the reader's slots: four are counted, and only logical ID 0 is removable.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl;

import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderDeviceSpec;

public class SmartCardReaderDeviceSpecImpl implements SmartCardReaderDeviceSpec {

	public boolean canRemovable(int logicalID) {
		if (logicalID == 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getCounts() {
		return 4;
	}
}
