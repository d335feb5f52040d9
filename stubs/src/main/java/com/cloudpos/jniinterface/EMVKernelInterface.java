/*
 * Plain stand-in for the terminal's EMV kernel and its contact and contactless card readers (the
 * native EMV kernel driver), written for this project. It works from what it is given: the cards
 * a person inserts (insertCard/removeCard), the parameters and tags set through its calls.
 */
package com.cloudpos.jniinterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransData;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransListener;
import com.unionpay.cloudpos.wizarposexternal.emv.impl.DeviceService;
import com.unionpay.cloudpos.wizarposexternal.emv.impl.SDK_Utils;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvStringUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.UtilityTLV;

/**
 * The kernel is process-wide: all state is static. Card events (0 inserted, 1 removed, 9 no
 * answer to the power-on, 10 several contactless cards) go to SDK_Utils.onCardEvent from the
 * kernel's own thread, while a reader is open and the kernel state (DeviceService) waits for a
 * card. Calls before loadEMVKernel answer -1.
 */
public class EMVKernelInterface extends DeviceService {

	/** Status of the last step: 0 error, 1 continue, 2 completion; -1 is set by the caller. */
	public static volatile byte bStatus = -1;
	/**
	 * With status 1 the step that waits (1 candidate list, 3 application data read, 4 data
	 * authenticated, 6 online PIN, 8 online processing, 9 ID check); with 2 the outcome (1 approved
	 * offline, 2 approved online, 3 declined offline, 4 declined online); with 0 the error.
	 */
	public static volatile byte bRetCode = -1;
	public static boolean needInit = false;
	public static byte[] termInfoByte = new byte[77];
	public static EMVTransData sEMVTransData;
	public static EMVTransListener sEmvTransListener;

	/** No kernel, no card, or the transaction is over. */
	static final int ERR_STATE = -1;
	/** Terminal parameters missing or refused. */
	static final int ERR_INPUT = -7;
	/** The card has no application the terminal's AID parameters support. */
	static final int ERR_NO_APP = -8;

	private static final class Card {
		final boolean contactless;
		final List<String[]> apps = new ArrayList<String[]>();
		final Map<Integer, byte[]> tags;
		final List<byte[]> log;

		Card(boolean contactless, Map<Integer, byte[]> tags, List<byte[]> log) {
			this.contactless = contactless;
			this.tags = tags;
			this.log = log;
		}
	}

	private static Card slot;
	private static final List<Card> field = new ArrayList<Card>();
	/** The card the kernel reported and works with. */
	private static Card powered;
	private static final boolean[] readerOpen = new boolean[3];
	private static Thread events;

	private static boolean loaded;
	private static final List<Map<Integer, byte[]>> aids = new ArrayList<Map<Integer, byte[]>>();
	private static final List<Map<Integer, byte[]>> capks = new ArrayList<Map<Integer, byte[]>>();
	private static final Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();

	private static boolean termSet;
	private static long amount;
	private static byte transType;
	private static boolean forceOnline;
	private static int step;
	private static int chosen;
	private static List<String[]> candidates;
	private static Map<Integer, byte[]> aidParam;
	private static boolean online;
	private static boolean idChecked;
	private static Boolean hostApproved;

	// ---- what a person does ----

	/**
	 * A person inserts a card in the contact slot, or holds one in the contactless field.
	 *
	 * @param applications each an AID in hex, optionally followed by a space and the label; null
	 *            or empty: the one application its tag 9F06 names
	 * @param cardTags the card's data by tag: 57 track 2, 9F79 balance, 9F51 currency, 8F CA key
	 *            index, 9F61/9F62 ID number and type, ...; null: a card that does not answer
	 *            the power-on
	 * @param logRecords the card's transaction log, 45 bytes a record
	 */
	public static void insertCard(boolean contactless, String[] applications, Map<Integer, byte[]> cardTags,
			byte[]... logRecords) {
		for (byte[] r : logRecords) {
			if (r.length != 45) {
				throw new IllegalArgumentException("a log record has 45 bytes");
			}
		}
		Card c = new Card(contactless, cardTags == null ? null : new LinkedHashMap<Integer, byte[]>(cardTags),
				Arrays.asList(logRecords));
		if (applications != null) {
			for (String a : applications) {
				String[] p = a.trim().split(" ", 2);
				if (!p[0].matches("([0-9A-Fa-f]{2}){5,16}")) {
					throw new IllegalArgumentException("not an AID: " + p[0]);
				}
				c.apps.add(new String[] { p[0], p.length > 1 ? p[1] : null });
			}
		}
		if (c.apps.isEmpty() && cardTags != null && cardTags.get(0x9F06) != null) {
			c.apps.add(new String[] { EmvStringUtil.toHexString(cardTags.get(0x9F06)), null });
		}
		synchronized (EMVKernelInterface.class) {
			if (contactless) {
				field.add(c);
			} else if (slot != null) {
				throw new IllegalStateException("the contact slot holds a card");
			} else {
				slot = c;
			}
		}
	}

