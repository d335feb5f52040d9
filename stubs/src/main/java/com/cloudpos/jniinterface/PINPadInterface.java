package com.cloudpos.jniinterface;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in, written for this project, for the terminal's PIN pad driver: a two-line display,
 * master keys by index, user keys (stored decrypted) under each master key, and PIN entry, computed
 * with javax.crypto DESede. Keys are 8, 16 or 24 bytes (single, double or triple length 3DES);
 * selectKey's algorithms 0 and 1 both use the key as it is; algorithm 2 is not in this stand-in.
 * The key type (0-4) is only checked: every type selects a user key under a master key.
 * <p>
 * MAC algorithm 0: CBC-MAC with zero IV under the whole key (ANSI X9.9 when the key is single
 * length); algorithm 1: ANSI X9.19 retail MAC (single DES CBC with the key's first 8 bytes, the
 * last block with the whole key). Both pad the data with zero bytes to whole 8-byte blocks.
 * <p>
 * Results: 0 or more success (a length where there is output), -255 not opened, -254 already
 * opened, -22 bad argument, -253 not in this stand-in, -16 busy, -110 time-out, -4 entry ended by
 * close, -0x100 PIN entry cancelled on the pad; hardware codes -(n << 8): 32 no master key, 33 PIN
 * length out of range, 34 old master key wrong, 35 wrong key length, 36 wrong check value, 39 no
 * such user key or none selected, 46 data not in whole blocks.
 */
public class PINPadInterface {

	/** The pad's serial number, as getSerialNo gives it. */
	public static final String SERIAL_NO = "PP0000012345";

	private static final String[] MODES = {"ECB", "CBC", "CFB", "OFB"};
	private static boolean opened;
	private static final byte[][] lines = new byte[2][];
	private static int minPinLength = 4;
	private static int maxPinLength = 12;
	private static final Map<Integer, byte[]> masterKeys = new HashMap<Integer, byte[]>();
	/** User keys by "masterKeyID/userKeyID". */
	private static final Map<String, byte[]> userKeys = new HashMap<String, byte[]>();
	private static byte[] selectedKey;
	/** The key checkLoad decrypted last. */
	private static byte[] loaded;
	// the PIN entry in progress: waiting, the typed PIN, or how it ended without one
	private static boolean entryWaiting;
	private static String typedPin;
	private static int entryEnd;

	public static synchronized int open() {
		if (opened) {
			return -254;
		}
		opened = true;
		return 0;
	}

	/**
	 * Also ends a PIN entry in progress (-4) and forgets the selected key.
	 */
	public static synchronized int close() {
		if (!opened) {
			return -255;
		}
		opened = false;
		selectedKey = null;
		endEntry(-4);
		return 0;
	}

	/**
	 * Shows the first len bytes of text on line 0 or 1; null text clears the line.
	 */
	public static synchronized int showText(int line, byte[] text, int len, int useTTS) {
		if (!opened) {
			return -255;
		}
		if (line < 0 || line > 1 || (text == null ? len != 0 : !fits(text, len))) {
			return -22;
		}
		lines[line] = text == null ? new byte[0] : Arrays.copyOf(text, len);
		return 0;
	}

	/**
	 * flag 0 sets the shortest PIN the pad takes, 1 the longest (up to 14 digits fit a block).
	 */
	public static synchronized int setPinLength(int length, int flag) {
		if (!opened) {
			return -255;
		}
		if (flag != 0 && flag != 1) {
			return -22;
		}
		if (length < 1 || length > 14) {
			return -(33 << 8);
		}
		if (flag == 0) {
			minPinLength = length;
		} else {
			maxPinLength = length;
		}
		return 0;
	}

	public static synchronized int getSerialNo(byte[] buf) {
		if (!opened) {
			return -255;
		}
		byte[] sn = SERIAL_NO.getBytes();
		return buf == null || buf.length < sn.length ? -22 : put(sn, buf);
	}

