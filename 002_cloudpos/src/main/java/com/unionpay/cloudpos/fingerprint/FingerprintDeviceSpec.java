/*
 * Specification type for fingerprint devices; it adds nothing to DeviceSpec.
 */
package com.unionpay.cloudpos.fingerprint;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface FingerprintDeviceSpec extends DeviceSpec {
}
