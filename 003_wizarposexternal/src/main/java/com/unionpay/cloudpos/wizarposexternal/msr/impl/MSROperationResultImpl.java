/*
 * Mutable holder for one swipe outcome: the device code fills in the result code and track data,
 * and callers read them back. Until set, the result code is 0 and the track data is null.
 */
package com.unionpay.cloudpos.wizarposexternal.msr.impl;

import com.unionpay.cloudpos.wizarposexternal.msr.MSROperationResult;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRTrackData;

public class MSROperationResultImpl implements MSROperationResult {

	private int resultCode = 0;
	private MSRTrackData trackData = null;
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setMSTrackData(MSRTrackData trackData) {
		this.trackData = trackData;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	public MSRTrackData getMSRTrackData() {
		return this.trackData;
	}

}
