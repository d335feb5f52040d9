/*
 * Plain stand-in for the terminal's contact card reader driver (its native binding), written for
 * this project. A person inserts a card into a slot with insertCard and pulls it out with
 * removeCard; the driver answers from that card's data. Results: 0 or more success, -255 not
 * opened, -254 already opened, -22 invalid argument, -0x100 the card refused the command,
 * -0xFE00 no card answers.
 */
package com.cloudpos.jniinterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SmartCardInterface {

	/** The slots: 0 the user's card, the others SAM cards. */
	public static final int[] LOGICAL_ID = { 0, 1, 2, 3 };
	public static final int[] LOGICAL_ID_Q1 = { 0, 1, 2 };

	/** Whether a card is in the slot opened last (the driver's presence callback sets it). */
	public static volatile boolean isCardPresent;
	/** How the last wait ended: 0 card inserted, 1 removed, 3 cancelled; null after a time-out. */
	public static volatile NotifyEvent notifyEvent;

	private static final int NOT_OPENED = -255, HAS_OPENED = -254, INVALID = -22;
	private static final int FAILED = -0x100, NO_CARD = -0xFE00;

	private static final CardData[] cards = new CardData[LOGICAL_ID.length];
	private static final boolean[] opened = new boolean[LOGICAL_ID.length];
	private static final boolean[] powered = new boolean[LOGICAL_ID.length];
	/** The slot whose card isCardPresent and the waits follow. */
	private static int watched = -1;

	public static class NotifyEvent {
		public final int eventID;

		NotifyEvent(int eventID) {
			this.eventID = eventID;
		}
	}

	/**
	 * A contact card as a person holds it: a CPU card (atr, APDU answers) or an SLE4442 memory
	 * card (its ATR, main memory and 3-byte PSC). Writes change the memory.
	 */
	public static class CardData {
		final byte[] atr;
		final byte[] memory;
		final byte[] psc;
		final Map<String, byte[]> answers = new HashMap<String, byte[]>();
		/** SLE4442 error counter: PSC tries left; none left locks the card. */
		int triesLeft = 3;
		boolean verified;

		public CardData(byte[] atr, byte[] memory, byte[] psc) {
			this.atr = atr;
			this.memory = memory;
			this.psc = psc;
		}

		/** Teaches the card its response (data and status word) to one APDU. */
		public CardData answer(byte[] apdu, byte[] response) {
			answers.put(new String(apdu, StandardCharsets.ISO_8859_1), response.clone());
			return this;
		}
	}

	/** The person inserts a card into the slot. */
	public static synchronized void insertCard(int slot, CardData card) {
		cards[slot] = card;
		powered[slot] = false;
		if (card != null)
			card.verified = false;
		if (slot == watched)
			isCardPresent = card != null;
		SmartCardInterface.class.notifyAll();
	}

	/** The person pulls the card out of the slot. */
	public static synchronized void removeCard(int slot) {
		insertCard(slot, null);
	}

	/** Opens a slot; the handle is the logical ID + 1. */
	public static synchronized int open(int logicalID) {
		if (logicalID < 0 || logicalID >= cards.length)
			return INVALID;
		if (opened[logicalID])
			return HAS_OPENED;
		opened[logicalID] = true;
		watched = logicalID;
		isCardPresent = cards[logicalID] != null;
		return logicalID + 1;
	}

	public static synchronized int close(int handle) {
		int slot = slot(handle);
		if (slot < 0)
			return slot;
		opened[slot] = false;
		powered[slot] = false;
		if (slot == watched)
			watched = -1;
		return 0;
	}

	/** 1 when a card is in the opened slot, 0 when not. */
	public static synchronized int queryPresence(int logicalID) {
		int slot = slot(logicalID + 1);
		if (slot < 0)
			return slot;
		return cards[slot] != null ? 1 : 0;
	}

	/** Blocks until a card is in the slot opened last, notifyCancel, or timeout ms (see notifyEvent). */
	public static int waitForCardPresent(int timeout) {
		return waitFor(true, timeout);
	}

	/** Blocks until the slot opened last is empty, notifyCancel, or timeout ms (see notifyEvent). */
	public static int waitForCardAbsent(int timeout) {
		return waitFor(false, timeout);
	}

	private static synchronized int waitFor(boolean present, int timeout) {
		if (watched < 0)
			return NOT_OPENED;
		// a cancel that came before the wait began still ends it
		if (notifyEvent == null || notifyEvent.eventID != 3)
			notifyEvent = null;
		long end = System.currentTimeMillis() + timeout;
		try {
			while (notifyEvent == null && watched >= 0 && (cards[watched] != null) != present) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				SmartCardInterface.class.wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -4;
		}
		if (notifyEvent == null && watched >= 0 && (cards[watched] != null) == present)
			notifyEvent = new NotifyEvent(present ? 0 : 1);
		return 0;
	}

	/** Ends a wait with event 3. */
	public static synchronized int notifyCancel() {
		notifyEvent = new NotifyEvent(3);
		SmartCardInterface.class.notifyAll();
		return 0;
	}

	/** Forgets the last wait's event. */
	public static synchronized void clear() {
		notifyEvent = null;
	}

	/** Powers the card on (again); its ATR goes into atr and its length is returned. */
	public static synchronized int powerOn(int handle, byte[] atr, SmartCardSlotInfo info) {
		int slot = slot(handle);
		if (slot < 0)
			return slot;
		CardData card = cards[slot];
		if (card == null)
			return NO_CARD;
		if (atr.length < card.atr.length)
			return INVALID;
		System.arraycopy(card.atr, 0, atr, 0, card.atr.length);
		powered[slot] = true;
		card.verified = false;
		return card.atr.length;
	}

	public static synchronized int powerOff(int handle) {
		int slot = slot(handle);
		if (slot < 0)
			return slot;
		powered[slot] = false;
		if (cards[slot] != null)
			cards[slot].verified = false;
		return 0;
	}

	/**
	 * The powered card's response to the APDU, its length returned; an APDU the card was not
	 * taught gets 6D00 (instruction not supported).
	 */
	public static synchronized int transmit(int handle, byte[] apdu, byte[] response) {
		int slot = poweredSlot(handle);
		if (slot < 0)
			return slot;
		// As on the contactless reader, only an APDU taught byte for byte gets its answer. Any
		// other command gets 6D00, where a real card answers by what the command asks.
		byte[] answer = cards[slot].answers.get(new String(apdu, StandardCharsets.ISO_8859_1));
		if (answer == null)
			answer = new byte[] { 0x6D, 0x00 };
		if (answer.length > response.length)
			return INVALID;
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	/** SLE4442: compares the PSC; each wrong one uses up a try, a right one gives all 3 back. */
	public static synchronized int verify(int handle, byte[] key) {
		int slot = poweredSlot(handle);
		if (slot < 0)
			return slot;
		CardData card = cards[slot];
		if (card.psc == null || card.triesLeft == 0)
			return FAILED;
		if (key.length != card.psc.length)
			return INVALID;
		card.verified = Arrays.equals(key, card.psc);
		card.triesLeft = card.verified ? 3 : card.triesLeft - 1;
		return card.verified ? 0 : FAILED;
	}

	/** Reads main memory (area 0) from address into data; the byte count is returned. */
	public static synchronized int read(int handle, int area, byte[] data, int address) {
		int slot = memory(handle, area, address, 0);
		if (slot < 0)
			return slot;
		byte[] memory = cards[slot].memory;
		int count = Math.min(data.length, memory.length - address);
		System.arraycopy(memory, address, data, 0, count);
		return count;
	}

	/** Writes main memory (area 0) at address, after the PSC was verified. */
	public static synchronized int write(int handle, int area, byte[] data, int address) {
		int slot = memory(handle, area, address, data.length);
		if (slot < 0)
			return slot;
		if (!cards[slot].verified)
			return FAILED;
		// No protection memory is modelled, so after the PSC check any byte of main memory can be
		// written. On an SLE4442, the first 32 bytes can be protected for good, and a protected
		// byte refuses the write.
		System.arraycopy(data, 0, cards[slot].memory, address, data.length);
		return 0;
	}

	/** The slot of a powered memory card whose area 0 holds address .. address + length. */
	private static int memory(int handle, int area, int address, int length) {
		int slot = poweredSlot(handle);
		if (slot < 0)
			return slot;
		byte[] memory = cards[slot].memory;
		if (memory == null)
			return FAILED;
		if (area != 0 || address < 0 || address >= memory.length || address + length > memory.length)
			return INVALID;
		return slot;
	}

	/** The opened slot of a handle whose card is powered, or a negative code. */
	private static int poweredSlot(int handle) {
		int slot = slot(handle);
		return slot >= 0 && !powered[slot] ? FAILED : slot;
	}

	/** The opened slot of a handle, or a negative code. */
	private static int slot(int handle) {
		if (handle < 1 || handle > cards.length)
			return INVALID;
		return opened[handle - 1] ? handle - 1 : NOT_OPENED;
	}
}
