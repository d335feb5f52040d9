/*
 * Checks the PIN pad by comparing its output with the same operations done in software with JCE
 * DES. Before each test the pad opens, master key 1 is set to MASTER, and two user keys are loaded
 * under it, ECB-encrypted: index 0 holds PIN_KEY and index 1 holds DATA_KEY. Key entry is
 * simulated by person, a thread that retries PINPadInterface until an entry is waiting. Tests that
 * change the master key or the PIN length restore them in finally, so later tests find the keys
 * and lengths they expect.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cloudpos.jniinterface.PINPadInterface;
import com.unionpay.cloudpos.ext.pinpad.PINPadDeviceExt;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.OperationResult;
import com.unionpay.cloudpos.wizarposexternal.POSTerminal;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PINPadDeviceTest {

	private static final byte[] MASTER = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] PIN_KEY = hex("1122334455667788AABBCCDDEEFF0011");
	private static final byte[] DATA_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
	private static final KeyInfo PIN = new KeyInfo(1, 1, 0, 4);
	private static final KeyInfo DATA = new KeyInfo(2, 1, 1, 5);
	private static final String PAN = "6225881234567890";
	/** ISO 9564 format 0: 041234FFFFFFFFFF xor 0000588123456789 (PAN digits before the check digit). */
	private static final byte[] ISO0_1234 = hex("04126C7EDCBA9876");
	private static final byte[] PLAIN = hex("0011223344556677");

	private PINPadDeviceExt pad;

	@Before
	public void openAndLoadKeys() throws Exception {
		pad = (PINPadDeviceExt) POSTerminal.getInstance(RuntimeEnvironment.getApplication())
				.getDevice("cloudpos.device.pinpad");
		pad.open();
		pad.updateMasterKey(1, MASTER, MASTER);
		pad.updateUserKey(1, 0, des(Cipher.ENCRYPT_MODE, MASTER, null, PIN_KEY));
		// The data key comes with a check value of its plain form, and the pad refuses a key whose
		// check value does not match.
		pad.updateUserKey(1, 1, des(Cipher.ENCRYPT_MODE, MASTER, null, DATA_KEY), 1, kcv(DATA_KEY));
	}

	@After
	public void close() throws Exception {
		pad.close();
	}

	@Test
	public void showsTextAndGivesSerialNumber() throws Exception {
		pad.showText(0, "PIN PLEASE");
		pad.showText(1, "12.00", true);
		assertArrayEquals("PIN PLEASE".getBytes(), PINPadInterface.getShownText(0));
		assertArrayEquals("12.00".getBytes(), PINPadInterface.getShownText(1));
		pad.clearText();
		assertEquals(0, PINPadInterface.getShownText(1).length);
		assertEquals(PINPadInterface.SERIAL_NO, pad.getSN());
	}

	@Test
	public void waitForPinBlockGivesTheIso0BlockUnderThePinKey() throws Exception {
		// With a range of 4 to 6 digits the 7-digit entry is refused. finally restores the 4 to 12
		// range that the other tests use.
		pad.setPINLength(4, 6);
		try {
			// the pad refuses 7 digits, then takes 1234
			person(() -> PINPadInterface.typePIN("1234567") || PINPadInterface.typePIN("1234"));
			PINPadOperationResult result = pad.waitForPinBlock(PIN, PAN, false, 2000);
			assertEquals(1, result.getResultCode());
			// The block comes back encrypted under PIN_KEY, so decrypting it in software must give
			// the clear ISO 0 block.
			assertArrayEquals(ISO0_1234, des(Cipher.DECRYPT_MODE, PIN_KEY, null, result.getEncryptedPINBlock()));
		} finally {
			pad.setPINLength(4, 12);
		}
	}

	@Test
	public void encryptsAndMacsWithTheDataKey() throws Exception {
		// For one 8-byte block, encryptData with DATA matches plain 3DES ECB under DATA_KEY.
		assertArrayEquals(des(Cipher.ENCRYPT_MODE, DATA_KEY, null, PLAIN), pad.encryptData(DATA, PLAIN));
		byte[] data = "a message of thirty-seven bytes......".getBytes();
		// The 37 bytes are zero-padded to 40, the next multiple of 8.
		byte[] padded = Arrays.copyOf(data, 40);
		byte[] cbc = des(Cipher.ENCRYPT_MODE, DATA_KEY, new byte[8], padded);
		// MAC mode 2 equals the last 8-byte block of 3DES CBC with a zero IV over the padded data.
		assertArrayEquals(Arrays.copyOfRange(cbc, 32, 40), pad.calculateMac(DATA, 2, data));
		// ANSI X9.19: single DES CBC under K1, then decrypt under K2 and encrypt under K1
		byte[] k1 = Arrays.copyOf(DATA_KEY, 8), k2 = Arrays.copyOfRange(DATA_KEY, 8, 16);
		byte[] h = Arrays.copyOfRange(des(Cipher.ENCRYPT_MODE, k1, new byte[8], padded), 32, 40);
		h = des(Cipher.ENCRYPT_MODE, k1, null, des(Cipher.DECRYPT_MODE, k2, null, h));
		assertArrayEquals(h, pad.calculateMac(DATA, 3, data));
	}

	@Test
	public void extendedPadLoadsKeysWithCheckAndEncryptsWithModeUnderTheNamedKey() throws Exception {
		byte[] master2 = hex("89ABCDEF0123456776543210FEDCBA98");
		// The new master key goes in encrypted under the current one, with its own check value.
		pad.updateMasterKeyWithCheck(1, des(Cipher.ENCRYPT_MODE, MASTER, null, master2), kcv(master2), 0);
		try {
			byte[] cipherData = des(Cipher.ENCRYPT_MODE, master2, null, DATA_KEY);
			// The data key is now encrypted under master2, to match the new master key.
			pad.updateUserKeyWithCheck(1, 1, cipherData, 2, kcv(DATA_KEY), 0);
			try {
				// The same cipher text with PIN_KEY's check value must be refused.
				pad.updateUserKeyWithCheck(1, 1, cipherData, 2, kcv(PIN_KEY), 0);
				fail("wrong check value taken");
			} catch (DeviceException expected) {
			}
			pad.encryptData(PIN, PLAIN); // the PIN key is now the one selected last
			byte[] iv = hex("0102030405060708");
			// Mode 1 with an IV matches 3DES CBC under DATA_KEY with that IV.
			assertArrayEquals(des(Cipher.ENCRYPT_MODE, DATA_KEY, iv, PLAIN), pad.encryptData(DATA, PLAIN, 1, iv, 8));
		} finally {
			// Puts MASTER back as master key 1 so the next setup's user keys decrypt correctly.
			pad.updateMasterKey(1, master2, MASTER);
		}
	}

	@Test
	public void listenForPinBlockAndCancel() throws Exception {
		pad.listenForPinBlock(PIN, PAN, false, listener, 2000);
		person(() -> PINPadInterface.typePIN("1234"));
		PINPadOperationResult result = listened();
		assertEquals(1, result.getResultCode());
		assertArrayEquals(ISO0_1234, des(Cipher.DECRYPT_MODE, PIN_KEY, null, result.getEncryptedPINBlock()));

		pad.listenForPinBlock(PIN, PAN, false, listener, 2000);
		// A cancel right after listening beats the PIN typed afterwards, so the listener gets code
		// 2 and no block.
		pad.cancelRequest();
		person(() -> PINPadInterface.typePIN("1234"));
		result = listened();
		assertEquals(2, result.getResultCode());
		assertNull(result.getEncryptedPINBlock());

		// Pressing cancel on the pad ends a blocking wait with code 2, the same as cancelRequest.
		person(PINPadInterface::cancelOnPad);
		assertEquals(2, pad.waitForPinBlock(PIN, PAN, false, 2000).getResultCode());
		// after a cancel the next entry works again
		person(() -> PINPadInterface.typePIN("1234"));
		result = pad.waitForPinBlock(PIN, PAN, false, 2000);
		assertEquals(1, result.getResultCode());
		assertArrayEquals(ISO0_1234, des(Cipher.DECRYPT_MODE, PIN_KEY, null, result.getEncryptedPINBlock()));
	}

	@Test
	public void refusesBadArgumentsAndTimesOut() throws Exception {
		// A minimum below 4 is refused.
		expect(-7, () -> pad.setPINLength(3, 6));
		expect(-7, () -> pad.showText(2, "X"));
		expect(-7, () -> pad.showText(0, "\u4f60")); // a Chinese character the pad's table lacks
		expect(-2, () -> pad.encryptData(new KeyInfo(2, 1, 2, 4), PLAIN)); // external pad: key IDs 0, 1
		// MAC mode 0 is not accepted.
		expect(-7, () -> pad.calculateMac(DATA, 0, PLAIN));
		expect(-7, () -> pad.encryptData(DATA, Arrays.copyOf(PLAIN, 9))); // device type 2: 8 bytes
		// Encryption mode 4 is not accepted.
		expect(-7, () -> pad.encryptData(DATA, PLAIN, 4, new byte[8], 8));
		// A 150 ms wait with no key entry returns -4.
		assertEquals(-4, pad.waitForPinBlock(PIN, PAN, false, 150).getResultCode());
	}

	/**
	 * The queue holds one result, so a second result before listened takes the first would make
	 * add throw. Each listen must therefore be consumed.
	 */
	private final BlockingQueue<OperationResult> results = new ArrayBlockingQueue<>(1);
	private Thread listening;
	/**
	 * Records the device thread that delivered the result so listened can wait for it to end.
	 */
	private final OperationListener listener = r -> {
		listening = Thread.currentThread();
		results.add(r);
	};

	/** The listener's result, once the device's thread has ended (the pad is busy until then). */
	private PINPadOperationResult listened() throws InterruptedException {
		PINPadOperationResult result = (PINPadOperationResult) results.poll(2, TimeUnit.SECONDS);
		// The join is capped at 1 s so a stuck device thread cannot hang the test.
		listening.join(1000);
		return result;
	}

	private interface Call {
		void run() throws DeviceException;
	}

	private static void expect(int code, Call call) {
		try {
			call.run();
			fail("no DeviceException(" + code + ")");
		} catch (DeviceException e) {
			assertEquals(code, e.getCode());
		}
	}

	private interface Act {
		boolean done();
	}

	/** A person at the pad acts as soon as an entry waits (for up to 2 s). */
	private static void person(Act act) {
		new Thread(() -> {
			long end = System.currentTimeMillis() + 2000;
			// Spins and yields until the action reports it was taken or 2 s pass; a false return
			// means no entry was waiting yet.
			while (!act.done() && System.currentTimeMillis() < end) {
				Thread.yield();
			}
		}).start();
	}

	private static byte[] kcv(byte[] key) throws Exception {
		// Key check value: the first 4 bytes of an 8-byte zero block encrypted under the key.
		return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, null, new byte[8]), 4);
	}

	/** DES (8-byte key) or two-key 3DES (16-byte key), ECB or, with an IV, CBC. */
	private static byte[] des(int op, byte[] key, byte[] iv, byte[] data) throws Exception {
		String alg = key.length == 8 ? "DES" : "DESede";
		if (key.length == 16) {
			// DESede needs 24 bytes, so the two-key form is extended to K1 K2 K1 by copying the
			// first 8 bytes onto the end.
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(alg + (iv == null ? "/ECB" : "/CBC") + "/NoPadding");
		if (iv == null) {
			cipher.init(op, new SecretKeySpec(key, alg));
		} else {
			cipher.init(op, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	private static byte[] hex(String s) {
		// The leading "10" keeps leading zero bytes and stops BigInteger from adding a sign byte.
		// For "00FF" the value 0x1000FF gives bytes 10 00 FF, and dropping the first leaves 00 FF.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}
}
