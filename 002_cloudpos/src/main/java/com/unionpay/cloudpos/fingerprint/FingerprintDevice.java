/*
 * Declares a fingerprint device that delivers a print in a given format either to an
 * OperationListener or as a returned result, and compares two prints to an int.
 */
package com.unionpay.cloudpos.fingerprint;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

public interface FingerprintDevice extends Device {
	
	void listenForFingerprint(OperationListener listener, int format) throws DeviceException;
	
	FingerprintOperationResult waitForFingerprint(int format) throws DeviceException;
	
	int match(Fingerprint fp1, Fingerprint fp2) throws DeviceException;
	
}