	/**
	 * An empty slot takes any old key; afterwards the old key must match the one in the slot.
	 */
	public static synchronized int updateMasterKey(int keyID, byte[] oldKey, int oldLen, byte[] newKey,
			int newLen) {
		if (!opened) {
			return -255;
		}
		if (keyID < 0 || !fits(oldKey, oldLen) || !fits(newKey, newLen)) {
			return -22;
		}
		if (!keyLength(oldLen) || !keyLength(newLen)) {
			return -(35 << 8);
		}
		byte[] current = masterKeys.get(keyID);
		if (current != null && !Arrays.equals(current, Arrays.copyOf(oldKey, oldLen))) {
			return -(34 << 8);
		}
		masterKeys.put(keyID, Arrays.copyOf(newKey, newLen));
		return 0;
	}

	/**
	 * The new master key arrives encrypted under the master key now in the slot, with its check
	 * value.
	 */
	public static synchronized int updateCipherMasterKeyE(int keyID, byte[] cipherKey, int len,
			byte[] checkValue, int checkLen, int algoCheckValue) {
		int result = checkValue == null ? -22 : checkLoad(keyID, cipherKey, len, checkValue, checkLen,
				algoCheckValue);
		if (result == 0) {
			masterKeys.put(keyID, loaded);
		}
		return result;
	}

	public static int updateUserKey(int masterKeyID, int userKeyID, byte[] cipherKey, int len) {
		return updateUserKeyWithCheckE(masterKeyID, userKeyID, cipherKey, len, userKeyID, null, 0, 0);
	}

	public static int updateUserKeyWithCheck(int masterKeyID, int userKeyID, byte[] cipherKey, int len,
			int userKeyType, byte[] checkValue, int checkLen) {
		return checkValue == null ? -22 : updateUserKeyWithCheckE(masterKeyID, userKeyID, cipherKey, len,
				userKeyType, checkValue, checkLen, 0);
	}

	/**
	 * The user key arrives encrypted under its master key and is stored decrypted; a null checkValue
	 * (only from updateUserKey) skips the check. The user key type is not needed to store it.
	 */
	public static synchronized int updateUserKeyWithCheckE(int masterKeyID, int userKeyID,
			byte[] cipherKey, int len, int userKeyType, byte[] checkValue, int checkLen,
			int algoCheckValue) {
		int result = userKeyID < 0 ? -22 : checkLoad(masterKeyID, cipherKey, len, checkValue, checkLen,
				algoCheckValue);
		if (result == 0) {
			userKeys.put(masterKeyID + "/" + userKeyID, loaded);
		}
		return result;
	}

	/**
	 * Key types 0 and 1 name the user key before the master key, the other types after it.
	 */
	public static synchronized int selectKey(int keyType, int firstID, int secondID, int algorithm) {
		if (!opened) {
			return -255;
		}
		if (keyType < 0 || keyType > 4 || algorithm < 0 || algorithm > 2) {
			return -22;
		}
		if (algorithm == 2) {
			return -253;
		}
		boolean userFirst = keyType == 0 || keyType == 1;
		int masterKeyID = userFirst ? secondID : firstID;
		byte[] key = userKeys.get(masterKeyID + "/" + (userFirst ? firstID : secondID));
		if (key == null) {
			return masterKeys.containsKey(masterKeyID) ? -(39 << 8) : -(32 << 8);
		}
		selectedKey = key;
		return 0;
	}

	/**
	 * 3DES ECB of the first len bytes with the selected key.
	 */
	public static synchronized int encrypt(byte[] plain, int len, byte[] out) {
		int result = checkData(plain, len, out, len, true);
		return result < 0 ? result : put(des(Cipher.ENCRYPT_MODE, "ECB", selectedKey, null,
				Arrays.copyOf(plain, len)), out);
	}

