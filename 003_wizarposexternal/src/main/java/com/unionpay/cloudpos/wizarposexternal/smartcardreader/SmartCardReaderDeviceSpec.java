/*
 * Reports how many slots there are and whether the card in each slot is removable.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface SmartCardReaderDeviceSpec extends DeviceSpec {

	boolean canRemovable(int logicalID);

	int getCounts();
}
