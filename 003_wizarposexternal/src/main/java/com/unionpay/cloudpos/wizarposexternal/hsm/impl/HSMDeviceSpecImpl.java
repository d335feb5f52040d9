/*
 * Reports algorithm code 1 as the single supported algorithm, the only value
 * ParameterUtils.checkAlgorithm accepts.
 */
package com.unionpay.cloudpos.wizarposexternal.hsm.impl;

import com.unionpay.cloudpos.wizarposexternal.hsm.HSMDeviceSpec;

public class HSMDeviceSpecImpl implements HSMDeviceSpec {

	@Override
	public int[] getAlgorithms() {
		int[] algorithms = { 1 };
		return algorithms;
	}

}
