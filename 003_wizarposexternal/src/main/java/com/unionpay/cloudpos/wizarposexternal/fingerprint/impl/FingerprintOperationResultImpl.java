/*
 * Holds one capture's outcome: a result code, which is 0 until set, and the captured fingerprint.
 * FingerprintDeviceImpl sets 1 on success or a mapped error code on failure, then hands the object
 * to the caller or listener.
 */
package com.unionpay.cloudpos.wizarposexternal.fingerprint.impl;

import com.unionpay.cloudpos.fingerprint.Fingerprint;
import com.unionpay.cloudpos.fingerprint.FingerprintOperationResult;

public class FingerprintOperationResultImpl implements
		FingerprintOperationResult {

	private int resultCode;

	private Fingerprint fingerprint;

	public FingerprintOperationResultImpl() {
		this.resultCode = 0;
	}

	public int getResultCode() {

		return resultCode;
	}

	public Fingerprint getFingerprint(int width, int height) {

		return fingerprint;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

}
