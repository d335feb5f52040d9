package com.unionpay.cloudpos.wizarposexternal.idcardreader;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * The ID card reader. A card wait ends with an IDCardReaderOperationResult: 1 card read, 2
 * cancelled, -4 timed out. Timeouts are in milliseconds, -1 for no limit.
 */
public interface IDCardReaderDevice extends Device {

	/**
	 * Only logical ID 0 exists.
	 */
	void open(int logicalID) throws DeviceException;

	/**
	 * Returns at once; the listener gets the IDCardReaderOperationResult on the device's own
	 * thread.
	 */
	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * Blocks until a card is read, the request is cancelled or the timeout passes.
	 */
	IDCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;
}
