/*
 * Adds PIN pad key updates that carry a check value, plus encryption with a chosen cipher mode, on
 * top of the base PIN pad device. Every public method first runs the inherited state and argument
 * checks, then calls the native PINPadInterface and turns a negative result into a
 * DeviceException. Encryption selects the user key named by KeyInfo before the native call. Both
 * getInstance methods hand out one lazily created instance.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad.impl;

import com.cloudpos.jniinterface.PINPadInterface;
import com.unionpay.cloudpos.ext.AlgorithmConstantsExt;
import com.unionpay.cloudpos.ext.pinpad.PINPadDeviceExt;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.pinpad.KeyInfo;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadDevice;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

public class PINPadDeviceExtImpl extends PINPadDeviceImpl implements
		PINPadDeviceExt {

	private PINPadDeviceExtImpl() {

	}

	private static PINPadDeviceExt instance;

	/**
	 * Creates the instance on first call and reuses it afterwards. This field is separate from the
	 * base class's own instance, so the two classes keep different objects.
	 */
	public static PINPadDeviceExt getInstance_2() {
		if (instance == null) {
			instance = new PINPadDeviceExtImpl();
		}

		return instance;
	}

	public void updateMasterKeyWithCheck(int masterKeyID,
			byte[] cipherNewMasterKey, byte[] checkValue, int algoCheckValue)
			throws DeviceException {
		// check parameters
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkNull(cipherNewMasterKey);
		checkNull(checkValue);

		// begin to invoke native interface

		int result = PINPadInterface.updateCipherMasterKeyE(masterKeyID,
				cipherNewMasterKey, cipherNewMasterKey.length, checkValue,
				checkValue.length, algoCheckValue);

		// A negative native result means failure; zero or positive is taken as success.
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	public void updateUserKeyWithCheck(int masterKeyID, int userKeyID,
			byte[] cipherNewUserKey, int userKeyType, byte[] checkValue,
			int algoCheckValue) throws DeviceException {
		// check parameters
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkNull(cipherNewUserKey);
		checkIntLess0(userKeyType);
		checkNull(checkValue);

		// begin to invoke native interface
		int result;

		result = PINPadInterface.updateUserKeyWithCheckE(masterKeyID, userKeyID,
				cipherNewUserKey, cipherNewUserKey.length, userKeyType,
				checkValue, checkValue.length, algoCheckValue);

		// check process

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	public byte[] encryptData(KeyInfo keyInfo, byte[] plain, int mode,
			byte[] IV, int IVLen) throws DeviceException {
		// check parameters
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(plain);
		checkMode(mode);
		checkNull(IV);
		checkIntLess0(IVLen);
		// Encrypts with the key keyInfo names, not the one selected last.
		selectUserKey(keyInfo);

		// begin to invoke native interface
		int lenCipherBuffer = 255;
		// The ciphertext goes into a fixed 255-byte buffer. The native return value is the
		// ciphertext length, and subByteArray uses it to trim the buffer to that length.
		byte[] arryCipherTextBuffer = new byte[lenCipherBuffer];

		int result;
		result = PINPadInterface.encryptWithMode(plain, arryCipherTextBuffer,
				mode, IV, IVLen);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return ByteConvert.subByteArray(arryCipherTextBuffer, result);

	}

	/**
	 * Only the four string-encryption modes are accepted. Any other value fails with -7, the code
	 * the base class uses for invalid arguments.
	 */
	private void checkMode(int mode) throws DeviceException {
		if (mode != AlgorithmConstantsExt.PINPAD_ENCRYPT_STRING_MODE_EBC
				&& mode != AlgorithmConstantsExt.PINPAD_ENCRYPT_STRING_MODE_CBC
				&& mode != AlgorithmConstantsExt.PINPAD_ENCRYPT_STRING_MODE_CFB
				&& mode != AlgorithmConstantsExt.PINPAD_ENCRYPT_STRING_MODE_OFB) {
			throw new DeviceException(-7);
		}

	}

	/**
	 * Hides the base class's static getInstance, so calls made through this class get the shared
	 * extended instance.
	 */
	public static PINPadDevice getInstance() {
		return getInstance_2();
	}
}
