/*
 * Drives a fingerprint reader through the native FingerPrintInterface, using the open, run and
 * waiting flags kept in AbstractDevice. After open, a capture runs either blocking in
 * waitForFingerprint or on a new thread in listenForFingerprint. Both go through
 * waitForFingerprintBody, which reads a feature template, then the last image, and fills the
 * shared operationResult field; each capture replaces that field. Device errors during a capture
 * become result codes instead of exceptions. match compares two stored features, and close cancels
 * any running capture before releasing the reader.
 */
package com.unionpay.cloudpos.wizarposexternal.fingerprint.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cloudpos.jniinterface.FingerPrintInterface;
import com.unionpay.cloudpos.fingerprint.Fingerprint;
import com.unionpay.cloudpos.fingerprint.FingerprintDevice;
import com.unionpay.cloudpos.fingerprint.FingerprintOperationResult;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

public class FingerprintDeviceImpl extends AbstractDevice implements FingerprintDevice {

	private static FingerprintDevice instance;

	private FingerprintOperationResultImpl operationResult;

	protected FingerprintDeviceImpl() {

	}

	/**
	 * Creates the shared instance on first use; the constructor is protected, so callers get the
	 * instance here.
	 */
	public static FingerprintDevice getInstance() {
		if (instance == null) {
			instance = new FingerprintDeviceImpl();
		}
		return instance;
	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		int result = FingerPrintInterface.cancel();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public synchronized void close() throws DeviceException {
		checkNotOpened();
		// A capture still in flight is cancelled before the flags are cleared and the reader is
		// closed.
		if (isRun) {
			cancelRequest();
		}
		// Flags are cleared before the native close, so the object counts as closed even when that
		// call fails and an exception follows.
		isOpened = false;
		isWaiting = false;
		isRun = false;
		int result = FingerPrintInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public synchronized void open() throws DeviceException {
		checkOpened();
		int result = FingerPrintInterface.open();
		if (result >= 0) {
			isOpened = true;
			currentID = 0;
		} else {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public synchronized void listenForFingerprint(
			final OperationListener listener, int timeout)
			throws DeviceException {
		checkNotOpened();
		checkPending();
		checkNull(listener);
		// The value returned by checkAndTransferTimeout is the timeout that reaches the native
		// feature read.
		timeout = checkAndTransferTimeout(timeout);
		isRun = true;
		isWaiting = true;
		// Returns at once; the listener receives the result on the new thread.
		new ListenForFingerprintThread(listener, timeout).start();
	}

	@Override
	public FingerprintOperationResult waitForFingerprint(int timeout)
			throws DeviceException {

		// Only the checks and flag updates hold the lock; the blocking capture below runs outside
		// it, so close can be entered while it waits.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			timeout = checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}

		waitForFingerprintBody(timeout);

		// waitForFingerprintBody catches DeviceException itself, so the flags are reset here after
		// a failed capture too.
		isWaiting = false;
		isRun = false;

		return operationResult;
	}

	private class ListenForFingerprintThread extends Thread {
		OperationListener listener;

		int timeout;

		public ListenForFingerprintThread(final OperationListener listener,
				int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {

			waitForFingerprintBody(timeout);

			// Exceptions from the listener are only printed, so the flags below are still reset.
			try {
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}

			isWaiting = false;

			isRun = false;
		}
	}

	private void waitForFingerprintBody(int timeout) {

		// Each capture gets a fresh result object; its code stays 0 until success or an error
		// mapping sets it.
		operationResult = new FingerprintOperationResultImpl();

		try {
			checkTimeoutBefore(timeout);

			checkNotWaiting();

			// The feature read blocks for up to timeout; the image read that follows takes the
			// picture from that same capture.
			byte[] fingerpringFeature = getFeature(timeout);

			Bitmap fingerprintBitmap = getImage();

			Fingerprint fingerprint = new Fingerprint();
			fingerprint.setFeature(fingerpringFeature);
			fingerprint.setImage(fingerprintBitmap);
			operationResult.setFingerprint(fingerprint);
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e);
		}
	}

	private Bitmap getImage() throws DeviceException {

		Bitmap bitmap = null;

		byte[] imgBuffer = new byte[33792];
		// One-element arrays are out-parameters that the native call fills with the image length,
		// width and height.
		int[] resultImgBufferLength = new int[1];
		int[] resultImgWidth = new int[1];
		int[] resultImgHeight = new int[1];

		int result = FingerPrintInterface.getLastImage(imgBuffer,
				imgBuffer.length, resultImgBufferLength, resultImgWidth,
				resultImgHeight);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = resultImgWidth[0];
			opts.outHeight = resultImgHeight[0];
			// Only the reported number of bytes is decoded; BitmapFactory returns null when those
			// bytes are not a decodable image.
			bitmap = BitmapFactory.decodeByteArray(imgBuffer, 0,
					resultImgBufferLength[0], opts);
		}

		return bitmap;
	}

	private byte[] getFeature(int timeout) throws DeviceException {

		byte[] fingerprintFeature = null;

		int nFeaLength = 4096;
		int[] resultFeaLength = new int[1];
		byte[] arryFea = new byte[nFeaLength];

		int result = FingerPrintInterface.getFea(arryFea, nFeaLength,
				resultFeaLength, timeout);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		// The length the driver reports decides how much of the fixed buffer becomes the template.
		fingerprintFeature = ByteConvert.subByteArray(arryFea,
				resultFeaLength[0]);

		return fingerprintFeature;
	}

	// Maps device error codes to operation result codes
	private void dealWithDeviceException(DeviceException e) {
		// For example, a DeviceException with code -4 becomes result code 2, -3 becomes -4, and
		// any other code, such as -6, becomes -3.
		switch (e.getCode()) {
		case -4:
			operationResult.setResultCode(2);
			break;
		case -3:
			operationResult.setResultCode(-4);
			break;
		default:
			operationResult.setResultCode(-3);
			break;
		}
	}

	@Override
	public synchronized int match(Fingerprint fingerprint1,
			Fingerprint fingerprint2) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkNull(fingerprint1);
		checkNull(fingerprint2);
		// Both features are passed with their full array lengths; a non-negative native result is
		// returned unchanged as the match outcome.
		int result = FingerPrintInterface.match(fingerprint1.getFeature(),
				fingerprint1.getFeature().length, fingerprint2.getFeature(),
				fingerprint2.getFeature().length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}
}
