package com.unionpay.cloudpos.wizarposexternal.fingerprint.impl;

import com.unionpay.cloudpos.fingerprint.FingerprintDeviceSpec;

/**
 * Declares no members of its own, so it carries only what FingerprintDeviceSpec supplies.
 */
public class FingerprintDeviceSpecImpl implements FingerprintDeviceSpec {

}
