package com.unionpay.cloudpos.wizarposexternal.pinpad.impl;

import android.util.Log;
import android.util.SparseArray;

import com.cloudpos.jniinterface.PINPadInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.helper.TerminalHelper;
import com.unionpay.cloudpos.wizarposexternal.pinpad.KeyInfo;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadDevice;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadOperationResult;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;
import com.unionpay.cloudpos.wizarposexternal.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PINPadDeviceImpl extends AbstractDevice implements PINPadDevice {

	private static PINPadDevice instance;

	public static PINPadDevice getInstance() {
		if (instance == null) {
			instance = new PINPadDeviceImpl();
		}

		return instance;
	}


	

	// check constant value
	private static final int LINE_NUMBER_0 = 0;
	private static final int LINE_NUMBER_1 = 1;
	private static final int MIN_LENGTH = 4;
	private static final int MAX_LENGTH_Q1 = 14;
	private static final int MAX_LENGTH_W1 = 13;
	private static final int MIN_FLAG = 0;
	private static final int MAX_FLAG = 1;
	private static final String PINPAD_SHOW_CHARSETS_W1 = 
			                                 "0x80/请#0x81/输#0x82/入#0x83/密#0x84/码#0x85/余#0x86/额#0x87/元"+
			                                 "#0x88/您#0x89/的#0x8A/再#0x8B/金#0x8C/银#0x8D/联#0x8E/广#0x8F/东"+
			                                 "#0x90/深#0x91/圳#0x92/欢#0x93/迎#0x94/光#0x95/临#0x96/天#0x97/虹"+
			                                 "#0x98/商#0x99/场#0x9A/阳#0x9B/江#0x9C/农#0x9D/信#0x9E/主#0x9F/钥"+
			                                 "#0xA0/号#0xA1/错#0xA2/手#0xA3/机#0xA4/确#0xA5/认#0xA6/账#0xA7/单"+
			                                 "#0xA8/小#0xA9/灵#0xAA/通#0xAB/固#0xAC/话#0xAD/电#0xAE/可#0xAF/用"+
			                                 "#0xB0/户#0xB1/总#0xB2/积#0xB3/分#0xB4/续#0xB5/费";
	private static final String CHARSET_SPLIT = "#";
	private static final String CHAR_AND_STRING_SPLIT = "/";

	// variable
	private boolean isCancel = false;
	PINPadOperationResultImpl operationResult;



	protected PINPadDeviceImpl() {
		// Messages for hardware error codes 17 to 46. Codes not listed here have no entry.
		ERROR_HARD_INFOS = new SparseArray<String>() {
			{
				put(17, "access denied");
				put(18,
						"wrong command id");
				put(19,
						"wrong package length");
				put(20, "user cancel");
				put(21,
						"wrong length of field");
				put(32,
						"no key in this sector");
				put(33,
						"out of range of pin length");
				put(34,
						"failed in authentication");
				put(35,
						"wrong length of key");
				put(36,
						"wrong check value of session key");
				put(37,
						"failed in writing flash");
				put(38,
						"failed in reading flash");

				put(39,
						"no key in this field");
				put(40,
						"input is out legal range");
				put(41,
						"failed in checking integrity");
				put(42,
						"failed in encrypting using aes key text");
				put(43,
						"failed in decrypting using aes key");
				put(44,
						"break rules about data sensitivity");
				put(45,
						"failed in the process of calculating mac");
				put(46,
						"data length is not aligned");
			}
		};
	}

	/**
	 * This method opens the PIN pad. Must be the first to invoke before any
	 * other operation calls.
	 */
	@Override
	public void open() throws DeviceException {
		open(DEFAULT_ID);
	}

	/**
	 * Close the PIN pad which was opened by open method but have not been
	 * closed.
	 * <p>
	 * If this method is successful, the device can not be manipulated until the
	 * open method do it's business .
	 * @exception DeviceException 
	 * 			  when the invoking is fail ,throw
	 */
	public synchronized void close() throws DeviceException {
		checkNotOpened();
		// The flags are cleared before the native close. If the close fails, the object is still
		// left marked as closed.
		if(isWaiting){
			cancelRequest();
		}
		isOpened = false;
		isRun = false;
		isWaiting = false;
		int result;
		result = PINPadInterface.close();
		if(result<0){
			throwsExceptionByErrorResult(result);
		}
	}


	/**
	 * Cancel a request.
	 * @exception DeviceException 
	 * 			  when the invoking is fail ,throw
	 */
	@Override
	public void cancelRequest() throws DeviceException {
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		isCancel = true;
	}

	/**
	 * Open device by a specified logical id.
	 * 
	 * @param logicalID
	 *            The device logical id
	 * @exception DeviceException 
	 * 			  when the invoking is fail ,throw
	 */
	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		
		checkOpened();
		checkDefaultID(logicalID);
		// begin to invoke native interface
		int result;

		result =PINPadInterface.open();

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			// Clears a cancel left over from the previous session so the next PIN block is not
			// reported as cancelled.
			isCancel = false;
			currentID = logicalID;
		}
	}

	/**
	 * Show text on PIN pad.
	 * 
	 * @param nLineIndex
	 *            Start line number 0~1.
	 * @param message
	 *            Text displayed.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public void showText(int nLineIndex, String message) throws DeviceException {
		showText(nLineIndex, message, false);
	}

	/**
	 * Show text on PIN pad, optionally with voice prompt.
	 * 
	 * @param whichLine
	 *            Start line number 0~1.
	 * @param text
	 *            Text displayed.
	 * @param voicePrompt
	 *            Whether to play voice prompt.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public void showText(int whichLine, String text, boolean voicePrompt)
			throws DeviceException {
		int nResult;
		int nTextLength = 0;
		int nUseTTS = 0;
		byte[] textBytes;

		// Check device status and if status is abnormality throw exception
		checkNotOpened();
		checkPending();
		//check line number
		if(whichLine!=LINE_NUMBER_0&&whichLine!=LINE_NUMBER_1){
			throw new DeviceException(-7);
		}
		// Character encoding conversion
		textBytes = convert2ByteArray(text);
		// Get text length
		nTextLength = getArryLength(textBytes);
		// The native call takes the voice prompt as an int, 1 or 0.
		if (voicePrompt) {
			nUseTTS = 1;
		}
		// begin to invoke native interface
		nResult = PINPadInterface.showText(whichLine, textBytes, nTextLength,
				nUseTTS);
		// check process
		if (nResult < 0) {
			throwsExceptionByErrorResult(nResult);
		}
		return;

	}

	/**
	 * Clear all the screen.
	 * 
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public void clearText() throws DeviceException {
		// Clears each line by showing null text, which convert2ByteArray turns into a null byte
		// array.
		showText(LINE_NUMBER_0, null);
		showText(LINE_NUMBER_1, null);
	}

	/**
	 * Set PIN length.
	 * 
	 * @param minPINLen
	 *            Minimum PIN length ( NOTE: must be larger than 3).
	 * @param maxPINLen
	 *            Maximum PIN length.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public void setPINLength(int minPINLen, int maxPINLen)
			throws DeviceException {
		

		checkNotOpened();
		checkPending();
		checkPINLength(minPINLen, maxPINLen);
		// The minimum is sent before the maximum. If the second call fails, the new minimum has
		// already been applied.
		setPinLength(minPINLen, MIN_FLAG);
		setPinLength(maxPINLen,MAX_FLAG);

	}

	/**
	 * Get the device's serial number.
	 * 
	 * @return The serial number.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public String getSN() throws DeviceException {
		// parameter variable
		int bufferLength = 128;
		int serialNoLength = 0;
		byte[] arrySerialNo = null;
		// return value
		String sn = null;

		// Check device status and if status is abnormality throw exception
		checkNotOpened();
		checkPending();
		arrySerialNo = new byte[bufferLength];
		// begin to invoke native interface
		serialNoLength = PINPadInterface.getSerialNo(arrySerialNo);

		// tips: success -> return buf's length ,faild -> return < 0
		if (serialNoLength <0) {
			throwsExceptionByErrorResult(serialNoLength);
		}
		// The native result is the serial number's length in the 128-byte buffer. The bytes are
		// decoded with the platform default charset.
		arrySerialNo = ByteConvert.subByteArray(arrySerialNo, serialNoLength);
		sn = new String(arrySerialNo);
		Log.e("DEBUG", "sn= " + sn);

		return sn;
	}

	/**
	 * Generate random bytes. Not supported.
	 * 
	 * @param nLen
	 *            The length of random bytes.
	 * @return Random bytes.
	 * @exception DeviceException 
	 * 			 always thrown, the function is not supported
	 */
	@Override
	public byte[] getRandom(int nLen) throws DeviceException {
		//this method is not supported in the pinpad of external
		throw new DeviceException(-2);
	}

	/**
	 * Update the specified user key.
	 * 
	 * @param nMasterKeyID
	 *            master key ID.
	 * @param nUserKeyType
	 *            userkey type to be updated.
	 * @param bufCipherNewUserKey
	 *            New work key ciphertext.
	 * @param checkType
	 *            Check type.
	 * @param checkValue
	 *            The check value of the new key.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 * 
	 */
	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType,
			byte[] bufCipherNewUserKey, int checkType, byte[] checkValue)
			throws DeviceException {

		//check parameters
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);
		checkCheckType(checkType);
		
		// checkValue is only required when checkType is 1. With 0 it may be null, and the
		// unchecked update is used instead.
		if(checkType == 0){
			updateUserKey(nMasterKeyID, nUserKeyType,  bufCipherNewUserKey);
		}else{
			
			//check paramters
			checkNull(checkValue);
			//begin to invoke native interface
			int result;
			result =PINPadInterface.updateUserKeyWithCheck(nMasterKeyID, nUserKeyType, bufCipherNewUserKey, bufCipherNewUserKey.length, nUserKeyType, checkValue, checkValue.length);
			if(result<0){
				throwsExceptionByErrorResult(result);
			}
		}

	}
	
	/**
	 * Update the specified user key.
	 * 
	 * @param nMasterKeyID
	 *            master key ID.
	 * @param nUserKeyType
	 *            userkey type to be updated.
	 * @param bufCipherNewUserKey
	 *            New work key ciphertext.
	 * 
	 * @exception DeviceException 
	 * 			 invoking failed, please check the code
	 */
	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType,
			byte[] bufCipherNewUserKey)
			throws DeviceException {
	
		//check parameters
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);
		
		//begin to invoke native interface
		int result;
		result =PINPadInterface.updateUserKey(nMasterKeyID, nUserKeyType, bufCipherNewUserKey, bufCipherNewUserKey.length);
		if(result<0){
			throwsExceptionByErrorResult(result);
		}
		

		
	}

	/**
	 * Encrypt plain data using the user key described by keyInfo.
	 * 
	 * @param keyInfo
	 *            the attribute of the user key
	 * @param bufPlain
	 *            Plain data to be encrypted.
	 * @return cipher data
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] bufPlain)
			throws DeviceException {
		//check parameters
				checkNotOpened();
				checkPending();
				checkKeyInfo(keyInfo);
				checkEncrptData(bufPlain);
				
				//encrypt using keyinfo
				selectUserKey(keyInfo);
				
				//begin to invoke native interface
				int lenCipherBuffer = 255;
				byte[] arryCipherTextBuffer;
				int result;
				arryCipherTextBuffer = new byte[lenCipherBuffer];
			
				result = PINPadInterface.encrypt(bufPlain, bufPlain.length, arryCipherTextBuffer);
				if (result < 0) {
					throwsExceptionByErrorResult(result);
				}
				return ByteConvert.subByteArray(arryCipherTextBuffer, result);
	}

	/**
	 * Calculate MAC.
	 * 
	 * @param keyInfo
	 *            the attribute of the user key
	 * @param nMACFlag
	 *            MAC flag: 2 and 3 are converted to native algorithms 0 and 1,
	 *            0 and 1 are rejected.
	 * @param arrayData
	 *            Data block
	 * @return MAC
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public byte[] calculateMac(KeyInfo keyInfo, int nMACFlag, byte[] arrayData)
			throws DeviceException {
		//check parameters
				checkNotOpened();
				checkPending();
				checkKeyInfo(keyInfo);
				Log.e("DEBUG", "nMACFlag = " + nMACFlag);
				int algorithm = checkAndConvertMacFlag(nMACFlag);
				Log.e("DEBUG", "algorithm = " + algorithm);
				checkNull(arrayData);
				
				selectUserKey(keyInfo);
				
				int lenMAC = 32;
				byte[] arryMACOutBuffer = new byte[lenMAC];
				int result;
				result = PINPadInterface.calculateMac(arrayData, arrayData.length,algorithm,arryMACOutBuffer);
				
				if(result<0){
					throwsExceptionByErrorResult(result);
				}
			     return ByteConvert.subByteArray(arryMACOutBuffer, result);
	}

	/**
	 * Calculate the Pin Block asynchronously.
	 * 
	 * @param keyInfo
	 *            the attribute of transaction key
	 * @param pan
	 *            Staffs to calculate PIN block with .
	 * @param voicePrompt
	 *            whether to play voice prompt
	 * @param listener
	 *             The listener for result, its method <code>handleResult()</code> is called when the calculation ends
	 * @param timeout
	 *            Time out for the input.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public synchronized void listenForPinBlock(KeyInfo keyInfo, String pan,
			boolean voicePrompt, OperationListener listener, int timeout)
			throws DeviceException {
		synchronized (this) {
			checkNotOpened();
		    checkPending();
		    checkKeyInfo(keyInfo);
		    checkNull(pan);
		    checkNull(listener);
		    timeout = checkAndTransferTimeout(timeout);
		    // The flags are set under the lock before the thread starts, so they are already in
		    // place when this call returns.
		    isCancel = false; // a cancel of an earlier entry must not end this one
		    isRun = true;
		    isWaiting = true;
		    
			new ListenForPINBlockThread(keyInfo,pan,voicePrompt,listener,timeout).start();
		}
	}

	// listenForPinBlock thread
	private class ListenForPINBlockThread extends Thread {
		//  operationlistener 
		OperationListener listener;
		// whether to play voice 
		boolean voicePrompt;
		// pan incoming pan
		String pan;
		// the expireTime 
		int timeout;
		// 交易密钥
		KeyInfo keyInfo;

		public ListenForPINBlockThread(KeyInfo keyInfo,String pan, boolean voicePrompt, OperationListener listener,
				int timeout) {
			this.keyInfo =keyInfo;
			this.pan = pan;
			this.voicePrompt = voicePrompt;
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			
			calculatePINBlockBody(keyInfo,pan, voicePrompt, timeout);
			try {
				// Listener exceptions are caught so the flags below are always reset. The device
				// still counts as running and waiting while handleResult runs.
				listener.handleResult(operationResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isWaiting = false;
			isRun = false;
		}
	}

	/**
	 * Calculate the Pin Block and wait for the result.
	 * 
	 * @param keyInfo
	 *           the attribute of transaction key
	 * @param pan
	 *            Staffs to calculate PIN block with .
	 * @param voicePrompt
	 *            whether to play voice prompt
	 * @param timeout
	 *            Time out for waitting operation.
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan,
			boolean voicePrompt, int timeout) throws DeviceException {

		// The lock covers only the checks and the flag setting. The blocking native PIN entry runs
		// outside it, so synchronized methods such as close can run meanwhile.
		synchronized (this) {
			checkNotOpened();
		    checkPending();
		    checkKeyInfo(keyInfo);
		    checkNull(pan);
		    timeout = checkAndTransferTimeout(timeout);
		    isCancel = false; // a cancel of an earlier entry must not end this one
		    isRun = true;
		    isWaiting = true;
		    
		}
	     //begin to invoke private inerface to calculate pinblock
		calculatePINBlockBody(keyInfo,pan, voicePrompt, timeout);
		isWaiting = false;
		isRun = false;
		return operationResult;
	}
	
	/**
	 * Listen for offline pin input. Not supported, does nothing.
	 * @param voicePrompt
	 * 					  voice menu
	 * @param listener
	 *            The listener for result.
	 * @param timeout
	 *            The timeout
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public void listenForOfflinePin(final boolean voicePrompt,
			final OperationListener listener, final int timeout)
			throws DeviceException {
		
	}

	/**
	 * Wait for offline plain PIN input. Not supported.
	 * 
	 * @param voicePrompt
		       voice menu
	 * @param timeout
	 *            The timeout
	 * @return always null
	 * @exception DeviceException 
	 * 			 Invoking failed, please check the code
	 */
	@Override
	public PINPadOperationResult waitForOfflinePin(boolean voicePrompt,
			int timeout) throws DeviceException {
		//this method is not supported in the pinpad of external
		return null;
	}
	
	/**
	 * update master key.
	 * @param keyID
	 * 			  the master key ID
	 * @param oldMastKey
	 * 			  the old master key
	 * @param newMastKey
	 * 			  the new master key
	 * @exception DeviceException
	 *           if the invoking is fail,throw
	 */

	public void updateMasterKey(int keyID, byte[] oldMastKey,byte[] newMastKey) throws DeviceException{
		
		checkNotOpened();
		checkPending();
		checkIntLess0(keyID);
		checkNull(oldMastKey);
		checkNull(newMastKey);
		checkMasterKeyLength(oldMastKey);
		checkMasterKeyLength(newMastKey);
		
		//begin to invoke native interface
		int result = PINPadInterface.updateMasterKey(keyID, oldMastKey, oldMastKey.length, newMastKey, newMastKey.length);
		
		if(result<0){
			throwsExceptionByErrorResult(result);
		}
	}
	
	/**
	 * Set user key by parameters keyInfo.
	 * 
	 * @param keyInfo
	 *            userKey information,
	 * @exception DeviceException 
	 * 			  when KeyInfo class is invalid parameter
	 */
	protected void selectUserKey(KeyInfo keyInfo) throws DeviceException{
		//begin to invoke native interface
		int result;
		int algorithm = checkAndConvertSelectKeyAlgorithm(keyInfo.algorithm);
		
		// key types 0 and 1 pass the user key ID before the master key ID
		if(keyInfo.keyType!=0&&keyInfo.keyType!=1){
			// Native argument order depends on key type. Types 0 and 1 pass keyID before
			// masterKeyID; the other types pass masterKeyID first.
			result = PINPadInterface.selectKey(keyInfo.keyType,keyInfo.masterKeyID,keyInfo.keyID,algorithm);
		}else{
			result = PINPadInterface.selectKey(keyInfo.keyType,keyInfo.keyID,keyInfo.masterKeyID,algorithm);

		}
		
		if(result<0){
			throwsExceptionByErrorResult(result);
		}
	}
	
	/**
	 * check Keyinfo valid.
	 * 
	 * @param keyInfo
	 *            Key information.
	 * @exception DeviceException 
	 * 			  when the transaction key info is not valid
	 */
	public void checkKeyInfo(KeyInfo keyInfo) throws DeviceException{
		checkNull(keyInfo);
		// keyType must be 0 to 4. keyID must be 0 to 2, and only 0 or 1 on external terminals.
		// algorithm must be 4, 5 or 8.
		if(keyInfo.keyType!=0&&keyInfo.keyType!=4&&keyInfo.keyType!=2
				&&keyInfo.keyType!=3&&keyInfo.keyType!=1){
			throw new DeviceException(-7);
		}
		
		checkIntLess0(keyInfo.masterKeyID);
		checkUserKeyID(keyInfo.keyID);
		checkIntLess0(keyInfo.algorithm);
		
		if(keyInfo.algorithm!=4&&keyInfo.algorithm!=5&&keyInfo.algorithm!=8){
			  throw new DeviceException(-7);
		}
		
	}
	
	/**
	 * check bufPlain valid.
	 * 
	 * @param bufPlain
	 *           plain data buff to be encryped
	 * @exception DeviceException 
	 * 			  when the bufPlain is null or has a wrong length
	 */
	public void checkEncrptData(byte[] bufPlain) throws DeviceException{
		checkNull(bufPlain);
		// On device type 2, plain data must be exactly 8 bytes. Other types accept any non-null
		// length.
		if(getDeviceType()==DEVICE_TYPE_W1){
			//兼容w1
			if(bufPlain.length !=8){
				throw new DeviceException(-7);
			}
		}
		
	}
	
	/**
	 * calculate the pinblock.
	 * @param keyInfo
	 * 			  transaction key info
	 * @param pan
	 * 			  card number
	 * @param voicePrompt
	 *            voice prompt menu
	 * @param timeout
	 *            time out 
	 */

		private void calculatePINBlockBody(KeyInfo keyInfo,String pan, boolean voicePrompt, int timeout) {
			// A new result object replaces the shared field on every call. Read it before starting
			// another PIN operation.
			operationResult = new PINPadOperationResultImpl();
		
			int voiceFlag = 0;
			try {
				checkTimeoutBefore(timeout);
				//select key
				selectUserKey(keyInfo);
				
				voiceFlag = voicePrompt == true?1:0;
				checkNotWaiting();
				byte[] pinblock = inputPIN(pan, timeout, voiceFlag);
				operationResult.setResultCode(1);
				operationResult.setPINBlock(pinblock);

			} catch (DeviceException e) {
				e.printStackTrace();
				dealWithDeviceException( e);
			}
			// This runs after the try/catch, so a set cancel flag overrides both success and
			// failure. The result becomes code 2 with no PIN block. The flag is cleared by open
			// and when an entry starts, so an earlier cancel cannot leak into a new entry.
			if(isCancel){
				operationResult.setResultCode(2);
				operationResult.setPINBlock(null);
			}

		}
		
		/**
		 * input PIN.
		 * 
		 * @param pan
		 *            card number
		 * @param expireTime
		 *            time out 
		 * @param voiclePrompt
		 *            voice menu
		 * @exception DeviceException 
		 * 			  when the invoking is fail, please check the code
		 */
		private byte[] inputPIN(String pan,int expireTime,int voiclePrompt) throws DeviceException{
			int pinBlockLength =32;
			byte[] pinblock = new byte[pinBlockLength];
            byte[] cardNumber = pan.getBytes();
			int result = PINPadInterface.calculatePINBlock(cardNumber, cardNumber.length, pinblock, expireTime, voiclePrompt);
			
			// Because the failure path always throws, subByteArray only ever gets a non-negative
			// length.
			if(result<0){
				dealWithFailedResultBothSoftAndHardERROR(result);
			}
			return ByteConvert.subByteArray(pinblock, result);		
		}
		
		/**
		 * set pin length.
		 * @param length
		 * 			 pin length
		 * @param flag
		 *            flag for whether is minimum length 
		 * @exception DeviceException 
		 * 			  when the invoking is fail, please check the code
		 */
		private void setPinLength(int length,int flag) throws DeviceException{
			
			int result;
			result = PINPadInterface.setPinLength(length, flag);
			if(result<0){
				throwsExceptionByErrorResult(result);
			}
		}
		
		/**
		 *  check pinlength
		 * @param minLen
		 *            minimum length
		 * @param maxLen
		 *            maximum length 
		 * @exception DeviceException 
		 * 			  when the lengths are out of range
		 */
		private void checkPINLength(int minLen, int maxLen) throws DeviceException {
			
			int min_valid_length = MIN_LENGTH;
			int max_valid_length = MAX_LENGTH_W1;
			if(getDeviceType() == DEVICE_TYPE_Q1){
				min_valid_length = MIN_LENGTH;
				max_valid_length= MAX_LENGTH_Q1;
			}else if(getDeviceType() == DEVICE_TYPE_W1){
				min_valid_length = MIN_LENGTH;
				max_valid_length= MAX_LENGTH_W1;
			}
			
			// The minimum must be at least 4 and no larger than the maximum. The maximum may be up
			// to 14 on device type 1 and up to 13 otherwise. For example, (4, 12) passes, (3, 6)
			// fails, and (6, 14) passes only on type 1.
			if(minLen<min_valid_length||minLen>maxLen||maxLen>max_valid_length){
				throw new DeviceException(-7);
			}
		}

		// check mac flag , coverted
		private int checkAndConvertMacFlag(int nMACFlag) throws DeviceException {
			int algorithm = nMACFlag;

			// Flag 2 goes to native 0 and 3 goes to native 1, while 0 and 1 are rejected with -7.
			// Any other value, such as 5, passes through unchanged.
			if (nMACFlag == 2) {
				algorithm = 0;
			} else if (nMACFlag == 3) {
				algorithm = 1;
			} else if (nMACFlag == 0 || nMACFlag == 1) {
				throw new DeviceException(-7);
			}

			return algorithm;
		}

		// check selectkey algorithm
		
		private int checkAndConvertSelectKeyAlgorithm(int keyinfoAlgorithm) throws DeviceException{
			
			int algorithm = keyinfoAlgorithm;

			// Maps KeyInfo algorithms to native values: 4 gives 0, 5 gives 1, 8 gives 2.
			// checkKeyInfo already limits the algorithm to these three values.
			if (keyinfoAlgorithm == 4) {
				algorithm = 0;
			} else if (keyinfoAlgorithm == 5) {
				algorithm = 1;
			}else if (keyinfoAlgorithm == 8) {
				algorithm = 2;
			} else {
				throw new DeviceException(-7);
			}
			return algorithm;
		 
		}

		// deal with the catched deviceException , and set the result code
		private void dealWithDeviceException(DeviceException e) {
			// Maps thrown codes to the listener's result codes: -9 gives 2, -8 gives -4, -5 gives
			// -2, and anything else gives -3. Success is set to 1 in calculatePINBlockBody.
			switch (e.getCode()) {
			case ERR_CANCEL:
				operationResult.setResultCode(2);
				break;
			case ERR_TIME_OUT:
				operationResult.setResultCode(-4);
				break;
			case -5:
				operationResult.setResultCode(-2);
				break;
				default:
					operationResult.setResultCode(-3);
			}
		}

		// deal with the hardware version and software version failed result.
		private void dealWithFailedResultBothSoftAndHardERROR(int result)
				throws DeviceException {
			int enumErrorCode;

			enumErrorCode = ErrorCode.transfer2SoftWareErrorCode(result);

			// The software mapping is tried first. -13 becomes -5, and -110 or -202 become -8.
			// Only then is a hardware -1 mapped to -9. This method always throws.
			if (enumErrorCode == PERMISSION_CODE) {
				throw new DeviceException(-5);
			} else if (enumErrorCode == TIMEOUT_CODE
					|| enumErrorCode == TIMEOUT_CODE_2) {
				throw new DeviceException(ERR_TIME_OUT);
			} else {
				enumErrorCode = ErrorCode.transfer2HardWareErrorCode(result);
				if (enumErrorCode == -1) {
					throw new DeviceException(ERR_CANCEL);
				} else {
					throw new DeviceException("Operation error! Error code = "
							+ result);
				}
			}

		}
		
		// get w1 charsets
		private Map<String, Byte> getCharSetInW1() {
			Map<String, Byte> charSet = new HashMap<String, Byte>();
			// Entries are separated by "#". Each entry is "hex code/character", so an entry like
			// "0xNN/c" maps c to the byte 0xNN. The map is rebuilt on every call.
			String[] showCharset = PINPAD_SHOW_CHARSETS_W1.split(CHARSET_SPLIT);
			for (String entry : showCharset) {
				String[] charAndString = entry.split(CHAR_AND_STRING_SPLIT);
				charSet.put(charAndString[1],
						(byte) (Integer.decode(charAndString[0]).intValue()));
			}
			return charSet;
		}

		// judge whether input char is chinese char
		private boolean isChineseChar(String charString) {
			boolean isChinese = false;
			// Matches any char in the range U+4E00 to U+9FA5. Callers pass single-char strings.
			Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
			Matcher m = p.matcher(charString);
			if (m.find()) {
				isChinese = true;
			}
			return isChinese;
		}

		// convert the message to byte[], consider device type
		private byte[] convert2ByteArray(String message) throws DeviceException {
			byte[] messageResult = null;

			if (message != null) {
				// On device type 2 there is exactly one byte per char. A null message returns
				// null.
				messageResult = new byte[message.length()];
				if(getDeviceType()==DEVICE_TYPE_W1){
					Map<String, Byte> charSet = getCharSetInW1();
					String perMessage;
	
					for (int i = 0; i < message.length(); i++) {
						perMessage = String.valueOf(message.charAt(i));
						// Chinese characters are looked up in the table; one missing from it can't
						// be shown and fails with -7. Other characters keep only their low 8 bits.
						if (isChineseChar(perMessage)) {
							if (!charSet.containsKey(perMessage)) {
								throw new DeviceException(-7);
							}
							messageResult[i] = charSet.get(String.valueOf(message.charAt(i)));
						} else {
							messageResult[i] = (byte) (message.charAt(i));
						}
					}
					return messageResult;
				}
				messageResult = string2ByteArray(message);
				
			}

			return messageResult;

		}
		
		
		
		private void checkUserKeyID(int userKeyID) throws DeviceException{
            if(userKeyID!=0&&userKeyID!=1&&userKeyID!=2){
            	throw new DeviceException(-7);
            }
            // Key ID 2 passes the range check above but is refused with -2 on external terminals
            // rather than -7.
            if(isExternal()){
            	if(userKeyID!=0&&userKeyID!=1){
            	   throw new DeviceException(-2);
            	}
            }
		}
		
		// judge whether the terminal uses an external pinpad
		private boolean isExternal(){
			boolean isExternal = false;
			// Terminal types 3 and 0 count as external.
			if(TerminalHelper.getTerminalType()==3||TerminalHelper.getTerminalType()==0){
				isExternal = true;
			}
			return isExternal;
		}
		
		private void checkCheckType(int checkType) throws DeviceException{
			if(checkType!=0&&checkType!=1){
				throw new DeviceException(-7);
			}
		}
}
