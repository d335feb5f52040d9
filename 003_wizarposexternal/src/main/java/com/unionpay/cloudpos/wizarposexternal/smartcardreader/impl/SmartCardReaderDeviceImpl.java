/*
 * Wraps the native smart card interface as one shared reader device. open binds a logical slot and
 * keeps the native handle, powerOn and powerOff toggle the connected flag that gates verify, read,
 * write and transmit, and close resets all state before releasing the handle. Card-present and
 * card-absent waits run either on the caller's thread or on a worker thread that reports to a
 * listener; both paths share the same body methods and the run/waiting flags. Native wait outcomes
 * come back through static fields of SmartCardInterface (notifyEvent, isCardPresent), checked
 * after each wait, and SmartCardInterface.clear() is called once a body finishes.
 */
package com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl;

import android.util.SparseArray;

import com.cloudpos.jniinterface.SmartCardInterface;
import com.cloudpos.jniinterface.SmartCardSlotInfo;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.card.Card;
import com.unionpay.cloudpos.wizarposexternal.card.impl.CPUOrMemoryCardImpl;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.common.Common;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderOperationResult;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

public class SmartCardReaderDeviceImpl extends AbstractDevice implements
		SmartCardReaderDevice {

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static SmartCardReaderDevice instance = null;

	public static SmartCardReaderDevice getInstance() {
		if (null == instance) {
			instance = new SmartCardReaderDeviceImpl();
		}
		return instance;
	}

	/**
	 * Native handle returned by SmartCardInterface.open; passed to close, the power calls and the
	 * data calls, while presence queries use currentID instead.
	 */
	private int handle;

	/**
	 * True between a successful powerOn and powerOff; powerOn refuses to run when it is set, and
	 * verify, read, write and transmit refuse to run when it is clear.
	 */
	private boolean isConnected;

	/**
	 * Set when a wait starts and cleared when it ends; a second wait of the same kind fails with
	 * -3, but a present wait and an absent wait may run at the same time.
	 */
	private boolean isRunPresent;
	private boolean isRunAbsent;

	/**
	 * Set alongside the run flags; cancelRequest needs one of them, and the waitUntil methods
	 * check them again just before blocking in native code.
	 */
	private boolean isWaitingPresent;
	private boolean isWaitingAbsent;

	protected SmartCardReaderDeviceImpl() {
		handle = 0;

		isConnected = false;
		isRunPresent = false;
		isRunAbsent = false;
		isWaitingPresent = false;
		isWaitingAbsent = false;
		// Fills the inherited ERROR_HARD_INFOS table, which maps hardware error codes to readable
		// messages.
		ERROR_HARD_INFOS = new SparseArray<String>() {
			{
                put(0x01, "CMD_FAILED");
				put(0x10,"AU9540_MSG_TYPE_NOT_MATCH");
				put(0x11,"AU9540_MSG_SLOT_NOT_MATCH");
				put(0x12,"AU9540_MSG_SEQ_NOT_MATCH");
				put(0x13,"AU9540_MSG_NEED_MORE_WAIT_TIME");
				put(0xf4,"PROCEDURE_BYTE_CONFLICT");
				put(0xf6,"ICC_PROTOCOL_NOT_SUPPORTED");
				put(0xf7,"BAD_ATR_TCK");
				put(0xf8,"BAD_ATR_TS");
				put(0xfb,"An all inclusive hardware error occurred");
				put(0xfd,"Parity error while talking to the ICC");
				put(0xfe,"timed out while talking to the ICC");
				put(0xff,"Host aborted the current activity");
			}

		};
	}

	/**
	 * Defaults to logical ID 0, the only slot whose presence is actually queried and the only one
	 * that accepts absent waits.
	 */
	public void open() throws DeviceException {
		open(0);
	}

	/**
	 * Any pending wait is cancelled first so it is notified before the handle goes away; all
	 * flags, including the inherited isRun and isWaiting, are reset before the native close, so
	 * the device counts as closed even if that call fails.
	 */
	public synchronized void close() throws DeviceException {
		checkNotOpened();

		// Cancel a pending wait before closing.
		if (isWaitingPresent || isWaitingAbsent) {
			cancelRequest();
		}

		isOpened = false;
		// Once closed, the card is treated as absent.
		SmartCardInterface.isCardPresent = false;
		isConnected = false;
		isRun = false;
		isWaiting = false;
		isWaitingPresent = false;
		isWaitingAbsent = false;

		int result = SmartCardInterface.close(handle);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Requires both a running wait and a waiting flag; a body that then sees event ID 3 reports
	 * result code 2.
	 */
	public void cancelRequest() throws DeviceException {
		checkNotOpened();

		checkNotRun();
		checkNotWaiting();

		SmartCardInterface.notifyCancel();
	}

	/**
	 * The ID must be in the list for this device type; a non-negative native result becomes the
	 * handle.
	 */
	public synchronized void open(int logicalID) throws DeviceException {
		checkLogicalID(logicalID);
		checkOpened();

		int result = SmartCardInterface.open(logicalID);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			this.isOpened = true;
			this.currentID = logicalID;
			this.handle = result;
		}
	}

	/**
	 * Flags are set under the lock before the thread starts, so a second call made before the
	 * thread runs is already rejected.
	 */
	public synchronized void listenForCardPresent(OperationListener listener,
			int timeout) throws DeviceException {
		checkNotOpened();
		checkPresentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);

		isRunPresent = true;
		isWaitingPresent = true;
		new WaitForCardPresentThread(listener, timeout).start();
	}

	/**
	 * Only the check-and-set is synchronized; the blocking body runs outside the lock so close and
	 * cancelRequest can take it during the wait.
	 */
	public SmartCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		synchronized (this) {
			checkNotOpened();

			checkPresentPending();

			timeout = checkAndTransferTimeout(timeout);

			isRunPresent = true;
			isWaitingPresent = true;
		}

		SmartCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);

		// The body turns device and interrupt errors into result codes instead of throwing, so the
		// flags are reset on those paths as well.
		isWaitingPresent = false;
		isRunPresent = false;

		return operationResult;
	}

	/**
	 * checkCurrentID limits absent waits to logical ID 0.
	 */
	public synchronized void listenForCardAbsent(OperationListener listener,
			int timeout) throws DeviceException {
		checkNotOpened();
		checkCurrentID();
		checkAbsentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);

		isRunAbsent = true;
		isWaitingAbsent = true;
		new WaitForCardAbsentThread(listener, timeout).start();
	}

	public SmartCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException {
		synchronized (this) {
			checkNotOpened();

			checkCurrentID();
			checkAbsentPending();

			timeout = checkAndTransferTimeout(timeout);

			isRunAbsent = true;
			isWaitingAbsent = true;
		}

		SmartCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);

		isWaitingAbsent = false;
		isRunAbsent = false;

		return operationResult;
	}

	/**
	 * Reports busy (-3) while either kind of wait is running.
	 */
	@Override
	protected void checkPending() throws DeviceException {
		if (isRunPresent || isRunAbsent) {
			throw new DeviceException(-3);
		}
	}

	private final void checkPresentPending() throws DeviceException {
		if (isRunPresent) {
			throw new DeviceException(-3);
		}
	}

	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent) {
			throw new DeviceException(-3);
		}
	}

	/**
	 * Throws -4 when no wait of either kind is running.
	 */
	@Override
	protected void checkNotRun() throws DeviceException {
		if ((!isRunPresent) && (!isRunAbsent)) {
			throw new DeviceException(-4);
		}
	}

	@Override
	protected void checkNotWaiting() throws DeviceException {
		if ((!isWaitingPresent) && (!isWaitingAbsent)) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Returns 1 at once if no card is present; otherwise blocks. Result codes: 1 success, 2
	 * cancelled, -4 timed out, -3 other device error, -1 interrupted.
	 */
	private SmartCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		SmartCardReaderOperationResultImpl operationResult = new SmartCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			if (isCardPresent()) {
				waitUntilCardAbsent(timeout);
			}
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult
					.setResultCode(-1);
		}
		// Runs on every path, because both exception types are caught above.
		SmartCardInterface.clear();
		return operationResult;
	}

	/**
	 * Once a card is seen, it is powered on just long enough to read its ATR, which is wrapped in
	 * a CPUOrMemoryCardImpl bound to this device; if powering fails, the mapped error code is
	 * returned with no card.
	 */
	private SmartCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		SmartCardReaderOperationResultImpl operationResult = new SmartCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			byte[] ATR = null;
			if (!isCardPresent()) {
				waitUntilCardPresent(timeout);
			}
			ATR = getCardATR();

			operationResult.setResultCode(1);

			Card card = new CPUOrMemoryCardImpl(ATR, this);
			operationResult.setCard(card);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult
					.setResultCode(-1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		}
		SmartCardInterface.clear();
		return operationResult;
	}

	/**
	 * Only ID 0 is queried; any other ID is always taken as present, matching the spec where only
	 * ID 0 is removable. A presence value of 0 means absent.
	 */
	private boolean isCardPresent() throws DeviceException {
		boolean isCardPresent = false;

		if (currentID == 0) {
			int presence = queryPresence();
			if (presence > 0) {
				isCardPresent = true;
			}
		} else {
			isCardPresent = true;
		}

		return isCardPresent;
	}

	/**
	 * Leaves the card unpowered (isConnected false), so a caller must call powerOn again before
	 * transmit or read; if powerOn throws, powerOff is skipped.
	 */
	private byte[] getCardATR() throws DeviceException {
		byte[] ATR = powerOn();
		powerOff();
		return ATR;
	}

	/**
	 * Worker thread for listenForCardPresent.
	 */
	private class WaitForCardPresentThread extends Thread {

		OperationListener listener;
		int timeout;

		public WaitForCardPresentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			SmartCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);

			// Listener exceptions are only printed, so the flags below are still cleared.
			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared only after the listener returns, so a listener that starts another present
			// wait from inside handleResult gets -3.
			isWaitingPresent = false;
			isRunPresent = false;
		}
	}

	private class WaitForCardAbsentThread extends Thread {

		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			SmartCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);

			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}

			isWaitingAbsent = false;
			isRunAbsent = false;
		}
	}

	/**
	 * Maps ERR_CANCEL to 2, ERR_TIME_OUT to -4 and any other code to -3.
	 */
	private void dealWithDeviceException(DeviceException e,
			SmartCardReaderOperationResultImpl operationResult) {
		switch (e.getCode()) {
		case ERR_CANCEL:
			operationResult.setResultCode(2);
			break;
		case ERR_TIME_OUT:
			operationResult.setResultCode(-4);
			break;
		default:
			operationResult
					.setResultCode(-3);
			break;
		}
	}

	/**
	 * Guards powerOn: throws -1 if the card is already powered.
	 */
	private void checkConnected() throws DeviceException {
		if (isConnected) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Guards the data calls: throws -1 unless the card is powered.
	 */
	private void checkNotConnected() throws DeviceException {
		if (!isConnected) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * The native result is the ATR length; for example, 19 trims the 64-byte buffer to 19 bytes.
	 */
	public byte[] powerOn() throws DeviceException {
		checkNotOpened();
		checkConnected();

		byte[] arryATR = new byte[64];
		SmartCardSlotInfo slotInfo = new SmartCardSlotInfo();
		int result = SmartCardInterface.powerOn(handle, arryATR, slotInfo);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryATR = ByteConvert.subByteArray(arryATR, result);
			isConnected = true;
		}
		return arryATR;
	}

	public void powerOff() throws DeviceException {
		checkNotOpened();
		checkNotConnected();

		int result = SmartCardInterface.powerOff(handle);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			isConnected = false;
	}

	/**
	 * Returns true for any non-negative native result; negative results go to
	 * throwsExceptionByErrorResult.
	 */
	public boolean verify(byte[] key) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkNull(key);

		boolean result = false;
		int value = SmartCardInterface.verify(handle, key);
		if (value < 0)
			throwsExceptionByErrorResult(value);
		else
			result = true;

		return result;
	}

	/**
	 * The buffer is sized to the requested length, then trimmed to the count the native read
	 * returns; for example, length 16 with result 8 gives 8 bytes.
	 */
	public byte[] read(int area, int address, int length)
			throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkIntLess0(area);
		checkIntLess0(address);
		checkIntLess0(length);

		byte[] readBuffer = new byte[length];
		int result = SmartCardInterface.read(handle, area, readBuffer, address);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			readBuffer = ByteConvert.subByteArray(readBuffer, result);
		return readBuffer;
	}

	public void write(int area, int address, byte[] data)
			throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkIntLess0(area);
		checkIntLess0(address);
		checkNull(data);

		// Only the sign of the native result is checked; a byte count is not compared with
		// data.length.
		int result = SmartCardInterface.write(handle, area, data, address);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	/**
	 * The response is read into a 256-byte buffer and trimmed to the returned length.
	 */
	public byte[] transmit(byte[] apdu) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkNull(apdu);

		byte[] response = new byte[256];
		int result = SmartCardInterface.transmit(handle, apdu, response);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			response = ByteConvert.subByteArray(response, result);

		return response;
	}

	/**
	 * Reads the static presence flag, which close forces to false.
	 */
	public int getCardStatus() throws DeviceException {
		checkNotOpened();

		// 0: powered, 1: present but not powered, 2: absent.
		if (SmartCardInterface.isCardPresent) {
			if (isConnected) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 2;
		}
	}

	/**
	 * Queried by logical ID rather than by handle; a negative result is passed to
	 * throwsExceptionByErrorResult.
	 */
	private int queryPresence() throws DeviceException {
		int result = SmartCardInterface.queryPresence(currentID);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			return result;
		return result;
	}

	private void waitUntilCardPresent(int timeout) throws DeviceException,
			InterruptedException {
		checkNotWaiting();
		SmartCardInterface.waitForCardPresent(timeout);
		// Must check timeout with null pointer first.
		checkTimeout();
		// Only event IDs 0 and 1 are accepted; 3 means cancelled.
		checkEvent();
	}

	private void waitUntilCardAbsent(int timeout) throws DeviceException,
			InterruptedException {
		checkNotWaiting();
		SmartCardInterface.waitForCardAbsent(timeout);
		// Must check timeout with null pointer first.
		checkTimeout();
		// Only event IDs 0 and 1 are accepted; 3 means cancelled.
		checkEvent();
	}

	/**
	 * A null notifyEvent after a native wait means timeout, which ends up as result code -4.
	 */
	private void checkTimeout() throws DeviceException {
		if (null == SmartCardInterface.notifyEvent)
			throw new DeviceException(ERR_TIME_OUT);
	}

	/**
	 * Any event ID other than 0, 1 or 3 throws a message-only DeviceException, which
	 * dealWithDeviceException then maps by its code.
	 */
	private void checkEvent() throws DeviceException {
		if (SmartCardInterface.notifyEvent.eventID == 3) {
			throw new DeviceException(ERR_CANCEL);
		} else if (SmartCardInterface.notifyEvent.eventID == 0
				|| SmartCardInterface.notifyEvent.eventID == 1) {
			return;
		} else {
			throw new DeviceException("Notify event error! Error eventID = "
					+ SmartCardInterface.notifyEvent.eventID);
		}
	}

	/**
	 * Throws -7 if the ID is not listed for this device type.
	 */
	private void checkLogicalID(int logicalID) throws DeviceException {
		int[] ids = getLogicalIDs();
		if (!Common.isInner(logicalID, ids)) {
			throw new DeviceException(-7);
		}
	}

	/**
	 * Q1 devices use LOGICAL_ID_Q1; W1 and every other type use LOGICAL_ID.
	 */
	private int[] getLogicalIDs() {
		int[] ids = SmartCardInterface.LOGICAL_ID;
		if (this.getDeviceType() == DEVICE_TYPE_W1) {
			ids = SmartCardInterface.LOGICAL_ID;
		} else if (this.getDeviceType() == DEVICE_TYPE_Q1) {
			ids = SmartCardInterface.LOGICAL_ID_Q1;
		}
		return ids;
	}

	/**
	 * Throws -2 for any opened ID other than 0.
	 */
	private void checkCurrentID() throws DeviceException {
		if (currentID != 0)
			throw new DeviceException(-2);
	}
}
