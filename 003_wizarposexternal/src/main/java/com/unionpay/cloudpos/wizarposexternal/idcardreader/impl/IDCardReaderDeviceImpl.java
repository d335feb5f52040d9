/*
 * Drives a card reader through the native IDCardInterface. It opens and closes the device, polls
 * once a second until a card answers, then reads the card's text fields and photo into an IDCard.
 * Blocking waits run on the caller's thread and listener waits run on a new thread. Both go
 * through waitForCardPresentBody, which stores its outcome in the shared operationResult field.
 * The isWaiting flag ties the calls together: a wait sets it before polling, and cancelRequest or
 * close clear it to end the polling loop.
 */
package com.unionpay.cloudpos.wizarposexternal.idcardreader.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cloudpos.jniinterface.IDCardInterface;
import com.cloudpos.jniinterface.IDCardProperty;
import com.synjones.bluetooth.DecodeWlt;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCard;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderOperationResult;
import com.unionpay.cloudpos.wizarposexternal.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class IDCardReaderDeviceImpl extends AbstractDevice implements
		IDCardReaderDevice {
	/**
	 * Holds the outcome of the latest wait. A new object replaces it at the start of each wait.
	 * The blocking caller returns it, and the listener thread passes it to handleResult.
	 */
	IDCardReaderOperationResultImpl operationResult;

	protected IDCardReaderDeviceImpl() {

	}

	private static IDCardReaderDevice instance;

	/**
	 * Creates the single instance lazily on the first call. Later calls return the same object, so
	 * every caller shares its flags and operationResult.
	 */
	public static IDCardReaderDevice getInstance() {
		if (instance == null) {
			instance = new IDCardReaderDeviceImpl();
		}
		return instance;
	}

	@Override
	public void open() throws DeviceException {
		// Opens with logical ID 0, which then goes through the same checkDefaultID test as any
		// explicit ID.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		checkNotOpened();
		// Clearing isWaiting here makes a running polling loop throw ERR_CANCEL at its next check,
		// so a pending wait ends with result code 2.
		if (isWaiting) {
			cancelRequest();
		}
		isWaiting = false;
		isRun = false;
		isOpened = false;
		// The flags are already cleared at this point, so the object counts as closed even if the
		// native close then returns a negative code and throws.
		int result = IDCardInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		checkNotWaiting();
		// Only the flag changes here. The polling thread notices it after its current poll or its
		// sleep of up to 1000 ms.
		isWaiting = false;
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		checkDefaultID(logicalID);
		checkOpened();
		// isOpened and currentID change only when the native open returns zero or more. A negative
		// code throws and leaves the device marked closed.
		int result = IDCardInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentID = logicalID;
		}
	}

	@Override
	public synchronized void listenForCardPresent(OperationListener listener,
			int timeout) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);
		// The flags are set under the lock before the thread starts, so the thread's polling loop
		// begins with isWaiting true.
		isRun = true;
		isWaiting = true;
		new ListenForCardPresentThread(listener, timeout).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderDevice
	 * #waitForCardPresent(int)
	 */
	@Override
	public IDCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		// Only the checks and flag updates hold the lock. The polling runs outside it, so the
		// synchronized close can run during a wait and cancel it.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			timeout = checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}
		// Call waitForCardPresentBody(timeout), and it will be like a block.
		waitForCardPresentBody(timeout);
		// These flags are cleared after the wait ends, whether the card was read or an error code
		// was set.
		isWaiting = false;
		isRun = false;
		return operationResult;
	}

	/**
	 * Runs one wait off the caller's thread and reports the result through the listener once the
	 * wait ends.
	 */
	private class ListenForCardPresentThread extends Thread {
		private int timeout;

		private OperationListener listener;

		public ListenForCardPresentThread(OperationListener listener,
				int timeout) {
			super();
			this.timeout = timeout;
			this.listener = listener;
		}

		@Override
		public void run() {
			waitForCardPresentBody(timeout);
			// Exceptions thrown by the listener are printed and ignored, so the flags below are
			// still cleared.
			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
				// If error here, there is no need to handle.
			}
			isWaiting = false;
			isRun = false;
		}

	}

	private void waitForCardPresentBody(int timeout) {
		// A new result starts with code 0 and no card. Each path below sets a code, but only
		// success sets a card.
		operationResult = new IDCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			checkNotWaiting();
			waitUntilCardPresent(timeout);
			IDCard idCard = getIDCard();
			operationResult.setIDCard(idCard);
			// Code 1 marks success. Errors go to dealWithDeviceException, which maps the exception
			// code to a result code.
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e);
		}
	}

	private void waitUntilCardPresent(int timeout) throws DeviceException {
		IDCardProperty cardProperty = new IDCardProperty();
		long beginTime = System.currentTimeMillis();
		long endTime = 0;
		boolean isCardPresent;
		// Polls until a card answers, the timeout check throws, or another thread clears
		// isWaiting. After each failed poll it checks the elapsed time before sleeping.
		while (isWaiting) {
			isCardPresent = getInformation(cardProperty);
			if (isCardPresent) {
				break;
			}
			endTime = System.currentTimeMillis();
			checkTimeout(beginTime, endTime, timeout);
			sleep(1000L);
		}
		// A found card exits the loop with isWaiting still true. The only way to reach here with
		// it false is a cancel.
		if (!isWaiting) {
			throw new DeviceException(ERR_CANCEL);
		}
	}

	private IDCard transferToIDCard(IDCardProperty property)
			throws DeviceException {
		IDCard card = null;
		try {
			// Each field is UTF-16LE, two bytes per character, so length / 2 is the character
			// count. For example, a 30-byte array gives 15 characters. A trailing odd byte decodes
			// as an extra replacement character, which substring drops. trim then removes trailing
			// spaces and NULs.
			String name = new String(property.strName, "UTF-16LE").substring(
					0, property.strName.length / 2).trim();
			String sex = new String(property.strSex, "UTF-16LE").substring(0,
					property.strSex.length / 2).trim();
			String nation = new String(property.strNation, "UTF-16LE")
					.substring(0, property.strNation.length / 2).trim();
			String birthday = new String(property.strBorn, "UTF-16LE")
					.substring(0, property.strBorn.length / 2).trim();
			String address = new String(property.strAddress, "UTF-16LE")
					.substring(0, property.strAddress.length / 2).trim();
			String grantDept = new String(property.strGrantDept, "UTF-16LE")
					.substring(0, property.strGrantDept.length / 2).trim();
			String idcardno = new String(property.strIDCardNo, "UTF-16LE")
					.substring(0, property.strIDCardNo.length / 2).trim();
			String validFromDate = new String(property.strUserLifeBegin,
					"UTF-16LE").substring(0,
					property.strUserLifeBegin.length / 2).trim();
			String validToDate = new String(property.strUserLifeEnd,
					"UTF-16LE").substring(0,
					property.strUserLifeEnd.length / 2).trim();
			String reserved = new String(property.strReserved, "UTF-16LE")
					.substring(0, property.strReserved.length / 2).trim();
			// The photo is not text. It is a separate encoded byte array that decodeWlt2Bmp turns
			// into a Bitmap.
			Bitmap bitmap = decodeWlt2Bmp(property.strPicture);
			card = new IDCard(name, sex, nation, birthday, address, idcardno,
					grantDept, validFromDate, validToDate, reserved, bitmap);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new DeviceException("Encoding error");
		} catch (Exception e) {
			e.printStackTrace();
			throw new DeviceException("Other error");
		}
		return card;
	}

	/**
	 * Worked out once when the class loads, from the external storage root. Both temporary photo
	 * files live in this directory.
	 */
	private static final String BITMAP_FILE_DIRECTORY =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/";

	private static final String WLT_FILE_PATH = BITMAP_FILE_DIRECTORY + "photo.wlt";

	private static final String BMP_FILEPATH =
			BITMAP_FILE_DIRECTORY + "photo.bmp";

	private Bitmap decodeWlt2Bmp(byte[] picture) throws DeviceException,
			IOException {
		FileOutputStream fos = null;
		try {
			File wltFile = new File(WLT_FILE_PATH);
			// mkdir creates only the last directory level, and only when the .wlt file does not
			// already exist.
			if(!wltFile.exists()){
				wltFile.getParentFile().mkdir();
			}
			fos = new FileOutputStream(wltFile);
			fos.write(picture);
			// The native decoder works on file paths. It reads the .wlt file just written and
			// writes the .bmp file that is decoded below.
			int dwResult = DecodeWlt.Wlt2Bmp(WLT_FILE_PATH, BMP_FILEPATH);
			if (dwResult < 0) {
				throwsExceptionByErrorResult(dwResult);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		// Both temporary files are deleted after decoding. The Bitmap keeps the image in memory.
		Bitmap bitmap = BitmapFactory.decodeFile(BMP_FILEPATH);
		FileUtil.deleteFile(WLT_FILE_PATH);
		FileUtil.deleteFile(BMP_FILEPATH);
		return bitmap;
	}

	private boolean getInformation(IDCardProperty cardProperty) {
		boolean getResult = false;
		// The result of searchTarget is ignored. Only the getInformation code decides whether a
		// card is present, with zero or more meaning present.
		IDCardInterface.searchTarget();
		int result = IDCardInterface.getInformation(cardProperty);
		if (result < 0) {
			getResult = false;
		} else {
			getResult = true;
		}
		return getResult;
	}

	/**
	 * Searches and reads the card a second time with a new property object. The data from the
	 * polling loop is not reused.
	 */
	private IDCard getIDCard() throws DeviceException {
		IDCardProperty idCardInfomation = new IDCardProperty();
		IDCardInterface.searchTarget();
		int result = IDCardInterface.getInformation(idCardInfomation);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return transferToIDCard(idCardInfomation);
	}

	private void dealWithDeviceException(DeviceException e) {
		// Maps ERR_CANCEL to 2, ERR_TIME_OUT to -4 and code -6 to -1. Every other exception code
		// becomes -3.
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
