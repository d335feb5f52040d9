/*
 * Reads magnetic stripe cards through the native MSRInterface from one shared instance. open()
 * opens the native reader and calls its clear. waitForSwipe blocks the caller, while
 * listenForSwipe runs the same wait on a new thread and hands the result to a listener. Both paths
 * run waitForSwipBody, which stores the outcome in the shared operationResult field: a result code
 * and, on success, the data of every track. isRun and isWaiting mark a wait in progress, and
 * cancelRequest and close() use them to stop it.
 */
package com.unionpay.cloudpos.wizarposexternal.msr.impl;

import com.cloudpos.jniinterface.MSRInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRDevice;
import com.unionpay.cloudpos.wizarposexternal.msr.MSROperationResult;

public class MSRDeviceImpl extends AbstractDevice implements MSRDevice {

	private static MSRDevice instance = null;
	private MSROperationResultImpl operationResult;

	protected MSRDeviceImpl() {
	}

	public static MSRDevice getInstance() {
		if (instance == null) {
			instance = new MSRDeviceImpl();
		}
		return instance;
	}

	public void open() throws DeviceException {

		open(0);
	}

	/**
	 * A pending swipe wait is cancelled before the native reader is closed.
	 */
	public synchronized void close() throws DeviceException {
		checkNotOpened();
		if (isWaiting) {
			cancelRequest();
		}
		isOpened = false;
		isRun = false;
		isWaiting = false;
		int result = MSRInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

	}

	public synchronized void open(int logicalID) throws DeviceException {
		checkDefaultID(logicalID);
		checkOpened();

		int result = MSRInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentID = logicalID;
			// The native clear call runs only after a successful open, once the state has been
			// set.
			MSRInterface.clear();
		}
	}

	/**
	 * Valid only during a wait; it forwards the cancel to the native layer and changes no flags,
	 * which the waiting code clears when it returns.
	 */
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		MSRInterface.cancelWait();

	}

	public synchronized void listenForSwipe(OperationListener listener,
			int timeout) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkNull(listener);
		// The value returned by checkAndTransferTimeout is the one the thread waits with.
		timeout = checkAndTransferTimeout(timeout);
		isRun = true;
		isWaiting = true;
		new ListenForSwipThread(listener, timeout).start();
	}

	private class ListenForSwipThread extends Thread {
		OperationListener listener;
		int timeout;

		public ListenForSwipThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		/**
		 * Listener exceptions are caught and printed, so the flags are still cleared afterwards.
		 */
		public void run() {
			waitForSwipBody(timeout);
			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isWaiting = false;
			isRun = false;
		}

	};

	public MSROperationResult waitForSwipe(int timeout) throws DeviceException {
		// The checks and flag setting run under the lock, but the wait runs outside it, so close()
		// can enter and cancel it.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			timeout = checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true; // wait for first waitForCard
		}
		waitForSwipBody(timeout);
		isWaiting = false;
		isRun = false;

		// Errors from the wait come back as result codes in this object, not as exceptions.
		return operationResult;
	}

	private void waitForSwipBody(int timeout) {
		// A new result object is made for each wait, so a result returned earlier is not changed
		// by a later wait.
		operationResult = new MSROperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			checkNotWaiting();// first check waiting
			waitForCard(timeout);

			MSRTrackDataImpl trackData = getTrackData();
			// Success is code 1; failure codes are set in dealWithDeviceException or in the
			// interrupt branch (-1).
			operationResult.setResultCode(1);
			operationResult.setMSTrackData(trackData);
		} catch (DeviceException e) {
			dealWithDeviceException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult.setResultCode(-1);
		}
		return;
	}

	private void waitForCard(int timeout) throws DeviceException,
			InterruptedException {
		long beginTime = System.currentTimeMillis();
		long endTime = 0;
		// The elapsed wall-clock time around the native wait is passed to checkTimeout.
		MSRInterface.waitForSwip(timeout);
		endTime = System.currentTimeMillis();
		checkTimeout(beginTime, endTime, timeout);
		checkEvent();

	}

	private void checkEvent() throws DeviceException {
		// Any event other than found-card fails: user cancel becomes ERR_CANCEL, and everything
		// else becomes ERR_NO_INFO.
		if (MSRInterface.eventID != MSRInterface.CONTACTLESS_CARD_EVENT_FOUND_CARD) {
			if (MSRInterface.eventID == MSRInterface.CONTACTLESS_CARD_EVENT_USER_CANCEL) {
				throw new DeviceException(ERR_CANCEL);
			} else {
				throw new DeviceException(ERR_NO_INFO);
			}

		}

	}

	private MSRTrackDataImpl getTrackData() throws DeviceException {
		MSRTrackDataImpl trackData = new MSRTrackDataImpl();
		// For each track, a negative error code is stored instead of data; otherwise the native
		// length sizes the array the data is copied into, so a 37-byte track gets a 37-byte array.
		for (int trackNo = 0; trackNo < MSRInterface.TRACK_COUNT; trackNo++) {
			int trackError = getTrackError(trackNo);
			if (trackError < 0) {
				trackData.setTrackError(trackNo, trackError);
			} else {
				int length = getTrackDataLength(trackNo);

				byte[] arryData = new byte[length];
				getTrackDataByIndex(trackNo, arryData);
				trackData.setTrackData(trackNo, arryData);
			}
		}

		return trackData;
	}

	private void getTrackDataByIndex(int trackNo, byte[] arryData)
			throws DeviceException {
		int result = MSRInterface.getTrackData(trackNo, arryData,
				arryData.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private int getTrackDataLength(int trackNo) throws DeviceException {
		int result = MSRInterface.getTrackDataLength(trackNo);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	private int getTrackError(int trackNo) throws DeviceException {
		return MSRInterface.getTrackError(trackNo);
	}

	private void dealWithDeviceException(DeviceException e) {
		// Maps ERR_CANCEL to 2, ERR_TIME_OUT to -4, code -6 to -1, and any other code to -3.
		switch (e.getCode()) {
		case ERR_CANCEL:
			operationResult
					.setResultCode(2);
			break;
		case ERR_TIME_OUT:
			operationResult
					.setResultCode(-4);
			break;
		case -6:
			operationResult
					.setResultCode(-1);
			break;
		default:
			operationResult
					.setResultCode(-3);
		}
	}

}