	/**
	 * 3DES with the selected key; mode 0 ECB, 1 CBC, 2 CFB, 3 OFB (CFB and OFB take any length).
	 * The IV (IVLen 8) is not used by ECB.
	 */
	public static synchronized int encryptWithMode(byte[] plain, byte[] out, int mode, byte[] IV,
			int IVLen) {
		int result = checkData(plain, plain == null ? 0 : plain.length, out,
				plain == null ? 0 : plain.length, mode < 2);
		if (result == 0 && (mode < 0 || mode > 3 || (mode != 0 && (IVLen != 8 || !fits(IV, IVLen))))) {
			result = -22;
		}
		return result < 0 ? result : put(des(Cipher.ENCRYPT_MODE, MODES[mode], selectedKey,
				mode == 0 ? null : Arrays.copyOf(IV, 8), plain), out);
	}

	/**
	 * An 8-byte MAC of the first len bytes with the selected key, by algorithm 0 or 1 (see above).
	 */
	public static synchronized int calculateMac(byte[] data, int len, int algorithm, byte[] out) {
		int result = checkData(data, len, out, 8, false);
		if (result < 0 || (algorithm != 0 && algorithm != 1)) {
			return result < 0 ? result : -22;
		}
		byte[] padded = Arrays.copyOf(data, Math.max(8, (len + 7) / 8 * 8));
		int last = padded.length - 8;
		// algorithm 0 chains all blocks with the whole key; algorithm 1 all but the last with K1
		byte[] chain = algorithm == 0 ? padded : Arrays.copyOf(padded, last);
		byte[] key = algorithm == 0 ? selectedKey : Arrays.copyOf(selectedKey, 8);
		chain = last == 0 && algorithm == 1 ? new byte[8] : des(Cipher.ENCRYPT_MODE, "CBC", key,
				new byte[8], chain);
		byte[] mac = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
		if (algorithm == 1) {
			for (int i = 0; i < 8; i++) {
				mac[i] ^= padded[last + i];
			}
			mac = des(Cipher.ENCRYPT_MODE, "ECB", selectedKey, null, mac);
		}
		return put(mac, out);
	}

	/**
	 * Waits up to timeout ms for a person to type a PIN on the pad, then puts into pinBlock the ISO
	 * 9564 format 0 block of that PIN and the PAN (its ASCII digits in cardNumber), encrypted with
	 * the selected key, and answers 8.
	 */
	public static synchronized int calculatePINBlock(byte[] cardNumber, int len, byte[] pinBlock,
			int timeout, int voicePrompt) {
		int result = checkData(cardNumber, len, pinBlock, 8, false);
		if (result == 0 && (len < 1 || !new String(cardNumber, 0, len).matches("[0-9]+") || timeout <= 0)) {
			result = -22;
		}
		if (result < 0 || entryWaiting) {
			return result < 0 ? result : -16;
		}
		byte[] key = selectedKey;
		entryWaiting = true;
		typedPin = null;
		entryEnd = 0;
		long deadline = System.currentTimeMillis() + timeout;
		try {
			long left;
			while (entryEnd == 0 && (left = deadline - System.currentTimeMillis()) > 0) {
				PINPadInterface.class.wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			endEntry(-4);
		}
		entryWaiting = false;
		if (typedPin == null) {
			return entryEnd != 0 ? entryEnd : -110;
		}
		// PIN field: 0, length, digits, F filler; PAN field: 0000 and the 12 digits before the
		// check digit
		String pan = "000000000000" + new String(cardNumber, 0, len - 1);
		String pinField = String.format("0%X%sFFFFFFFFFFFFFF", typedPin.length(), typedPin);
		String panField = "0000" + pan.substring(pan.length() - 12);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
					^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
		}
		return put(des(Cipher.ENCRYPT_MODE, "ECB", key, null, block), pinBlock);
	}

