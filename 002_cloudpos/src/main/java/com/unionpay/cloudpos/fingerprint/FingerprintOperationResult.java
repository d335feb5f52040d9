/*
 * Operation result yielding the fingerprint for a disturbance level and format.
 */
package com.unionpay.cloudpos.fingerprint;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

public interface FingerprintOperationResult extends OperationResult {
	Fingerprint getFingerprint(int disturbanceLevel, int format);
}
