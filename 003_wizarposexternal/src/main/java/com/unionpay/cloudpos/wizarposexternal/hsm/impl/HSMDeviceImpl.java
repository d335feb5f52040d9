/*
 * Wraps the native HSMInterface security module. It opens and closes the module, reads tamper
 * status, makes random bytes and a 2048-bit key pair, and injects, fetches, lists and deletes
 * certificates. It also builds CSRs and does RSA encryption and decryption. Every operation other
 * than open first requires the device to be open, then validates its arguments through
 * ParameterUtils before the native call. Most negative native results become DeviceException(-5)
 * when they equal PERMISSION_CODE and DeviceException(-6) otherwise. Calls that return data treat
 * the native result as the byte count to copy out of a fixed buffer.
 */
package com.unionpay.cloudpos.wizarposexternal.hsm.impl;

import android.util.Log;

import com.cloudpos.jniinterface.HSMInterface;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.hsm.HSMDevice;
import com.unionpay.cloudpos.wizarposexternal.util.ErrorCode;
import com.unionpay.cloudpos.wizarposexternal.util.StringUtility;
import com.unionpay.cloudpos.wizarposexternal.util.SystemUtil;

import javax.security.auth.x500.X500Principal;

public class HSMDeviceImpl extends AbstractDevice implements
		HSMDeviceForUnionpay {

	public final static String APP_TAG = "HSMDeviceImpl";
	private static HSMDevice instance;

	protected HSMDeviceImpl() {
	}

	/**
	 * Creates the shared instance on first use.
	 */
	public static HSMDevice getInstance() {
		if (instance == null) {
			instance = new HSMDeviceImpl();
		}
		return instance;
	}

	public void open() throws DeviceException {
		this.open(DEFAULT_ID);
	}

	@Override
	public synchronized void close() throws DeviceException {
		checkNotOpened();
		int result = HSMInterface.close();
		// isOpened is cleared before the result is checked, so a failed native close still leaves
		// the object marked closed.
		isOpened = false;
		Log.d(APP_TAG, "invoke close method , result = " + result);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		// Once the open check passes, cancelling always fails with code -4.
		throw new DeviceException(-4);
	}

	@Override
	public void open(int logicalID) throws DeviceException {
		checkOpened();
		checkDefaultID(logicalID);
		int result = HSMInterface.open();

		Log.d(APP_TAG, "invoke open method , result = " + result);
		if (result < 0) {
			// Here the native code is first converted through ErrorCode before it is compared with
			// PERMISSION_CODE; the other methods compare the raw result.
			int errorCode = ErrorCode.transfer2SoftWareErrorCode(result);
			boolean isWizarpos = SystemUtil.isModelWizarpos();
			// A permission error, or a converted code of -200 on Wizarpos models, becomes
			// DeviceException(-5); anything else becomes a message-only exception carrying the raw
			// result.
			if (errorCode == PERMISSION_CODE) {
				throw new DeviceException(-5);
			} else if (isWizarpos) {
				if (errorCode == -200) {
					throw new DeviceException(-5);
				} else {
					throw new DeviceException("open error! Error code = "
							+ result);
				}
			} else {
				throw new DeviceException("open error! Error code = " + result);
			}
		} else {
			isOpened = true;
			currentID = logicalID;
		}
	}

	@Override
	public boolean isTampered() throws DeviceException {
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		String model = SystemUtil.getSystemModel();
		// On the two WIZARPOS 1 model strings, any nonzero result means tampered. On other models
		// only values above 0x8000 count, so 0x8001 is tampered and 0x8000 is not.
		boolean isWizarpos = (model.equals("WIZARPOS_1") || model.equals("WIZARPOS 1"));
		if (isWizarpos) {
			if (result == 0) {
				return false;
			} else {
				return true;
			}
		} else {
			if (result > 0x8000) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the raw native tamper value without the per-model reading that isTampered applies.
	 */
	public int getIsTampered() throws DeviceException {
		checkNotOpened();
		int result = HSMInterface.isTampered();
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		return result;
	}

	@Override
	public byte[] generateRandom(int length) throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkLengthByInt(length);
		byte[] bufRandom = new byte[length];
		// The returned array always has the requested length: a request for 16 returns all 16
		// buffer bytes. A length below 1 has already been rejected with -7.
		int result = HSMInterface.getRandom(bufRandom, bufRandom.length);
		Log.d(APP_TAG, "invoke isTampered method , result = " + result);
		if (result < 0) {
			throw new DeviceException(-6,
					"generateRandom error! Error code = " + result);
		}
		return bufRandom;
	}

	@Override
	public void generateKeyPair(String alias, int algorithm, int keySize)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkAlgorithmKeySize(keySize);
		ParameterUtils.checkAlias(alias);
		// The algorithm is passed as the literal 1, the only value checkAlgorithm lets through.
		int result = HSMInterface.generateKeyPair(alias, 1, keySize);
		Log.d(APP_TAG, "invoke generateKeyPair method , result = " + result);
		if (result < 0) {
			if (result == PERMISSION_CODE) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"generateKeyPair error! Error code = " + result);
		}
	}

	@Override
	public boolean injectPublicKeyCertificate(String alias,
			String aliasPrivateKey, byte[] bufCert, int dataFormat)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		int result = HSMInterface.injectPublicKeyCertificate(alias,
				aliasPrivateKey, bufCert, bufCert.length, dataFormat);
		Log.d(APP_TAG, "invoke injectPublicKeyCertificate method , result = "
				+ result);
		if (result < 0) {
			if (result == PERMISSION_CODE) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"injectPublicKeyCertificate error! Error code = " + result);
		}
		return true;
	}

	@Override
	public boolean injectRootCertificate(int certType, String alias,
			byte[] bufCert, int dataFormat) throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkRootCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkBuff(bufCert);
		ParameterUtils.checkCertFormat(dataFormat);
		int result;
		result = HSMInterface.injectRootCertificate(certType, alias, bufCert,
				bufCert.length, dataFormat);

		Log.d(APP_TAG, "invoke injectRootCertificate method , result = "
				+ result);
		if (result < 0) {
			if (result == PERMISSION_CODE) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"injectRootCertificate error! Error code = " + result);
		}
		return true;
	}

	@Override
	public byte[] getCertificate(int certType, String alias, int dataFormat)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		ParameterUtils.checkCertFormat(dataFormat);
		byte[] buf = new byte[8196];
		// CERT_FORMAT_PEM is passed directly; checkCertFormat has already ensured that dataFormat
		// equals it.
		int result = HSMInterface.getCertificate(certType, alias, buf,
				buf.length, CERT_FORMAT_PEM);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		// A positive result is the certificate length: a result of 1200 yields a copy of the
		// buffer's first 1200 bytes, while 0 counts as failure.
		if (result <= 0) {
			throw new DeviceException(-6,
					"getCertificate error! Error code = " + result);
		}
		byte[] tempBuf = new byte[result];
		System.arraycopy(buf, 0, tempBuf, 0, result);
		return tempBuf;
	}

	@Override
	public boolean deleteCertificate(int certType, String alias)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		ParameterUtils.checkAlias(alias);
		int result = HSMInterface.deleteCertificate(certType, alias);
		Log.d(APP_TAG, "invoke getCertificate method , result = " + result);
		if (result < 0) {
			if (result == PERMISSION_CODE) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		return true;
	}

	@Override
	public String[] queryCertificates(int certType) throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkCertType(certType);
		byte[] data = new byte[256];
		int result = HSMInterface.queryCertLabels(certType, data, data.length);
		Log.d(APP_TAG, "invoke queryCerts method , result = " + result);
		if (result < 0) {
			if (result == PERMISSION_CODE) {
				throw new DeviceException(-5);
			}
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}

		// The native result is the length of the label text. Labels are separated by ':', so "a:b"
		// yields {"a","b"}, and an empty listing yields null instead of an empty array.
		String labels = (new String(data)).substring(0, result);
		if (labels.equals("")) {
			return null;
		} else {
			return labels.split(":");
		}
	}

	@Override
	public boolean deleteKeyPair(String aliasPrivateKey) throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);

		// On CUP-logo devices, the alias "pk2048" goes to a dedicated native delete that reports
		// failure as false instead of throwing.
		if (SystemUtil.isLogoCUP() && aliasPrivateKey.equals("pk2048")) {
			int result = HSMInterface.deleteUnionPayPrivateKey();
			Log.d(APP_TAG, "invoke deleteUnionPayPrivateKey method , result = "
					+ result);
			if (result < 0) {
				return false;
			}
			return true;
		} else {
			int result = HSMInterface.deleteKeyPair(aliasPrivateKey);
			Log.d(APP_TAG, "invoke deleteKeyPair method , result = " + result);
			if (result < 0) {
				if (result == PERMISSION_CODE) {
					throw new DeviceException(-5);
				}
				throw new DeviceException(-6,
						"deleteCertificate error! Error code = " + result);
			}
			return true;
		}
	}

	@Override
	public byte[] generateCSR(String aliasPrivateKey, X500Principal subject)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		// Only the CN value of the subject reaches the native call; a subject without a CN is
		// rejected with -7.
		String cn = ParameterUtils.checkX500PrincipalForCN(subject);

		byte[] bufResult = new byte[8192];
		int result = HSMInterface.generateCSR(aliasPrivateKey, cn, bufResult,
				bufResult.length);
		Log.d(APP_TAG, "invoke generateCSR method , result = " + result);
		// As in getCertificate, a positive result is the CSR length to copy, and zero or below
		// fails with -6.
		if (result <= 0) {
			throw new DeviceException(-6,
					"deleteCertificate error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(bufResult, 0, tempData, 0, result);
		return tempData;
	}

	@Override
	public byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufPlain);
		byte[] resultData = new byte[256];
		int result = HSMInterface.doRSAEncrypt(aliasPrivateKey, bufPlain,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		// The returned array holds only the first result bytes of the fixed 256-byte buffer.
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		return tempData;
	}

	@Override
	public byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(aliasPrivateKey);
		ParameterUtils.checkAlgorithm(algorithm);
		ParameterUtils.checkBuff(bufCipher);
		byte[] resultData = new byte[256];
		// Decryption uses the same buffer and length handling as encrypt.
		int result = HSMInterface.doRSADecrypt(aliasPrivateKey, bufCipher,
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke doRSAEncrypt method , result = " + result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"encrypt error! Error code = " + result);
		}
		byte[] tempData = new byte[result];
		System.arraycopy(resultData, 0, tempData, 0, result);
		return tempData;
	}

	@Override
	public long getFreeSpace() throws DeviceException {
		checkNotOpened();
		Log.e(APP_TAG,
				"Programmer no implement  this method . The programmer has been on the keyboard to write code. ");
		throw new DeviceException(-2);
	}

	/**
	 * Encrypts the terminal's serial number followed by cpuCardState with the named key, as
	 * encrypt does, and returns the cipher as upper-case hex.
	 */
	@Override
	public String getEncryptedUniqueCode(String name, String cpuCardState)
			throws DeviceException {
		checkNotOpened();
		ParameterUtils.checkAlias(name);
		// getBytes turns this text into the plaintext using the platform default charset.
		String uniqueCode = SystemUtil.getProperty("ro.serialno", "")
				+ cpuCardState;
		byte[] resultData = new byte[256];
		int result = HSMInterface.doRSAEncrypt(name, uniqueCode.getBytes(),
				resultData, resultData.length);
		Log.d(APP_TAG, "invoke getEncryptedUniqueCode method , result = "
				+ result);
		if (result <= 0) {
			throw new DeviceException(-6,
					"getEncryptedUniqueCode error! Error code = " + result);
		}
		// Only the first result bytes of the cipher are converted.
		return StringUtility.ByteArrayToString(resultData, result);
	}

	// for unionpay
	@Override
	public boolean injectPrivateKey(byte[] bufPrivateKey, int dataFormat)
			throws DeviceException {
		checkNotOpened();
		Log.d(APP_TAG, "invoke injectPrivateKey method dataFormat = "
				+ dataFormat);
		ParameterUtils.checkCertFormat(dataFormat);
		ParameterUtils.checkBuff(bufPrivateKey);
		// Key injection happens only on CUP-logo devices; elsewhere, or when the native save
		// fails, the method returns false instead of throwing.
		if (SystemUtil.isLogoCUP()) {
			int result = HSMInterface.saveUnionPayPrivateKey(bufPrivateKey,
					bufPrivateKey.length);
			Log.e(APP_TAG, "invoke injectPrivateKey method finished:result " + result);
			if (result >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			Log.e(APP_TAG, "invoke injectPrivateKey method failed: moudle not cup." );
			return false;
		}
	}
}
