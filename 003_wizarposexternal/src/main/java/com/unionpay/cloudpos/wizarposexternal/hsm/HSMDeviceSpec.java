/*
 * Spec for the HSM, listing the key-pair algorithm codes it accepts.
 */
package com.unionpay.cloudpos.wizarposexternal.hsm;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface HSMDeviceSpec extends DeviceSpec {

	/**
	 * The key pair algorithms the HSM accepts (1: RSA).
	 */
	int[] getAlgorithms();
}
