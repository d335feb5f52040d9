package com.unionpay.cloudpos.hsm;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * The HSM with the one extra call of CUP-logo terminals.
 */
public interface HSMDeviceForUnionpay extends HSMDevice {

	/**
	 * Stores the terminal's dedicated private key (format 0, PEM). Returns false on a terminal
	 * without the CUP logo or when the device refuses the key.
	 */
	boolean injectPrivateKey(byte[] bufPrivateKey, int dataFormat) throws DeviceException;
}
