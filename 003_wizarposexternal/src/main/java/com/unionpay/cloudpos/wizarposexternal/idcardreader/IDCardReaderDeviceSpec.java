package com.unionpay.cloudpos.wizarposexternal.idcardreader;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

/**
 * What getDeviceSpec reports for the ID card reader.
 */
public interface IDCardReaderDeviceSpec extends DeviceSpec {
}