	/** A person takes the card out of the slot, or the last presented one out of the field. */
	public static synchronized void removeCard(boolean contactless) {
		if (!contactless) {
			slot = null;
		} else if (!field.isEmpty()) {
			field.remove(field.size() - 1);
		}
	}

	// ---- kernel and readers ----

	public static synchronized int loadEMVKernel() {
		loaded = true;
		return 0;
	}

	public static int emv_kernel_initialize() {
		return emv_trans_initialize();
	}

	/** Unloads the kernel: readers closed, parameters and tags dropped. */
	public static synchronized int exitEMVKernel() {
		Arrays.fill(readerOpen, false);
		powered = null;
		aids.clear();
		capks.clear();
		emv_trans_initialize();
		loaded = false;
		return 0;
	}

	/**
	 * Opens reader 1 (contact), 2 (contactless) or 0 (both); a card already in it is reported
	 * again.
	 */
	public static synchronized int open_reader(int type) {
		if (!loaded || type < 0 || type > 2) {
			return ERR_STATE;
		}
		for (int t = 1; t <= 2; t++) {
			if (type == 0 || type == t) {
				readerOpen[t] = true;
				if (powered != null && typeOf(powered) == t) {
					powered = null;
				}
			}
		}
		if (events == null) {
			events = new Thread("emv-kernel-events") {
				@Override
				public void run() {
					for (;;) {
						int ev = nextEvent();
						if (ev >= 0) {
							SDK_Utils.onCardEvent(ev);
						}
					}
				}
			};
			events.setDaemon(true);
			events.start();
		}
		return 0;
	}

	/**
	 * As open_reader; flag 1 powers the card in the reader at once, without an event (-1 when no
	 * card answers).
	 */
	public static synchronized int open_reader_ex(int type, int flag) {
		if (open_reader(type) < 0) {
			return ERR_STATE;
		}
		if (flag == 1) {
			Card c = (type != 2 && slot != null) ? slot : (type != 1 && field.size() == 1 ? field.get(0) : null);
			if (c == null || c.tags == null) {
				close_reader(type);
				return ERR_STATE;
			}
			powered = c;
		}
		return 0;
	}

	public static synchronized int close_reader(int type) {
		for (int t = 1; t <= 2; t++) {
			if (type == 0 || type == t) {
				readerOpen[t] = false;
				if (powered != null && typeOf(powered) == t) {
					powered = null;
				}
			}
		}
		return loaded ? 0 : ERR_STATE;
	}

	/** 1 contact, 2 contactless, 0 when no card is powered. */
	public static synchronized int get_card_type() {
		return powered == null ? 0 : typeOf(powered);
	}

	private static int typeOf(Card c) {
		return c.contactless ? 2 : 1;
	}

	/** Waits a little, then gives the card event due now, or -1. */
	private static synchronized int nextEvent() {
		try {
			EMVKernelInterface.class.wait(20);
		} catch (InterruptedException e) {
		}
		if (powered != null && powered != slot && !field.contains(powered)) {
			powered = null;
			return 1;
		}
		if (powered != null || getState() != 1) {
			return -1;
		}
		Card c = null;
		if (readerOpen[1] && slot != null) {
			c = slot;
		} else if (readerOpen[2] && field.size() > 1) {
			return 10;
		} else if (readerOpen[2] && field.size() == 1) {
			c = field.get(0);
		}
		if (c == null) {
			return -1;
		}
		if (c.tags == null) {
			return 9;
		}
		powered = c;
		return 0;
	}

	// ---- parameters ----

