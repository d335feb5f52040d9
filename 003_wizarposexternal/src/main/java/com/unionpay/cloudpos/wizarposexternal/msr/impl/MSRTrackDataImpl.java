/*
 * Holds the raw data and the native error code for each track. The MSR device code fills them
 * through the protected setters, and callers read them through getTrackData and getTrackError,
 * which accept only tracks 0 to 2.
 */
package com.unionpay.cloudpos.wizarposexternal.msr.impl;

import com.cloudpos.jniinterface.MSRInterface;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRTrackData;
import com.unionpay.cloudpos.wizarposexternal.util.ErrorCode;

public class MSRTrackDataImpl implements MSRTrackData {
	private byte[][] trackData;
	private int[] trackError;
	// HardWare Error Code
	private static final int HARD_ERROR_LRC = -83;
	private static final int HARD_ERROR_PARITY = -84;
	private static final int[] HARD_ERROR_READ = { -64, -65, -66, -67, -68, -69, -70, -81, -82 };
	private static final int HARD_ERROR_NO_STRIPE = -85;

	public MSRTrackDataImpl() {
		trackData = new byte[MSRInterface.TRACK_COUNT][];
		trackError = new int[MSRInterface.TRACK_COUNT];
	}

	protected void setTrackData(int trackNo, byte[] trackData) {
		this.trackData[trackNo] = trackData;
	}

	protected void setTrackError(int trackNo, int trackError) {
		this.trackError[trackNo] = trackError;
	}

	public byte[] getTrackData(int trackNo) {
		if (trackNo != 0 && trackNo != 1 && trackNo != 2) {
			return null;
		} else {
			return trackData[trackNo];
		}
	}

	/**
	 * Translates the stored code: an out-of-range track gives 3, and a non-negative code,
	 * including the default 0 of an unset track, gives 1. A negative code is converted by
	 * ErrorCode.transfer2HardWareErrorCode and then mapped: -83 to 6, -84 to 5, -85 to 8, any
	 * HARD_ERROR_READ value such as -66 to 4, and anything else to 2.
	 */
	public int getTrackError(int trackNo) {
		int errorCode = 3;
		if (trackNo != 0 && trackNo != 1 && trackNo != 2) {
			errorCode = 3;
		} else {
			if (trackError[trackNo] >= 0) {
				errorCode = 1;
			} else {
				int hardErrorCode = ErrorCode
						.transfer2HardWareErrorCode(trackError[trackNo]);
				if (hardErrorCode == HARD_ERROR_LRC) {
					errorCode = 6;
				} else if (hardErrorCode == HARD_ERROR_PARITY) {
					errorCode = 5;
				} else if (isContains(HARD_ERROR_READ, hardErrorCode)) {
					errorCode = 4;
				} else if (hardErrorCode == HARD_ERROR_NO_STRIPE) {
					errorCode = 8;
				} else {
					errorCode = 2;
				}
			}
		}
		return errorCode;
	}

	private boolean isContains(int[] src, int point) {
		boolean isContains = false;
		for (int value : src) {
			if (value == point) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}

}
