/*
 * Declares the contactless reader: open it with a search mode, adjust its speed, then wait for a
 * card to arrive or leave, either blocking for a result or through a listener.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * The contactless card reader. A card found by a present wait comes in the result; its own
 * operations are on the card.
 */
public interface RFCardReaderDevice extends Device {

	/**
	 * Opens logical ID 0 with a search mode (RFCardReaderDeviceSpec.getSupportedModes()).
	 */
	void open(int logicalID, int mode) throws DeviceException;

	int getMode() throws DeviceException;

	void setSpeed(int value) throws DeviceException;

	int getSpeed() throws DeviceException;

	/**
	 * Timeouts are in milliseconds, -1 for no limit.
	 */
	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * Blocks up to the timeout; the tests show 1 for a card found, -4 for a timeout and 2 for a
	 * cancel.
	 */
	RFCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;

	void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardAbsent(int timeout) throws DeviceException;
}