	public static synchronized int emv_aidparam_add(byte[] data, int len) {
		Map<Integer, byte[]> p = loaded ? parse(data, len) : null;
		byte[] aid = p == null ? null : p.get(0x9F06);
		if (aid == null || aid.length < 5 || aid.length > 16) {
			return ERR_STATE;
		}
		for (int i = aids.size() - 1; i >= 0; i--) {
			if (Arrays.equals(aids.get(i).get(0x9F06), aid)) {
				aids.remove(i);
			}
		}
		aids.add(p);
		return 0;
	}

	public static synchronized int emv_aidparam_clear() {
		aids.clear();
		return loaded ? 0 : ERR_STATE;
	}

	/** Takes a key with RID (5 bytes), index, modulus and exponent; same RID and index replace. */
	public static synchronized int emv_capkparam_add(byte[] data, int len) {
		Map<Integer, byte[]> p = loaded ? parse(data, len) : null;
		if (p == null || !has(p, 0x9F06, 5) || !has(p, 0x9F22, 1) || !has(p, 0xDF02, 0)
				|| !has(p, 0xDF04, 0)) {
			return ERR_STATE;
		}
		capks.remove(capk(p.get(0x9F06), p.get(0x9F22)[0]));
		capks.add(p);
		return 0;
	}

	public static synchronized int emv_capkparam_clear() {
		capks.clear();
		return loaded ? 0 : ERR_STATE;
	}

	private static boolean has(Map<Integer, byte[]> p, int tag, int len) {
		byte[] v = p.get(tag);
		return v != null && (len == 0 ? v.length > 0 : v.length == len);
	}

	private static Map<Integer, byte[]> capk(byte[] rid, byte index) {
		for (Map<Integer, byte[]> k : capks) {
			if (Arrays.equals(k.get(0x9F06), rid) && k.get(0x9F22)[0] == index) {
				return k;
			}
		}
		return null;
	}

