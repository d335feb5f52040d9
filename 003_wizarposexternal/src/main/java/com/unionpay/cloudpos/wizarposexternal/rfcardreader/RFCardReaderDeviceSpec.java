/*
 * Reports whether the contactless reader is removable and which search modes open accepts.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface RFCardReaderDeviceSpec extends DeviceSpec {

	boolean isRemovable();

	int[] getSupportedModes();
}
