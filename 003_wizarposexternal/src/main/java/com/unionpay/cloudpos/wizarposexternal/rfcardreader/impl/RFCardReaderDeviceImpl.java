/*
 * Drives a contactless card reader through the native RFCardInterface calls, turning negative
 * native results into DeviceException and keeping open, connection and wait state in flags. The
 * reader must be opened before anything else. attach then connects to a card so that transmit can
 * exchange APDUs, while the sector and block methods read, write, verify and change values. Card
 * arrival is detected by starting a native search and waiting on RFCardInterface.object for its
 * event, and removal by polling touch once per second. Both waits run either inline or on a
 * listener thread and report through an operation result whose code dealWithDeviceException fills
 * on failure. cancelRequest ends the search and clears the absent-wait flag, and close also waits
 * for a detach in progress before the native close.
 */
package com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl;

import android.util.Log;

import com.cloudpos.jniinterface.RFCardInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.card.Card;
import com.unionpay.cloudpos.wizarposexternal.card.MoneyValue;
import com.unionpay.cloudpos.wizarposexternal.card.impl.CPUOrMifareCardImpl;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderOperationResult;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

public class RFCardReaderDeviceImpl extends AbstractDevice implements
		RFCardReaderDevice {
	/**
	 * Single shared instance, created on the first getInstance call and returned by every later
	 * call.
	 */
	private static RFCardReaderDevice instance = null;

	protected RFCardReaderDeviceImpl() {
	};

	public static RFCardReaderDevice getInstance() {
		if (null == instance) {
			instance = new RFCardReaderDeviceImpl();
		}
		return instance;
	}

	/**
	 * Byte length of the money part of a value block, used both to size the readValue buffer and
	 * as the length passed to the native writeValue.
	 */
	private int moneyValueLength = 4;
	private static final int DEFAULT_MODE = 0;
	private static final int CPU_CARD = 1;
	private static final int MIFARE_CARD = 2;
	private static final int MIFARE_ULTRALIGHT_CARD = 3;
	private static final int UNKNOWN_CARD = 0xffffff01;

	/**
	 * Returned by queryInfo when the reader reports more than one card in the field.
	 */
	private int errMultiCard = -1;

	/**
	 * Mode given to open(int, int); stays -1 until the reader is opened and is handed to every
	 * searchBegin.
	 */
	private int currentMode = -1;// INIT
	/**
	 * Set by a successful attach and cleared by detach and close; transmit and getCardStatus read
	 * it.
	 */
	private boolean isConnected = false;

	/**
	 * Monitor and flag that let close() block until a native detach in progress has returned.
	 */
	Object detachObject = new Object();
	boolean isDetach = false;
	/**
	 * Run flags mark a started wait until its call or thread finishes; the waiting flags are what
	 * cancelRequest and the absent poll loop check, so clearing isWaitingAbsent cancels a running
	 * absent wait.
	 */
	private boolean isRunPresent = false;
	private boolean isRunAbsent = false;
	private boolean isWaitingPresent = false;
	private boolean isWaitingAbsent = false;

	public void open() throws DeviceException {
		// Uses logical ID 0 and DEFAULT_MODE.
		open(0, DEFAULT_MODE);
	}

	public synchronized void close() throws DeviceException {
		checkNotOpened();
		Log.d("DEBUG", "isWaitingPresent = " + isWaitingPresent);
		// A pending wait is stopped before the flags below are reset.
		if (isWaitingPresent || isWaitingAbsent)
			cancelRequest();

		// The native close below must not run while detach's native call is still in progress on
		// another thread.
		if (isDetach)
			waitForDetach();

		// Every flag goes back to its initial value so a later open starts from a clean state.
		isConnected = false;
		isDetach = false;
		isWaitingAbsent = false;
		isWaitingPresent = false;
		isRunAbsent = false;
		isRunPresent = false;

		isOpened = false;
		searchEnd();
		int result = RFCardInterface.close();
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	/**
	 * Requires an open reader and a started, still-waiting operation. Clearing isWaitingAbsent
	 * makes the absent poll loop fail its next checkNotWaitingAbsent with -9, which
	 * dealWithDeviceException maps to result 2.
	 */
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		searchEnd();
		isWaitingAbsent = false;
		notifyForWait();
	}

	public synchronized void open(int logicalID, int mode)
			throws DeviceException {
		checkOpened();
		checkDefaultID(logicalID);
		checkIntLess0(mode);
		// Native state is cleared before opening; the fields are recorded only when the native
		// open succeeds, so a failed open leaves the device closed.
		RFCardInterface.clear();
		int result = RFCardInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentMode = mode;
			currentID = logicalID;
		}
	}

	public int getMode() throws DeviceException {
		checkNotOpened();
		// Refused with -3 while a present or absent wait is running.
		checkPending();
		return currentMode;
	}

	public void setSpeed(int value) throws DeviceException {
		// Speed control is not offered here: both accessors always throw DeviceException -2.
		throw new DeviceException(-2);
	}

	public int getSpeed() throws DeviceException {
		throw new DeviceException(-2);
	}

	public synchronized void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException {
		checkNotOpened();
		// Only a running present wait blocks this, so a present listener may run alongside an
		// absent one.
		checkPresentPending();
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);

		// Set before the thread starts; the thread clears them when it ends.
		isRunPresent = true;
		isWaitingPresent = true;

		new WaitForCardPresentThread(listener, timeout).start();
	}

	/**
	 * Only the checks and flag updates hold the lock. The wait itself runs outside it so that the
	 * synchronized close() can still run meanwhile. Each wait returns its own result object.
	 */
	public RFCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		synchronized (this) {
			checkNotOpened();
			// Unlike listenForCardPresent, a running absent wait also blocks this call.
			checkPending();

			timeout = checkAndTransferTimeout(timeout);
			isRunPresent = true;
			isWaitingPresent = true;
		}

		RFCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);

		// Cleared after the body returns, whatever its outcome, because the body reports
		// DeviceException and interrupts as result codes instead of throwing.
		isWaitingPresent = false;
		isRunPresent = false;

		return operationResult;
	}

	public synchronized void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException {
		checkNotOpened();
		checkAbsentPending();
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);

		isRunAbsent = true;
		isWaitingAbsent = true;

		new WaitForCardAbsentThread(listener, timeout).start();
	}

	public RFCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException, IllegalArgumentException {
		synchronized (this) {
			checkNotOpened();
			// Only a running absent wait blocks this, so it may overlap a present wait.
			checkAbsentPending();

			timeout = checkAndTransferTimeout(timeout);
			isRunAbsent = true;
			isWaitingAbsent = true;
		}

		RFCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);

		isWaitingAbsent = false;
		isRunAbsent = false;

		return operationResult;
	}

	public byte[] attach() throws DeviceException {
		checkNotOpened();
		// Fails with -1 if a card is already attached.
		synchronized (this) {
			checkConnected();
		}
		// 255-byte ATR buffer; the native call returns the ATR length and the array is cut to it,
		// so a result of 12 gives a 12-byte array.
		byte[] arryATR = new byte[255];
		int result = RFCardInterface.attach(arryATR);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isConnected = true;
			arryATR = ByteConvert.subByteArray(arryATR, result);
		}
		return arryATR;
	}

	public void detach() throws DeviceException {
		checkNotOpened();
		// isConnected is cleared before the native call, so the card counts as detached even if
		// that call fails.
		checkNotConnected();
		isConnected = false;

		// isDetach stays true only around the native call, which is what close() waits on.
		checkDetach();
		isDetach = true;

		int result = RFCardInterface.detach();

		isDetach = false;

		// Wakes a close() blocked in waitForDetach before any error is thrown.
		notifyDetach();
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	public byte[] transmit(byte[] apdu) throws DeviceException {
		checkNotOpened();
		// Needs an attached card (-1 otherwise); the 512-byte response buffer is cut to the length
		// the native call returns.
		checkNotConnected();
		checkNull(apdu);
		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(apdu, apdu.length,
				arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse,
					result);
		}
		return arryAPDUResponse;

	}

	public byte[] transmitForM0(byte[] apdu) throws DeviceException {
		// Same native exchange as transmit but without the attached-card check.
		checkNotOpened();
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(apdu, apdu.length,
				arryAPDUResponse);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse,
					result);

		return arryAPDUResponse;
	}

	public boolean verify(int keyType, int sectorIndex, byte[] key)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkNull(key);
		boolean verifyResult = false;
		// The native call takes the sector before the key type, the reverse of this method's
		// parameter order.
		int result = RFCardInterface.verify(sectorIndex, keyType, key,
				key.length);

		// Returns true or throws; false is never returned.
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			verifyResult = true;

		return verifyResult;
	}

	public byte[] readBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		// Reads into a 64-byte buffer and returns only as many bytes as the native call reports.
		byte[] pDataBuffer = new byte[64];

		int result = RFCardInterface.read(sectorIndex, blockOfSector,
				pDataBuffer, pDataBuffer.length);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);

		return pDataBuffer;
	}

	/**
	 * Unchecked read used by readUCBlock, which does the open and argument checks itself.
	 */
	public byte[] readBlockOfUltralightCard(int sectorIndex, int blockOfSector)
			throws DeviceException {
		byte[] pDataBuffer = new byte[64];

		int result = RFCardInterface.read(sectorIndex, blockOfSector,
				pDataBuffer, pDataBuffer.length);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);

		return pDataBuffer;
	}

	public byte[] readUCBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		byte[] block0 = null;
		byte[] block1 = null;
		byte[] block2 = null;
		byte[] block3 = null;
		
		block0 = readBlockOfUltralightCard(sectorIndex, blockOfSector);

		// When a read fails the base is reset so the retry reads block 0 and later reads follow
		// from there: with base 15, if block 16 fails the base becomes -1, so block1 comes from
		// block 0, block2 from 1 and block3 from 2.
		try {
			block1 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 1);
		} catch (DeviceException e) {

			blockOfSector = -1;
			block1 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 1);
		}
		try {
			block2 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 2);
		} catch (DeviceException e) {
			blockOfSector = -2;
			block2 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 2);

		}
		try {
			block3 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 3);
		} catch (DeviceException e) {
			blockOfSector = -3;
			block3 = readBlockOfUltralightCard(sectorIndex, blockOfSector + 3);

		}
		// Joins the four buffers in order, so four 4-byte reads give 16 bytes.
		return combine(block0, block1, block2, block3);
	}

	public void writeValue(int sectorIndex, int blockOfSector, MoneyValue value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(value);

		// Only the first byte of the user data is passed to the card.
		byte userData = value.getUserData()[0];

		int result = RFCardInterface.writeValue(sectorIndex, blockOfSector,
				value.getMoney(), moneyValueLength, userData);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	public MoneyValue readValue(int sectorIndex, int blockOfSector)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		// 4-byte money buffer and 1-byte user-data buffer; byte2int4 turns the money bytes into an
		// int from offset 0.
		byte[] arryMoney = new byte[moneyValueLength];
		byte[] arryUserData = new byte[1];

		int result = RFCardInterface.readValue(sectorIndex, blockOfSector,
				arryMoney, moneyValueLength, arryUserData);

		if (result < 0)
			throwsExceptionByErrorResult(result);

		int money = ByteConvert.byte2int4(arryMoney, 0, false);
		return new MoneyValue(arryUserData, money);
	}

	/**
	 * Runs the present wait for listenForCardPresent, passes the result to the listener, and
	 * clears both flags afterwards even if the listener throws.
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
			try {
				RFCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}

			isWaitingPresent = false;
			isRunPresent = false;
		}
	}

	/**
	 * Absent counterpart; the body runs outside the try because it reports its own failures as
	 * result codes.
	 */
	private class WaitForCardAbsentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			RFCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);
			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isWaitingAbsent = false;
			isRunAbsent = false;
		}
	}

	private RFCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {

			// Result 1 is set at once when no card is seen at the start, or after
			// waitUntilCardAbsent sees it leave; failures become codes through
			// dealWithDeviceException.
			checkTimeoutBefore(timeout);
			if (isCardPresent()) {
				waitUntilCardAbsent(timeout);
			}
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		}
		return operationResult;
	}

	private void waitUntilCardAbsent(int timeout) throws DeviceException {
		checkNotWaitingAbsent();

		boolean isCardAbsent = false;
		// Number of one-second polls, rounded up: 2500 ms gives 3, and 0 gives none, so the loop
		// is skipped and the wait times out at once.
		int totalWaitTimes = getWaitAbsentTimes(timeout);
		int nowWaitTimes = 0;

		// poll the card once per second until it is gone or the time is up
		while (nowWaitTimes < totalWaitTimes) {
			// Checked every round, so cancelRequest clearing isWaitingAbsent ends the loop with
			// ERR_CANCEL.
			checkNotWaitingAbsent();
			waitUntilNotifyOrTimeout(1000);
			if (!isCardPresent()) {
				isCardAbsent = true;
				break;
			}
			nowWaitTimes++;
		}
		// The loop only ends early by break, when the card is gone; running through every poll
		// means a time-out.
		if (nowWaitTimes >= totalWaitTimes)
			throw new DeviceException(ERR_TIME_OUT);
		else if (!isCardAbsent)
			throw new DeviceException(ERR_CANCEL);
	}

	private RFCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			// A search left over from an earlier callback is ended before a new one starts.
			if (RFCardInterface.isCallBackCalled)
				searchEnd();
			RFCardInterface.clear();

			// The search is started and waited for while holding the monitor of
			// RFCardInterface.object, which wait() requires; the wait releases it until notified.
			synchronized (RFCardInterface.object) {
				searchBegin(timeout);
				waitUntilCardPresent(timeout);
			}

			// Reached only when checkEvent accepts event 0; the card is built from that event's
			// data.
			Card card = getCard();
			operationResult.setResultCode(1);
			operationResult.setCard(card);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupted wait gives result -1 instead of an exception.
			operationResult.setResultCode(-1);
		}
		return operationResult;
	}

	private void waitUntilCardPresent(int timeout) throws DeviceException,
			InterruptedException {
		checkNotWaitingPresent();

		// Cleared before waiting so that checkEvent reads the event delivered for this search, not
		// an older one.
		RFCardInterface.notifyEvent = null;
		// Has no limit of its own; the timeout given to searchBegin is expected to come back as
		// event 1.
		RFCardInterface.object.wait();
		checkEvent();
	}

	// event 0: card present, 1: timeout, 3: cancelled
	private void checkEvent() throws DeviceException {
		if (RFCardInterface.notifyEvent.eventID == 1) {
			Log.d("DEBUG", "event = " + RFCardInterface.notifyEvent.eventID);
			throw new DeviceException(ERR_TIME_OUT);
		}

		if (RFCardInterface.notifyEvent.eventID == 3)
			throw new DeviceException(ERR_CANCEL);

		// Any other event ID is reported as ERR_NO_INFO.
		if (RFCardInterface.notifyEvent.eventID != 0)
			throw new DeviceException(ERR_NO_INFO);
	}

	private Card getCard() throws DeviceException {
		byte[] cardID = RFCardUtil
				.getCardID(RFCardInterface.notifyEvent.eventData);
		// A missing card ID fails the wait through dealWithDeviceException.
		if (cardID == null)
			throw new DeviceException("Card ID in EventData is null!");

		// The card object keeps a reference to this device.
		return new CPUOrMifareCardImpl(cardID, this);
	}

	private boolean isCardPresent() throws DeviceException {
		boolean isCardPresent = false;

		Log.d("DEBUG",
				"RFCardInterface.isCallBackCalled: "
						+ RFCardInterface.isCallBackCalled);
		// The reader is asked only once isCallBackCalled is set; before that the card is reported
		// absent without a native call.
		if (RFCardInterface.isCallBackCalled) {

			// touch: negative is an error, 0 means absent, positive means present.
			int result = RFCardInterface.touch();
			if (result < 0)
				throwsExceptionByErrorResult(result);
			else if (result == 0)
				isCardPresent = false;
			else
				isCardPresent = true;
		}
		return isCardPresent;
	}

	// maps the reader's card type code to one of the card kinds above
	private int queryInfo() {
		int[] hasMoreCards = new int[1];
		int[] cardType = new int[1];
		int result = RFCardInterface.queryInfo(hasMoreCards, cardType);
		// A failed query counts as an unknown card.
		if (result < 0)
			return UNKNOWN_CARD;

		if (hasMoreCards[0] != 0)
			return errMultiCard;

		if (cardType[0] == 0
				|| cardType[0] == 256)
			return CPU_CARD;
		else if (cardType[0] == 1
				|| cardType[0] == 2
				|| cardType[0] == 3)
			return MIFARE_CARD;
		else if (cardType[0] == 4
				|| cardType[0] == 5)
			return MIFARE_ULTRALIGHT_CARD;
		else if (cardType[0] == 6
				|| cardType[0] == 7
				|| cardType[0] == 8
				|| cardType[0] == 9)
			return MIFARE_CARD;
		else
			return UNKNOWN_CARD;
	}

	private void searchBegin(int timeout) throws DeviceException {
		// Starts the native search with the mode chosen at open and the caller's timeout.
		int result = RFCardInterface.searchBegin(currentMode,
				1, timeout);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	private void searchEnd() throws DeviceException {
		int result = RFCardInterface.searchEnd();
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	/**
	 * checkConnected refuses a second attach, checkNotConnected requires an attached card and
	 * checkDetach refuses a detach already in progress, each with code -1.
	 */
	private void checkConnected() throws DeviceException {
		if (isConnected)
			throw new DeviceException(-1);
	}

	private void checkDetach() throws DeviceException {
		if (isDetach)
			throw new DeviceException(-1);
	}

	private void checkNotConnected() throws DeviceException {
		if (!isConnected)
			throw new DeviceException(-1);
	}

	/**
	 * Concatenates the arrays in argument order into one new array of their summed length.
	 */
	private byte[] combine(byte[]... subDataBuffer) {

		int totalLength = 0;
		for (byte[] s : subDataBuffer) {
			totalLength += s.length;
		}

		byte[] pDataBuffer = new byte[totalLength];
		int start = 0;

		for (byte[] s : subDataBuffer) {
			for (byte ss : s) {
				pDataBuffer[start] = ss;
				start++;
			}
		}
		return pDataBuffer;
	}

	public void writeBlock(int sectorIndex, int blockOfSector, byte[] buffer)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(buffer);

		// Writes the whole buffer, passing its length as the data length.
		int result = RFCardInterface.write(sectorIndex, blockOfSector, buffer,
				buffer.length);

		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	public boolean increaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);

		boolean increaseResult = false;
		// Restore, then the change, then transfer; a failing step throws before the next one runs,
		// so the returned boolean is always true when no exception is thrown.
		restore(sectorIndex, blockOfSector);
		increaseResult = increment(sectorIndex, blockOfSector, value);
		transfer(sectorIndex, blockOfSector);

		return increaseResult;
	}

	public boolean decreaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);

		boolean decreaseResult = false;

		// Same restore, change, transfer order as increaseValue.
		restore(sectorIndex, blockOfSector);
		decreaseResult = decrement(sectorIndex, blockOfSector, value);
		transfer(sectorIndex, blockOfSector);

		return decreaseResult;
	}

	// 0: present and connected, 1: present, 2: absent
	public int getCardStatus() throws DeviceException {
		checkNotOpened();
		// Before the reader's callback has fired this reports 2, because isCardPresent does not
		// ask the reader then.
		if (isCardPresent()) {
			if (isConnected)
				return 0;
			else
				return 1;
		} else
			return 2;
	}

	/**
	 * Each of these four helpers wraps one native value-block call and throws on a negative
	 * result.
	 */
	private boolean increment(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		boolean increaseResult = false;

		int result = RFCardInterface.increment(sectorIndex, blockOfSector,
				value);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			increaseResult = true;

		return increaseResult;

	}

	private boolean decrement(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		boolean decreaseResult = false;

		int result = RFCardInterface.decrement(sectorIndex, blockOfSector,
				value);

		if (result < 0)
			throwsExceptionByErrorResult(result);
		else
			decreaseResult = true;

		return decreaseResult;
	}

	private void transfer(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.transfer(sectorIndex, blockOfSector);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	private void restore(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.restore(sectorIndex, blockOfSector);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	// translates a device error code into an operation result code
	private void dealWithDeviceException(DeviceException e,
			RFCardReaderOperationResultImpl operationResult) {

		// Cancel becomes 2, time-out -4, code -6 becomes -1, and every other code -3.
		switch (e.getCode()) {
		case ERR_CANCEL:
			operationResult.setResultCode(2);
			break;
		case ERR_TIME_OUT:
			operationResult.setResultCode(-4);
			break;
		case -6:
			operationResult.setResultCode(-1);
			break;
		default:
			operationResult.setResultCode(-3);
			break;
		}
	}

	private void waitForDetach() throws DeviceException {
		try {
			synchronized (detachObject) {
				// Checked under the lock notifyDetach takes, so a detach that ends before the
				// wait begins is not waited for.
				while (isDetach)
					detachObject.wait();
			}
		} catch (InterruptedException e) {
			throw new DeviceException("Wait operation is interrupted!");
		}
	}

	/**
	 * Wakes the close() blocked in waitForDetach; detach clears isDetach first, so that loop then
	 * exits.
	 */
	private void notifyDetach() {
		synchronized (detachObject) {
			detachObject.notify();
		}
	}

	/**
	 * Pending checks: -3 when that operation is already running.
	 */
	private final void checkPresentPending() throws DeviceException {
		if (isRunPresent)
			throw new DeviceException(-3);
	}

	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent)
			throw new DeviceException(-3);
	}

	/**
	 * Waiting checks: the present one fails with -1, the absent one with ERR_CANCEL, which the
	 * absent poll loop reports as a cancelled wait.
	 */
	private final void checkNotWaitingPresent() throws DeviceException {
		if (!isWaitingPresent)
			throw new DeviceException(-1);
	}

	private final void checkNotWaitingAbsent() throws DeviceException {
		if (!isWaitingAbsent)
			throw new DeviceException(ERR_CANCEL);
	}

	private final int getWaitAbsentTimes(int timeout) {
		int times = timeout / 1000;
		// Rounds up: 3000 gives 3, 3001 gives 4.
		if (timeout % 1000 != 0)
			times++;
		return times;
	}

	@Override
	protected void checkNotRun() throws DeviceException {
		if (!isRunPresent && !isRunAbsent)
			throw new DeviceException(-4);
	}

	@Override
	protected void checkNotWaiting() throws DeviceException {
		// -1 when neither wait is still waiting.
		if (!isWaitingPresent && !isWaitingAbsent)
			throw new DeviceException(-1);
	}

	@Override
	protected void checkPending() throws DeviceException {
		// -3 when either wait is running.
		if (isRunPresent || isRunAbsent)
			throw new DeviceException(-3);
	}
}
