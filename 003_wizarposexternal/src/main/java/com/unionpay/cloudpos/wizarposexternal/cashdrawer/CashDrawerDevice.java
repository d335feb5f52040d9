/*
 * Cash drawer control: open it with a logical ID, call kickOut to pop the drawer, and call
 * queryStatus to read its state.
 */
package com.unionpay.cloudpos.wizarposexternal.cashdrawer;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

public interface CashDrawerDevice extends Device {

	void open(int logicalID) throws DeviceException;

	/**
	 * Opens the drawer.
	 */
	void kickOut() throws DeviceException;

	int queryStatus() throws DeviceException;
}
