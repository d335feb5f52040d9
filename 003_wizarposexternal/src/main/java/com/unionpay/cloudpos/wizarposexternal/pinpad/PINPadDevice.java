/*
 * Drives the PIN pad in order: open it with a logical ID, load master keys and then user keys
 * under them, and use those keys through KeyInfo to encrypt, compute a MAC or take a PIN block.
 * PIN entry runs either in the background, reporting to a listener, or blocking, returning a
 * PINPadOperationResult.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * The PIN pad: its display, its keys, and PIN entry. getRandom and the offline PIN calls are not
 * supported.
 */
public interface PINPadDevice extends Device {

	/**
	 * Must be called before the other operations.
	 */
	void open(int logicalID) throws DeviceException;

	/**
	 * Shows text on line 0 or 1.
	 */
	void showText(int lineIndex, String message) throws DeviceException;

	/**
	 * Same as showText, with an option to also give a voice prompt.
	 */
	void showText(int lineIndex, String message, boolean voicePrompt) throws DeviceException;

	/**
	 * Clears the text that showText put on the pad's display.
	 */
	void clearText() throws DeviceException;

	/**
	 * Bounds the number of PIN digits accepted during PIN entry.
	 */
	void setPINLength(int minPINLen, int maxPINLen) throws DeviceException;

	/**
	 * Returns the pad's serial number as text.
	 */
	String getSN() throws DeviceException;

	byte[] getRandom(int length) throws DeviceException;

	/**
	 * Loads a master key; the old key must match the one in the slot, unless the slot is empty.
	 */
	void updateMasterKey(int keyID, byte[] oldMasterKey, byte[] newMasterKey) throws DeviceException;

	/**
	 * Loads a user key given encrypted under its master key; checkType 1 compares checkValue.
	 */
	void updateUserKey(int masterKeyID, int userKeyType, byte[] cipherNewUserKey, int checkType,
			byte[] checkValue) throws DeviceException;

	/**
	 * Same load without checkType or checkValue.
	 */
	void updateUserKey(int masterKeyID, int userKeyType, byte[] cipherNewUserKey) throws DeviceException;

	/**
	 * Encrypts plain with the user key that keyInfo names, so that key must already be loaded.
	 */
	byte[] encryptData(KeyInfo keyInfo, byte[] plain) throws DeviceException;

	/**
	 * MAC flag 2 or 3 chooses the pad's MAC algorithm 0 or 1.
	 */
	byte[] calculateMac(KeyInfo keyInfo, int macFlag, byte[] data) throws DeviceException;

	/**
	 * Waits on a background thread for the PIN and reports a PINPadOperationResult.
	 */
	void listenForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, OperationListener listener,
			int timeout) throws DeviceException;

	/**
	 * Blocking form of listenForPinBlock: it returns the PINPadOperationResult instead of calling
	 * a listener.
	 */
	PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, int timeout)
			throws DeviceException;

	void listenForOfflinePin(boolean voicePrompt, OperationListener listener, int timeout)
			throws DeviceException;

	/**
	 * Blocking form of listenForOfflinePin.
	 */
	PINPadOperationResult waitForOfflinePin(boolean voicePrompt, int timeout) throws DeviceException;
}
