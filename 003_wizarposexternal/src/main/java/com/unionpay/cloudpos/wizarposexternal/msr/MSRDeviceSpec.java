package com.unionpay.cloudpos.wizarposexternal.msr;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

/**
 * What getDeviceSpec reports for the magnetic stripe reader.
 */
public interface MSRDeviceSpec extends DeviceSpec {
}
