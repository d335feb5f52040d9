/*
 * Declares the contact reader: open one slot, then wait for a card to be inserted or removed, by
 * blocking call or listener.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * The contact card reader. Each slot is a logical ID; 0 is the user's slot, the others hold SAM
 * cards.
 */
public interface SmartCardReaderDevice extends Device {

	void open(int logicalID) throws DeviceException;

	/**
	 * Timeouts are in milliseconds, -1 for no limit.
	 */
	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * The tests show 1 for a card found, -4 for a timeout and 2 for a cancel.
	 */
	SmartCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;

	void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException;

	SmartCardReaderOperationResult waitForCardAbsent(int timeout) throws DeviceException;
}
