package com.unionpay.cloudpos.fingerprint;

import com.unionpay.cloudpos.OperationResult;

public interface FingerprintOperationResult extends OperationResult {
	/**
	 * The caller chooses the disturbance level and format on each call.
	 */
	Fingerprint getFingerprint(int disturbanceLevel, int format);
}
