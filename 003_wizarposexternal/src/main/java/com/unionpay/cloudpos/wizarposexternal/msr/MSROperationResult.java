package com.unionpay.cloudpos.wizarposexternal.msr;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

/**
 * Outcome of a swipe wait.
 */
public interface MSROperationResult extends OperationResult {

	/**
	 * The tracks read; null unless the result code is 1.
	 */
	MSRTrackData getMSRTrackData();
}
