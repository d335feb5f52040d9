/*
 * Runs the EMV device against the EMVKernelInterface card simulator. It covers the permission and
 * open checks, the terminal, AID and CAPK parameters, card reads on both channels, whole
 * transactions and TLV access. A transaction needs open, setTermConfig and setAIDParam first
 * (ready), then a card read whose result lands in reads, then process. process reports each
 * EMVTransListener callback as a string in events, in the order the kernel makes them. tearDown
 * closes the device and removes any simulated card so the next test starts empty.
 */
package com.unionpay.cloudpos.wizarposexternal.emv.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cloudpos.jniinterface.EMVKernelInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.POSTerminal;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVCardLog;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVCardReaderResult;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVDevice;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTermConfig;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransData;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransListener;
import com.unionpay.cloudpos.wizarposexternal.emv.OnlineResult;
import com.unionpay.cloudpos.wizarposexternal.emv.PINResult;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMVDeviceImplTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final EMVDevice emv = (EMVDevice) POSTerminal.getInstance(app).getDevice(DeviceName.EMV);
	/**
	 * Card-read results arrive through a listener, so they are queued and taken with a timeout.
	 */
	private final BlockingQueue<EMVCardReaderResult> reads = new LinkedBlockingQueue<EMVCardReaderResult>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the DeviceException code of the call. A call that succeeds fails the test with an
	 * AssertionError.
	 */
	private static int code(Call c) throws Exception {
		try {
			c.run();
		} catch (DeviceException e) {
			return e.getCode();
		}
		throw new AssertionError("no DeviceException");
	}

	private static byte[] hex(String s) {
		return EmvStringUtil.hexString2bytes(s);
	}

	private void open() throws Exception {
		// Grants CLOUDPOS_EMV in the app's package info before open, which fails with -5 without
		// it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[] { "android.permission.CLOUDPOS_EMV" };
		emv.open();
	}

	private static EMVTermConfig config(String termId) {
		EMVTermConfig c = new EMVTermConfig();
		c.setCountryCode("0156");
		// This terminal ID has 8 characters; one with 7 makes setTermConfig fail with -7.
		c.setTermId(termId);
		c.setTransCurrCode("0156");
		c.setCapability("E0F1C8");
		c.setTermType(22);
		c.setTransCurrExp(2);
		c.setExtCapability("6000D01001");
		c.setMerchName("CORNER SHOP");
		return c;
	}

	/** Opens, configures the terminal and adds the parameters of AIDs starting A000000333. */
	private void ready() throws Exception {
		open();
		emv.setTermConfig(config("12345678"));
		emv.setAIDParam(hex("9F0605A0000003339F1B0400000000"));
	}

	/**
	 * Tag 0x57 carries the card number up to its D separator, which is the number onConfirmCardNo
	 * receives.
	 */
	private static Map<Integer, byte[]> card(String aid) {
		Map<Integer, byte[]> t = new HashMap<Integer, byte[]>();
		t.put(0x57, hex("6228480402564890018D25122010000F"));
		t.put(0x9F06, hex(aid));
		t.put(0x9F79, hex("000000012345"));
		t.put(0x9F51, hex("0156"));
		return t;
	}

	private void readContactCard(Map<Integer, byte[]> tags, String... apps) throws Exception {
		// The read is contact only with a 10 s timeout, and the card goes in after the read
		// starts. Channel 0 means contact.
		emv.readCard(10000, true, false, r -> reads.add((EMVCardReaderResult) r));
		// Each entry of apps is an AID followed by the label that the selection callback shows.
		EMVKernelInterface.insertCard(false, apps, tags);
		EMVCardReaderResult r = reads.poll(3, TimeUnit.SECONDS);
		assertEquals(1, r.getResultCode());
		assertEquals(0, r.getChannelType());
	}

	private EMVTransListener person(int app, OnlineResult host) {
		return new EMVTransListener() {
			// The returned index picks the application. -1 is passed where the card has one
			// application and this callback is never reached.
			public int onWaitAppSelect(List<String> names, boolean first) {
				events.add("select " + names);
				return app;
			}

			public int onConfirmCardNo(String cardNo) {
				events.add("card " + cardNo);
				return 0;
			}

			public PINResult onCardHolderPwd(boolean online, int left) {
				events.add("pin");
				PINResult p = new PINResult();
				p.setPindata(hex("0123456789ABCDEF"));
				return p;
			}

			public OnlineResult onOnlineProc() {
				events.add("online");
				return host;
			}

			public int onCertVerfiy(String type, String name) {
				events.add("id " + type);
				return 0;
			}

			public int onConfirmEC() {
				events.add("ec");
				return 0;
			}

			public void onTransResult(int result, String desc) {
				events.add(result + " " + desc);
			}
		};
	}

	private static EMVTransData sale(boolean ec) {
		EMVTransData d = new EMVTransData();
		d.setAmount(1000);
		d.setTransDate("20261216");
		d.setTransTime("093000");
		d.setSupportEC(ec);
		return d;
	}

	/**
	 * Result 0 with "00" ends in "0 APPROVE_ONLINE", and -2 with "05" ends in "1 DECLINE_ONLINE".
	 */
	private static OnlineResult host(int result, String field39) {
		OnlineResult o = new OnlineResult();
		o.setResultCode(result);
		o.setField39(field39.getBytes());
		o.setField55(new byte[0]);
		return o;
	}

	private List<String> until(String end) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		// Stops after the end string, which is included in the list, or after 5 s with no event. A
		// flow that stops early therefore returns a short list and fails the comparison instead of
		// hanging.
		for (String e = ""; !e.equals(end) && (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
			seen.add(e);
		}
		return seen;
	}

	@After
	public void tearDown() throws Exception {
		emv.close();
		// Both the contact (false) and the contactless (true) card are removed, because tests
		// insert either kind.
		EMVKernelInterface.removeCard(false);
		EMVKernelInterface.removeCard(true);
	}

	@Test
	public void opensOnlyForAnAppHoldingThePermission() throws Exception {
		// setTermConfig before open fails with -1, and open without the permission fails with -5.
		assertEquals(-1, code(() -> emv.setTermConfig(config("12345678"))));
		assertEquals(-5, code(emv::open));
		open();
		assertNull(emv.getTermConfig());
	}

	@Test
	public void keepsTheTermConfigAndRefusesABadOne() throws Exception {
		open();
		EMVTermConfig good = config("12345678");
		emv.setTermConfig(good);
		// The device keeps the given object itself, and a rejected config leaves it in place.
		assertSame(good, emv.getTermConfig());
		assertEquals(-7, code(() -> emv.setTermConfig(config("1234567"))));
		assertSame(good, emv.getTermConfig());
	}

	@Test
	public void listsTheAidAndCapkParamsAndRefusesBadOnes() throws Exception {
		open();
		byte[] aid = hex("9F0607A00000033301019F1B0400001000");
		emv.setAIDParam(aid);
		// A null AID is refused and the list keeps the very array passed before.
		assertEquals(-7, code(() -> emv.setAIDParam(null)));
		assertEquals(1, emv.getAIDParam().size());
		assertSame(aid, emv.getAIDParam().get(0));
		String noModulus = "9F0605A0000003339F220101DF050420301231DF060101DF070101DF0403010001";
		byte[] capk = hex(noModulus + "DF0208C1D2E3F4A5B6C7D8");
		emv.setCAPKParam(capk);
		// The same CAPK without its DF02 element is refused with -7.
		assertEquals(-7, code(() -> emv.setCAPKParam(hex(noModulus))));
		assertEquals(Arrays.asList(capk), emv.getCAPKParam());
		emv.clearAIDParam();
		emv.clearCAPKParam();
		assertEquals(0, emv.getAIDParam().size() + emv.getCAPKParam().size());
	}

	@Test
	public void contactCardApprovedOnlineAfterEcAndIdChecks() throws Exception {
		ready();
		Map<Integer, byte[]> tags = card("A000000333010101");
		// Tags 0x9F62 and 0x9F61 give the card an ID type and number, which brings the
		// onCertVerfiy call with type 0.
		tags.put(0x9F62, new byte[] { 0 });
		tags.put(0x9F61, "110101199001011234".getBytes());
		readContactCard(tags);
		emv.process(sale(true), person(-1, host(0, "00")));
		// Because the sale supports EC, the EC confirmation comes first, ahead of the ID check,
		// the card number, the PIN, the online step and the approval.
		assertEquals(Arrays.asList("ec", "id 0", "card 6228480402564890018", "pin", "online", "0 APPROVE_ONLINE"),
				until("0 APPROVE_ONLINE"));
		// getTLV returns the whole TLV, tag and length included.
		assertArrayEquals(hex("9F0608A000000333010101"), emv.getTLV(0x9F06));
	}

	@Test
	public void cardWithTwoApplicationsGoesOnWithTheChosenOneAndTheHostDeclines() throws Exception {
		ready();
		readContactCard(card("A000000333010101"), "A000000333010101 DEBIT", "A000000333010102 CREDIT");
		EMVTransData noDate = sale(false);
		noDate.setTransDate(null);
		// The missing date is refused with -7 before any callback runs.
		assertEquals(-7, code(() -> emv.process(noDate, person(1, host(-2, "05")))));
		// the setup failed, so the next process runs it again
		emv.process(sale(false), person(1, host(-2, "05")));
		assertEquals(Arrays.asList("select [DEBIT, CREDIT]", "card 6228480402564890018", "pin", "online",
				"1 DECLINE_ONLINE"), until("1 DECLINE_ONLINE"));
		// Index 1 chose CREDIT, so 9F06 holds the AID ending 0102 even though the card's own tag
		// ends 0101.
		assertArrayEquals(hex("9F0608A000000333010102"), emv.getTLV(0x9F06));
	}

	@Test
	public void readCardTimesOutWithoutACardAndStopsWithOneResult() throws Exception {
		open();
		// No card appears within 300 ms, so the result is -4 with channel -1.
		emv.readCard(300, true, false, r -> reads.add((EMVCardReaderResult) r));
		EMVCardReaderResult r = reads.poll(2, TimeUnit.SECONDS);
		assertEquals(-4, r.getResultCode());
		assertEquals(-1, r.getChannelType());
		emv.readCard(10000, true, true, r2 -> reads.add((EMVCardReaderResult) r2));
		// stopReadCard ends the pending read with code 2, and the empty poll that follows shows no
		// second result comes.
		emv.stopReadCard();
		assertEquals(2, reads.poll(1, TimeUnit.SECONDS).getResultCode());
		assertNull(reads.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void ecBalanceAndLogComeFromTheCardTakenAtOnce() throws Exception {
		ready();
		// date, time, amount, other amount, country, currency, name, type, ATC
		byte[] record = hex("261215" + "103000" + "000000001000" + "000000000000" + "0156" + "0156"
				+ "4D41524B4554" + "0000000000000000000000000000" + "00" + "0007");
		EMVKernelInterface.insertCard(false, null, card("A000000333010101"), record);
		// The card is already present, so the result is queued before readCard returns, and poll()
		// without a wait finds it.
		emv.readCard(0, true, false, r -> reads.add((EMVCardReaderResult) r));
		assertEquals(0, reads.poll().getChannelType());
		// The 0x9F79 value 000000012345 is read as decimal digits, giving 12345, and 0x9F51's 0156
		// becomes "156".
		assertEquals(12345, emv.queryECBalance(0).getFirstCurrencyBalance());
		assertEquals("156", emv.queryECBalance(0).getFirstCurrencyCode());
		assertNull(emv.queryECBalance(1));
		List<EMVCardLog> log = emv.queryLogRecord(0);
		assertEquals(1, log.size());
		assertEquals(1000, log.get(0).getAmount());
		// The six-digit date 261215 comes back with the century added as 20261215, and the amount
		// 000000001000 becomes 1000.
		assertEquals("20261215", log.get(0).getTransDate());
		assertEquals("0007", log.get(0).getATC());
	}

	@Test
	public void tagsAreSetAndReadAsTlvWithAContactlessCard() throws Exception {
		ready();
		// The read is contactless only, so its result reports channel 1.
		emv.readCard(3000, false, true, r -> reads.add((EMVCardReaderResult) r));
		EMVKernelInterface.insertCard(true, null, card("A000000333010101"));
		assertEquals(1, reads.poll(3, TimeUnit.SECONDS).getChannelType());
		emv.setTLV(0x5F2A, hex("0156"));
		emv.setTLV(0x9C, hex("00"));
		assertArrayEquals(hex("5F2A020156"), emv.getTLV(0x5F2A));
		// getTLVList joins the TLVs in the requested order and skips tags that have no value, here
		// 0x9F02.
		assertArrayEquals(hex("9C01005F2A020156"), emv.getTLVList(Arrays.asList(0x9C, 0x9F02, 0x5F2A)));
		assertNull(emv.getTLV(0x9F02));
		assertEquals(-7, code(() -> emv.setTLV(0, hex("01"))));
	}
}
