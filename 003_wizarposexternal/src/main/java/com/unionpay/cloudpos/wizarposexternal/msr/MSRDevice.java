package com.unionpay.cloudpos.wizarposexternal.msr;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * The magnetic stripe reader. A swipe wait ends with an MSROperationResult: 1 swiped, 2 cancelled,
 * -4 timed out. Timeouts are in milliseconds, -1 for no limit.
 */
public interface MSRDevice extends Device {

	/**
	 * Only logical ID 0 exists.
	 */
	void open(int logicalID) throws DeviceException;

	/**
	 * Returns at once; the listener gets the MSROperationResult on the device's own thread.
	 */
	void listenForSwipe(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * Blocks until a card is swiped, the request is cancelled or the timeout passes.
	 */
	MSROperationResult waitForSwipe(int timeout) throws DeviceException;
}
