/*
 * Singleton cash drawer device that forwards open, close and kick-out to the native
 * CashDrawerInterface, turning negative native results into DeviceException through the inherited
 * mapping. The isOpened flag from AbstractDevice keeps order: open must succeed before kickOut or
 * close.
 */
package com.unionpay.cloudpos.wizarposexternal.cashdrawer.impl;

import com.cloudpos.jniinterface.CashDrawerInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.cashdrawer.CashDrawerDevice;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;

public class CashDrawerDeviceImpl extends AbstractDevice implements  CashDrawerDevice {
	
	private static CashDrawerDevice instance = null;

	public static CashDrawerDevice getInstance() {
		if (instance == null)
			instance = new CashDrawerDeviceImpl();

		return instance;
	}

	protected CashDrawerDeviceImpl() {

	}
	
	@Override
	public void open() throws DeviceException {
		open(DEFAULT_ID);
	}

	@Override
	public synchronized void close() throws DeviceException {
		// Throws if the drawer was never opened; the flag is cleared before the native close runs.
		checkNotOpened();
		isOpened = false;
	    int result	= CashDrawerInterface.close();
		if(result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public void cancelRequest() throws DeviceException {
		// Cancelling is not supported and always fails with code -2.
		throw new DeviceException(-2);
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		// Only DEFAULT_ID (0) is accepted, and opening twice is rejected before touching the
		// native layer.
		checkDefaultID(logicalID);
		checkOpened();
		
		int result = CashDrawerInterface.open();
		if(result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			// State changes only after a non-negative native result, so a failed open leaves
			// currentID at -1.
			isOpened = true;
			currentID = logicalID;
		}
	}

	@Override
	public void kickOut() throws DeviceException {
		checkNotOpened();
		int  result = CashDrawerInterface.kickOut();
		if(result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public int queryStatus() throws DeviceException {
		// Status queries always fail with code -2.
		throw new DeviceException(-2);
	}


}