	/**
	 * The AID parameters for a card AID: the same AID, or a prefix of it unless DF01 asks a
	 * complete match.
	 */
	private static Map<Integer, byte[]> aidParamFor(byte[] aid) {
		for (Map<Integer, byte[]> p : aids) {
			byte[] a = p.get(0x9F06);
			boolean complete = p.get(0xDF01) != null && p.get(0xDF01)[0] == 1;
			if (complete ? Arrays.equals(a, aid)
					: aid.length >= a.length && Arrays.equals(Arrays.copyOf(aid, a.length), a)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Takes the 77-byte terminal block (layout in EMVDeviceImpl.setTermConfig) when it carries a
	 * printable 8-character terminal ID; status 1 then, else 0 with -7.
	 */
	public static synchronized int emv_terminal_param_set(byte[] info) {
		termSet = loaded && info != null && info.length >= 77 && info[30] >= 0 && info[30] <= 20;
		for (int i = 2; termSet && i < 10; i++) {
			termSet = info[i] >= 0x20 && info[i] < 0x7F;
		}
		if (!termSet) {
			return status(0, loaded ? ERR_INPUT : ERR_STATE);
		}
		tags.put(0x9F1A, Arrays.copyOfRange(info, 0, 2));
		tags.put(0x9F1C, Arrays.copyOfRange(info, 2, 10));
		tags.put(0x5F2A, Arrays.copyOfRange(info, 18, 20));
		tags.put(0x9F33, Arrays.copyOfRange(info, 20, 23));
		tags.put(0x9F35, Arrays.copyOfRange(info, 23, 24));
		tags.put(0x5F36, Arrays.copyOfRange(info, 24, 25));
		tags.put(0x9F40, Arrays.copyOfRange(info, 25, 30));
		tags.put(0x9F4E, Arrays.copyOfRange(info, 31, 31 + info[30]));
		return status(1, 0);
	}

	// ---- transaction ----

	/** Starts a fresh transaction: tags, terminal parameters, amount and steps are dropped. */
	public static synchronized int emv_trans_initialize() {
		tags.clear();
		termSet = false;
		amount = 0;
		transType = 0;
		forceOnline = false;
		step = 0;
		chosen = -1;
		candidates = null;
		aidParam = null;
		online = false;
		idChecked = false;
		hostApproved = null;
		return loaded ? 0 : ERR_STATE;
	}

	/** Accepted once the terminal parameters are; status 1 then, else 0 as they left it. */
	public static synchronized int emv_set_trans_type(byte type) {
		if (!loaded || !termSet) {
			return status(0, loaded ? ERR_INPUT : ERR_STATE);
		}
		transType = type;
		tags.put(0x9C, new byte[] { type });
		return status(1, 0);
	}

	/** The amount as ASCII decimal digits ended by a 0 byte. */
	public static synchronized int emv_set_trans_amount(byte[] ascii) {
		int n = 0;
		while (n < ascii.length && ascii[n] != 0) {
			n++;
		}
		String s = new String(ascii, 0, n);
		if (!loaded || n == 0 || n > 12 || !s.matches("[0-9]+")) {
			return ERR_STATE;
		}
		amount = Long.parseLong(s);
		tags.put(0x9F02, bcd(amount, 6));
		return 0;
	}

	public static synchronized int emv_set_force_online(int flag) {
		forceOnline = flag != 0;
		return loaded ? 0 : ERR_STATE;
	}

	/** Kept for the caller; this plain kernel runs the same flow for every kernel type. */
	public static synchronized int emv_set_kernel_type(byte type) {
		return loaded ? 0 : ERR_STATE;
	}

	/** Kept for the caller; this plain kernel has one contactless path. */
	public static synchronized int emv_set_fastest_qpboc_process(int flag) {
		return loaded ? 0 : ERR_STATE;
	}

	/**
	 * Runs the next step of the transaction and posts its bStatus/bRetCode: application
	 * selection (1 when the card has several supported applications and none is chosen) and
	 * reading its data (3); data authentication (4, TVR 95); the ID check (9) when the card
	 * carries 9F62; online PIN (6) and online processing (8) when going online (forced, an amount
	 * above the AID's floor limit 9F1B, or a load 0x60); then completion: 2 approved online when
	 * the host answered "00", 4 when it declined, 3 without an answer, 1 approved offline.
	 */
	public static synchronized int emv_process_next() {
		if (!loaded || powered == null || powered.tags == null) {
			return status(0, ERR_STATE);
		}
		if (!termSet) {
			return status(0, ERR_INPUT);
		}
		switch (step) {
		case 0:
			if (candidates == null) {
				candidates = new ArrayList<String[]>();
				for (String[] app : powered.apps) {
					if (aidParamFor(EmvStringUtil.hexString2bytes(app[0])) != null) {
						candidates.add(app);
					}
				}
			}
			if (candidates.isEmpty()) {
				return status(0, ERR_NO_APP);
			}
			if (candidates.size() > 1 && chosen < 0) {
				return status(1, 1);
			}
			String[] app = candidates.get(candidates.size() > 1 ? chosen : 0);
			for (Map.Entry<Integer, byte[]> e : powered.tags.entrySet()) {
				if (!tags.containsKey(e.getKey())) {
					tags.put(e.getKey(), e.getValue());
				}
			}
			tags.put(0x9F06, EmvStringUtil.hexString2bytes(app[0]));
			tags.put(0x4F, EmvStringUtil.hexString2bytes(app[0]));
			if (app[1] != null) {
				tags.put(0x50, app[1].getBytes());
			}
			aidParam = aidParamFor(EmvStringUtil.hexString2bytes(app[0]));
			step = 1;
			return status(1, 3);
		case 1:
			byte[] tvr = new byte[5];
			// Offline data authentication here only checks that a CA key with the card's RID and
			// index 8F is loaded, and verifies no signature. An EMV kernel, by contrast, uses that
			// key to recover and check the card's signed data.
			byte[] ca = tags.get(0x8F);
			if (ca == null || ca.length == 0) {
				tvr[0] |= 0x80; // offline data authentication not performed
			} else if (capk(Arrays.copyOf(tags.get(0x9F06), 5), ca[0]) == null) {
				tvr[0] |= 0x40; // failed: the terminal lacks the CA key
			}
			byte[] fl = aidParam.get(0x9F1B);
			long floor = fl == null ? 0 : new java.math.BigInteger(1, fl).longValue();
			if (amount > floor) {
				tvr[3] |= (byte) 0x80;
			}
			if (forceOnline) {
				tvr[3] |= 0x08;
			}
			tags.put(0x95, tvr);
			// Going online depends only on the forced flag, the floor limit and a load. Unlike EMV
			// terminal action analysis, no terminal or issuer action codes are compared with the
			// TVR.
			online = forceOnline || amount > floor || transType == 0x60;
			step = 2;
			return status(1, 4);
		case 2:
			if (tags.containsKey(0x9F62) && !idChecked) {
				idChecked = true;
				return status(1, 9);
			}
			// Offline approval here needs no answer from the card, unlike an EMV kernel, which
			// asks the card for a first GENERATE AC; the card may then decline or ask to go
			// online.
			step = online ? 3 : 5;
			return online ? status(1, 6) : status(2, 1);
		case 3:
			step = 4;
			return status(1, 8);
		case 4:
			// The outcome comes from the host answer alone: no GENERATE AC goes to the card and no
			// cryptogram is produced. In an EMV kernel the card decides after the online response
			// and can still decline.
			step = 5;
			return status(2, hostApproved == null ? 3 : (hostApproved ? 2 : 4));
		default:
			return status(0, ERR_STATE);
		}
	}

	/** The candidate names (label, else AID) as length-prefixed entries; the count that fit. */
	public static synchronized int emv_get_candidate_list(byte[] buf, int len) {
		if (candidates == null) {
			return ERR_STATE;
		}
		int n = 0;
		int off = 0;
		for (String[] app : candidates) {
			byte[] name = (app[1] != null ? app[1] : app[0]).getBytes();
			if (name.length > 255 || off + 1 + name.length > Math.min(len, buf.length)) {
				break;
			}
			buf[off] = (byte) name.length;
			System.arraycopy(name, 0, buf, off + 1, name.length);
			off += 1 + name.length;
			n++;
		}
		return n;
	}

	public static synchronized int emv_set_candidate_list_result(int index) {
		if (candidates == null || index < 0 || index >= candidates.size()) {
			return ERR_STATE;
		}
		chosen = index;
		return 0;
	}

	/** 0 means no PIN was entered: TVR "PIN not entered". */
	public static int emv_set_online_pin_entered(int entered) {
		return setTvrIf(entered == 0, 2, 0x08);
	}

	public static int emv_set_pin_bypass_confirmed(int confirmed) {
		return setTvrIf(confirmed != 0, 2, 0x08);
	}

	/** 0 means the ID did not match: TVR "cardholder verification not successful". */
	public static int emv_set_id_check_result(int passed) {
		return setTvrIf(passed == 0, 2, 0x80);
	}

	private static synchronized int setTvrIf(boolean set, int index, int bit) {
		if (set && loaded) {
			byte[] tvr = tags.containsKey(0x95) ? tags.get(0x95) : new byte[5];
			tvr[index] |= (byte) bit;
			tags.put(0x95, tvr);
		}
		return loaded ? 0 : ERR_STATE;
	}

	/**
	 * The host's answer: approved when result is 1 and the response code "00". Its issuer data
	 * (TLV) joins the tags; an issuer script (71/72) in an approved answer runs: DF31 reports it
	 * done (0x20 and the script ID 9F18), and a load (0x60) adds the amount to the balance 9F79.
	 */
	public static synchronized int emv_set_online_result(int result, byte[] respCode, byte[] field55,
			int len) {
		if (!loaded || powered == null || respCode == null || respCode.length < 2) {
			return ERR_STATE;
		}
		Map<Integer, byte[]> issuer = field55 == null ? new LinkedHashMap<Integer, byte[]>()
				: parse(field55, len);
		if (issuer == null) {
			return ERR_STATE;
		}
		hostApproved = result == 1 && respCode[0] == '0' && respCode[1] == '0';
		tags.putAll(issuer);
		tags.put(0x8A, Arrays.copyOf(respCode, 2));
		byte[] script = issuer.containsKey(0x72) ? issuer.get(0x72) : issuer.get(0x71);
		// The script only leaves a DF31 result here and no command reaches the card, unlike an EMV
		// kernel, which sends the issuer script commands to the card; the balance is raised
		// directly in the card's tags.
		if (hostApproved && script != null) {
			Map<Integer, byte[]> s = parse(script, script.length);
			byte[] id = s != null && s.get(0x9F18) != null ? s.get(0x9F18) : new byte[4];
			byte[] df31 = new byte[5];
			df31[0] = 0x20;
			System.arraycopy(id, 0, df31, 1, Math.min(4, id.length));
			tags.put(0xDF31, df31);
			if (transType == 0x60) {
				byte[] bal = powered.tags.get(0x9F79);
				powered.tags.put(0x9F79, bcd((bal == null ? 0 : Long.parseLong(EmvStringUtil.toHexString(bal))) + amount, 6));
			}
		}
		return 0;
	}

	/** Reads the electronic cash balances and currencies (9F79, 9F51, DF79, DF71) from the card. */
	public static synchronized int emv_reload_upcash_balance() {
		if (!loaded || powered == null || powered.tags == null) {
			return ERR_STATE;
		}
		for (int tag : new int[] { 0x9F79, 0x9F51, 0xDF79, 0xDF71 }) {
			if (powered.tags.containsKey(tag)) {
				tags.put(tag, powered.tags.get(tag));
			}
		}
		return 0;
	}

	/** Copies the card's 45-byte log records that fit; their count. */
	public static synchronized int emv_get_card_record(byte[] buf, int len) {
		if (!loaded || powered == null || powered.tags == null) {
			return ERR_STATE;
		}
		int n = Math.min(powered.log.size(), Math.min(len, buf.length) / 45);
		for (int i = 0; i < n; i++) {
			System.arraycopy(powered.log.get(i), 0, buf, i * 45, 45);
		}
		return n;
	}

	// ---- tags ----

	public static synchronized int emv_set_tag_data(int tag, byte[] data, int len) {
		if (!loaded || tag <= 0 || data == null || len < 0 || len > data.length) {
			return ERR_STATE;
		}
		tags.put(tag, Arrays.copyOf(data, len));
		return 0;
	}

	/** Copies the value when it fits; its length, or -1 when absent or too long. */
	public static synchronized int emv_get_tag_data(int tag, byte[] buf, int len) {
		byte[] v = tags.get(tag);
		if (!loaded || v == null || v.length > Math.min(len, buf.length)) {
			return ERR_STATE;
		}
		System.arraycopy(v, 0, buf, 0, v.length);
		return v.length;
	}

	/** The tag's position in the store, -1 when absent. */
	public static synchronized int emv_is_tag_present(int tag) {
		return loaded ? new ArrayList<Integer>(tags.keySet()).indexOf(tag) : ERR_STATE;
	}

	/**
	 * The present tags among the first count (0 skipped) as BER-TLV; its length, -1 when it does
	 * not fit.
	 */
	public static synchronized int emv_get_tag_list_data(int[] tagList, int count, byte[] buf, int len) {
		if (!loaded) {
			return ERR_STATE;
		}
		Map<Integer, byte[]> present = new LinkedHashMap<Integer, byte[]>();
		for (int i = 0; i < count && i < tagList.length; i++) {
			if (tagList[i] != 0 && tags.containsKey(tagList[i])) {
				present.put(tagList[i], tags.get(tagList[i]));
			}
		}
		byte[] out = UtilityTLV.build(present);
		if (out.length > Math.min(len, buf.length)) {
			return ERR_STATE;
		}
		System.arraycopy(out, 0, buf, 0, out.length);
		return out.length;
	}

	// ---- helpers ----

	private static int status(int s, int code) {
		bRetCode = (byte) code;
		bStatus = (byte) s;
		return s == 0 ? ERR_STATE : 0;
	}

	/** BER-TLV into a map keyed by tag number; null when the block ends inside an entry. */
	private static Map<Integer, byte[]> parse(byte[] b, int len) {
		Map<Integer, byte[]> m = new LinkedHashMap<Integer, byte[]>();
		try {
			int i = 0;
			while (i < len) {
				int tag = b[i++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					do {
						tag = (tag << 8) | (b[i] & 0xFF);
					} while ((b[i++] & 0x80) != 0);
				}
				int n = b[i++] & 0xFF;
				if (n > 0x80) {
					int k = n & 0x7F;
					n = 0;
					while (k-- > 0) {
						n = (n << 8) | (b[i++] & 0xFF);
					}
				}
				if (i + n > len) {
					return null;
				}
				m.put(tag, Arrays.copyOfRange(b, i, i + n));
				i += n;
			}
			return m;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static byte[] bcd(long v, int size) {
		return EmvStringUtil.hexString2bytes(String.format("%0" + (2 * size) + "d", v));
	}
}