	/**
	 * A person types pin and presses Enter. False when no entry waits, or the pad refuses the PIN
	 * (not digits, or shorter or longer than setPinLength allows).
	 */
	public static synchronized boolean typePIN(String pin) {
		if (pin == null || !pin.matches("[0-9]*") || pin.length() < minPinLength
				|| pin.length() > maxPinLength || !endEntry(1)) {
			return false;
		}
		typedPin = pin;
		return true;
	}

	/**
	 * A person presses Cancel on the pad; false when no entry waits.
	 */
	public static synchronized boolean cancelOnPad() {
		return endEntry(-0x100);
	}

	/**
	 * The bytes line 0 or 1 shows (empty when cleared, null before anything was shown).
	 */
	public static synchronized byte[] getShownText(int line) {
		return lines[line] == null ? null : lines[line].clone();
	}

	/**
	 * Ends the waiting PIN entry with how (1 a PIN was typed); false when none waits.
	 */
	private static boolean endEntry(int how) {
		if (!entryWaiting || entryEnd != 0) {
			return false;
		}
		entryEnd = how;
		PINPadInterface.class.notifyAll();
		return true;
	}

	private static boolean fits(byte[] data, int len) {
		return data != null && len >= 0 && len <= data.length;
	}

	private static boolean keyLength(int len) {
		return len == 8 || len == 16 || len == 24;
	}

	/**
	 * 0 when the first len bytes of cipherKey decrypt under master key masterKeyID (into loaded) to
	 * a key whose check value, for algoCheckValue 0 the key encrypting eight zero bytes, starts with
	 * the checkLen bytes of checkValue; a null checkValue is not checked.
	 */
	private static int checkLoad(int masterKeyID, byte[] cipherKey, int len, byte[] checkValue,
			int checkLen, int algoCheckValue) {
		byte[] master = masterKeys.get(masterKeyID);
		if (!opened) {
			return -255;
		}
		if (!fits(cipherKey, len)) {
			return -22;
		}
		if (master == null || !keyLength(len)) {
			return master == null ? -(32 << 8) : -(35 << 8);
		}
		loaded = des(Cipher.DECRYPT_MODE, "ECB", master, null, Arrays.copyOf(cipherKey, len));
		if (checkValue == null) {
			return 0;
		}
		if (algoCheckValue != 0 || !fits(checkValue, checkLen) || checkLen < 1 || checkLen > 8) {
			return algoCheckValue != 0 ? -253 : -22;
		}
		byte[] kcv = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, "ECB", loaded, null, new byte[8]), checkLen);
		return Arrays.equals(kcv, Arrays.copyOf(checkValue, checkLen)) ? 0 : -(36 << 8);
	}

	/**
	 * 0 when the pad is open, a key is selected, data holds len bytes (in whole blocks if aligned)
	 * and out holds outLen bytes (at least 8).
	 */
	private static int checkData(byte[] data, int len, byte[] out, int outLen, boolean aligned) {
		if (!opened) {
			return -255;
		}
		if (!fits(data, len) || out == null || out.length < Math.max(8, outLen)) {
			return -22;
		}
		if (selectedKey == null) {
			return -(39 << 8);
		}
		return aligned && len % 8 != 0 ? -(46 << 8) : 0;
	}

	private static int put(byte[] result, byte[] out) {
		System.arraycopy(result, 0, out, 0, result.length);
		return result.length;
	}

	/**
	 * DESede with an 8-, 16- or 24-byte key (K, K1 K2 K1, or K1 K2 K3), no padding.
	 */
	private static byte[] des(int opMode, String mode, byte[] key, byte[] iv, byte[] data) {
		byte[] key24 = new byte[24];
		for (int i = 0; i < 24; i++) {
			key24[i] = key[i % key.length];
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
			SecretKeySpec spec = new SecretKeySpec(key24, "DESede");
			if (iv == null) {
				cipher.init(opMode, spec);
			} else {
				cipher.init(opMode, spec, new IvParameterSpec(iv));
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
