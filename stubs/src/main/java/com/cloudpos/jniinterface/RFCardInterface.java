/*
 * Plain stand-in for the terminal's contactless card reader driver (its native binding), written
 * for this project. A person holds a card in the field with presentCard and takes it away with
 * removeCard; the driver answers from that card's data. Results: 0 or more success, -255 not
 * opened, -254 already opened, -22 invalid argument, -16 a search runs, -0x100 the card refused
 * the command, -0xFE00 no card.
 */
package com.cloudpos.jniinterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RFCardInterface {

	public static final int CONTACTLESS_CARD_MODE_AUTO = 0;
	public static final int CONTACTLESS_CARD_MODE_TYPE_A = 1;
	public static final int CONTACTLESS_CARD_MODE_TYPE_B = 2;
	public static final int CONTACTLESS_CARD_MODE_TYPE_C = 3;

	/** The monitor on which a search reports its event. */
	public static final Object object = new Object();
	/** The event that ended the last search: 0 card found, 1 time-out, 3 ended by searchEnd. */
	public static volatile NotifyEvent notifyEvent;
	/** True once a search has reported, until clear. */
	public static volatile boolean isCallBackCalled;

	private static final int NOT_OPENED = -255, HAS_OPENED = -254, INVALID = -22, BUSY = -16;
	/** Hardware codes: the card refused the command; no card answers. */
	private static final int FAILED = -0x100, NO_CARD = -0xFE00;

	private static boolean opened;
	private static CardData card;
	private static boolean attached;
	private static int authSector = -1;
	/** The Mifare transfer buffer: a value block that restore, increment or decrement loaded. */
	private static byte[] valueBuffer;
	private static int search, lastSearch;

	public static class NotifyEvent {
		public final int eventID;
		/** For a found card: its type (two bytes, high first), the ID length, then the ID. */
		public final byte[] eventData;

		NotifyEvent(int eventID, byte[] eventData) {
			this.eventID = eventID;
			this.eventData = eventData;
		}
	}

	/**
	 * A contactless card as a person holds it. type is what queryInfo reports: 0 a type A and 256
	 * a type B CPU card, 1-3 and 6-9 Mifare Classic, 4-5 Mifare Ultralight. atr is the CPU card's
	 * answer to activation (null for a memory card). blocks: Mifare Classic blocks, 4 a sector,
	 * the last of each the trailer (key A, access bits, key B); or the Ultralight's 4-byte pages.
	 * Writes change them.
	 */
	public static class CardData {
		final byte[] id;
		final int type;
		final byte[] atr;
		final byte[][] blocks;
		final Map<String, byte[]> answers = new HashMap<String, byte[]>();

		public CardData(byte[] id, int type, byte[] atr, byte[][] blocks) {
			this.id = id;
			this.type = type;
			this.atr = atr;
			this.blocks = blocks;
		}

		/** Teaches the card its response (data and status word) to one APDU. */
		public CardData answer(byte[] apdu, byte[] response) {
			answers.put(key(apdu, apdu.length), response.clone());
			return this;
		}

		/** Blank Mifare Classic sectors whose trailers hold the two keys (transport access bits). */
		public static byte[][] sectors(int count, byte[] keyA, byte[] keyB) {
			byte[][] blocks = new byte[count * 4][16];
			for (int s = 0; s < count; s++) {
				byte[] trailer = blocks[s * 4 + 3];
				System.arraycopy(keyA, 0, trailer, 0, 6);
				System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, trailer, 6, 4);
				System.arraycopy(keyB, 0, trailer, 10, 6);
			}
			return blocks;
		}

		boolean isUltralight() {
			return type == 4 || type == 5;
		}

		boolean isClassic() {
			return type >= 1 && type <= 9 && !isUltralight();
		}
	}

	/** The person holds a card in the field (in place of one held there). */
	public static synchronized void presentCard(CardData c) {
		card = c;
		attached = false;
		authSector = -1;
		valueBuffer = null;
		RFCardInterface.class.notifyAll();
	}

	/** The person takes the card out of the field. */
	public static synchronized void removeCard() {
		presentCard(null);
	}

	public static synchronized int open() {
		if (opened)
			return HAS_OPENED;
		opened = true;
		return 0;
	}

	/** Ends a running search without an event. */
	public static synchronized int close() {
		if (!opened)
			return NOT_OPENED;
		opened = false;
		attached = false;
		authSector = -1;
		search = 0;
		RFCardInterface.class.notifyAll();
		return 0;
	}

	/** Forgets the last search's event. */
	public static synchronized void clear() {
		notifyEvent = null;
		isCallBackCalled = false;
	}

	/**
	 * Looks for a card of the mode (type B: a type 256 card; type C: none of these cards) on its
	 * own thread for timeout ms; the event is reported under object. One card is handled.
	 */
	public static synchronized int searchBegin(int mode, int n, int timeout) {
		if (!opened)
			return NOT_OPENED;
		if (mode < 0 || mode > 3 || n < 1 || timeout < 0)
			return INVALID;
		if (search != 0)
			return BUSY;
		final int id = search = ++lastSearch;
		Thread thread = new Thread(() -> search(id, mode, timeout), "rf-card-search");
		thread.setDaemon(true);
		thread.start();
		return 0;
	}

	/** Ends a running search with event 3. */
	public static int searchEnd() {
		synchronized (RFCardInterface.class) {
			if (!opened)
				return NOT_OPENED;
			if (search == 0)
				return 0;
			search = 0;
			RFCardInterface.class.notifyAll();
		}
		report(new NotifyEvent(3, null));
		return 0;
	}

	private static void search(int id, int mode, int timeout) {
		NotifyEvent event;
		synchronized (RFCardInterface.class) {
			long end = System.currentTimeMillis() + timeout;
			try {
				while (search == id && !found(mode)) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					RFCardInterface.class.wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// searchEnd or close has ended this search
			if (search != id)
				return;
			search = 0;
			if (found(mode)) {
				byte[] data = new byte[3 + card.id.length];
				data[0] = (byte) (card.type >> 8);
				data[1] = (byte) card.type;
				data[2] = (byte) card.id.length;
				System.arraycopy(card.id, 0, data, 3, card.id.length);
				event = new NotifyEvent(0, data);
			} else {
				event = new NotifyEvent(1, null);
			}
		}
		report(event);
	}

	private static boolean found(int mode) {
		return card != null && (mode == CONTACTLESS_CARD_MODE_AUTO
				|| mode == CONTACTLESS_CARD_MODE_TYPE_A && card.type != 256
				|| mode == CONTACTLESS_CARD_MODE_TYPE_B && card.type == 256);
	}

	private static void report(NotifyEvent event) {
		synchronized (object) {
			notifyEvent = event;
			isCallBackCalled = true;
			object.notifyAll();
		}
	}

	/** 1 while a card is in the field, 0 when none is. */
	public static synchronized int touch() {
		if (!opened)
			return NOT_OPENED;
		return card != null ? 1 : 0;
	}

	public static synchronized int queryInfo(int[] hasMoreCards, int[] cardType) {
		int result = check();
		if (result < 0)
			return result;
		hasMoreCards[0] = 0;
		cardType[0] = card.type;
		return 0;
	}

	/** Activates a CPU card; its ATR goes into atr and its length is returned. */
	public static synchronized int attach(byte[] atr) {
		int result = check();
		if (result < 0)
			return result;
		if (card.atr == null)
			return FAILED;
		if (atr.length < card.atr.length)
			return INVALID;
		System.arraycopy(card.atr, 0, atr, 0, card.atr.length);
		attached = true;
		return card.atr.length;
	}

	public static synchronized int detach() {
		if (!opened)
			return NOT_OPENED;
		attached = false;
		return 0;
	}

	/**
	 * The attached card's response to the APDU, its length returned; an APDU the card was not
	 * taught gets 6D00 (instruction not supported).
	 */
	public static synchronized int transmit(byte[] apdu, int length, byte[] response) {
		int result = check();
		if (result < 0)
			return result;
		if (!attached)
			return FAILED;
		if (length < 0 || length > apdu.length)
			return INVALID;
		// An answer is found only for an APDU that matches a taught one byte for byte. Every other
		// command gets 6D00, whatever its instruction, where a real card answers by what the
		// command asks (a changed Le, for one, still gets its data from a real card).
		byte[] answer = card.answers.get(key(apdu, length));
		if (answer == null)
			answer = new byte[] { 0x6D, 0x00 };
		if (answer.length > response.length)
			return INVALID;
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	/** Authenticates a Mifare Classic sector with key A (keyType 0) or key B (1) of its trailer. */
	public static synchronized int verify(int sector, int keyType, byte[] key, int length) {
		int at = block(sector, 3, false);
		if (at < 0)
			return at;
		if (keyType < 0 || keyType > 1 || length != 6 || key.length < 6)
			return INVALID;
		authSector = -1;
		for (int i = 0; i < 6; i++) {
			if (card.blocks[at][keyType * 10 + i] != key[i])
				return FAILED;
		}
		authSector = sector;
		return 0;
	}

	/**
	 * 16 bytes of a block of the verified sector (key A reads as zeros) or, on an Ultralight card
	 * (sector 0), of the pages block to block + 3, rolling over to page 0.
	 */
	public static synchronized int read(int sector, int block, byte[] data, int length) {
		int result = check();
		if (result < 0)
			return result;
		if (length < 16 || data.length < length)
			return INVALID;
		if (card.isUltralight()) {
			int pages = card.blocks.length;
			if (sector != 0 || block < 0 || block >= pages)
				return INVALID;
			for (int i = 0; i < 4; i++)
				System.arraycopy(card.blocks[(block + i) % pages], 0, data, i * 4, 4);
			return 16;
		}
		// The access bits in the trailer are never consulted. After verify with either key, any
		// block of the sector can be read or written, and key B always reads back. On a real
		// Mifare Classic card, the access bits decide which key may read or write each block and
		// whether key B can be read.
		int at = block(sector, block, true);
		if (at < 0)
			return at;
		System.arraycopy(card.blocks[at], 0, data, 0, 16);
		if (block == 3)
			Arrays.fill(data, 0, 6, (byte) 0);
		return 16;
	}

	/**
	 * Writes 16 bytes to a block of the verified sector (not block 0 of sector 0) or, on an
	 * Ultralight card, 4 bytes (the first 4 of 16) to a page from 2 on.
	 */
	public static synchronized int write(int sector, int block, byte[] data, int length) {
		int result = check();
		if (result < 0)
			return result;
		if (card.isUltralight()) {
			if (sector != 0 || block < 0 || block >= card.blocks.length
					|| (length != 4 && length != 16) || data.length < length)
				return INVALID;
			if (block < 2)
				return FAILED;
			// Pages 2 and 3 are overwritten outright and lock bits are never enforced. On a real
			// Ultralight, a write to the lock bytes of page 2 or to the one-time page 3 can only
			// set bits, and a locked page refuses writes.
			System.arraycopy(data, 0, card.blocks[block], 0, 4);
			return 0;
		}
		int at = block(sector, block, true);
		if (at < 0)
			return at;
		if (length != 16 || data.length < 16)
			return INVALID;
		if (at == 0)
			return FAILED;
		System.arraycopy(data, 0, card.blocks[at], 0, 16);
		return 0;
	}

	/** Formats a data block as a value block: the amount and userData as its address byte. */
	public static synchronized int writeValue(int sector, int block, int money, int length, byte userData) {
		int at = valueBlock(sector, block, false);
		if (at < 0)
			return at;
		if (length != 4)
			return INVALID;
		putValue(card.blocks[at], money, userData);
		return 0;
	}

	/** The value block's amount (4 bytes, least significant first) and its address byte. */
	public static synchronized int readValue(int sector, int block, byte[] money, int length, byte[] userData) {
		int at = valueBlock(sector, block, true);
		if (at < 0)
			return at;
		if (length != 4 || money.length < 4 || userData.length < 1)
			return INVALID;
		System.arraycopy(card.blocks[at], 0, money, 0, 4);
		userData[0] = card.blocks[at][12];
		return 4;
	}

	public static synchronized int increment(int sector, int block, int value) {
		return load(sector, block, value);
	}

	public static synchronized int decrement(int sector, int block, int value) {
		return load(sector, block, -value);
	}

	public static synchronized int restore(int sector, int block) {
		return load(sector, block, 0);
	}

	/** Writes the transfer buffer to a data block. */
	public static synchronized int transfer(int sector, int block) {
		int at = valueBlock(sector, block, false);
		if (at < 0)
			return at;
		if (valueBuffer == null)
			return FAILED;
		System.arraycopy(valueBuffer, 0, card.blocks[at], 0, 16);
		return 0;
	}

	/** Loads a value block into the transfer buffer with its amount changed by delta. */
	private static int load(int sector, int block, int delta) {
		int at = valueBlock(sector, block, true);
		if (at < 0)
			return at;
		byte[] b = card.blocks[at];
		int value = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
		valueBuffer = b.clone();
		putValue(valueBuffer, value + delta, b[12]);
		return 0;
	}

	/** A data block of the verified sector; with holding, one in value block format. */
	private static int valueBlock(int sector, int block, boolean holding) {
		int at = block(sector, block, true);
		if (at < 0)
			return at;
		if (at == 0 || block == 3)
			return FAILED;
		byte[] b = card.blocks[at];
		if (holding) {
			for (int i = 0; i < 4; i++) {
				if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4])
					return FAILED;
			}
			if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13])
				return FAILED;
		}
		return at;
	}

	private static void putValue(byte[] b, int value, byte address) {
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (value >> (8 * i));
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = address;
		b[13] = b[15] = (byte) ~address;
	}

	/** The index of a Mifare Classic block in the card's blocks, or a negative code. */
	private static int block(int sector, int block, boolean verified) {
		int result = check();
		if (result < 0)
			return result;
		if (!card.isClassic())
			return FAILED;
		// Every sector is modelled as 4 blocks, so block 4 and above are refused. A Mifare Classic
		// 4K card has 16 blocks in each sector from 32 on, and those cannot be addressed here.
		if (sector < 0 || block < 0 || block > 3 || sector * 4 + 3 >= card.blocks.length)
			return INVALID;
		if (verified && authSector != sector)
			return FAILED;
		return sector * 4 + block;
	}

	private static int check() {
		if (!opened)
			return NOT_OPENED;
		return card == null ? NO_CARD : 0;
	}

	private static String key(byte[] apdu, int length) {
		return new String(apdu, 0, length, StandardCharsets.ISO_8859_1);
	}
}
