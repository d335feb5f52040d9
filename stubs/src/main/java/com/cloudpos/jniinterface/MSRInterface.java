/*
 * Plain stand-in for the terminal's magnetic stripe reader driver (its native binding), written
 * for this project. A person swipes a card with swipe(...); waitForSwip blocks until then.
 */
package com.cloudpos.jniinterface;

public class MSRInterface {

	public static final int TRACK_COUNT = 3;
	public static final int CONTACTLESS_CARD_EVENT_FOUND_CARD = 0;
	public static final int CONTACTLESS_CARD_EVENT_USER_CANCEL = 3;
	/**
	 * What ended the last waitForSwip: one of the events above, or -1 (time-out, close).
	 */
	public static int eventID = -1;

	private static final int ERR_INTERRUPTED = -4;
	private static final int ERR_INVALID = -22;
	private static final int ERR_NO_DATA = -61;
	private static final int ERR_TIMEOUT = -110;
	private static final int ERR_OPENED = -254;
	private static final int ERR_NOT_OPENED = -255;

	private static final Object LOCK = new Object();
	private static boolean opened;
	/** A cancelWait not yet answered by a wait; kept so a cancel just before the wait counts. */
	private static boolean cancelled;
	/** Per track the data, or null with the error in driver form (hardware code in bits 8-15). */
	private static byte[][] pendingData, readData;
	private static int[] pendingError, readError;

	public static int open() {
		synchronized (LOCK) {
			if (opened) {
				return ERR_OPENED;
			}
			opened = true;
			cancelled = false;
			pendingData = readData = null;
			return 0;
		}
	}

	/**
	 * Wakes a pending wait, which then reports the cancel if one came, otherwise not opened.
	 */
	public static int close() {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			opened = false;
			pendingData = readData = null;
			LOCK.notifyAll();
			return 0;
		}
	}

	/**
	 * Drops swipes not yet read and a pending cancel.
	 */
	public static int clear() {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			pendingData = readData = null;
			cancelled = false;
			return 0;
		}
	}

	/**
	 * Blocks until a swipe (0, eventID FOUND_CARD), a cancelWait (0, eventID USER_CANCEL) or the
	 * timeout in ms (-110). A swipe made since open or clear and not yet read ends it at once.
	 */
	public static int waitForSwip(int timeout) {
		synchronized (LOCK) {
			eventID = -1;
			long end = System.currentTimeMillis() + Math.max(timeout, 0);
			while (true) {
				if (cancelled) {
					cancelled = false;
					eventID = CONTACTLESS_CARD_EVENT_USER_CANCEL;
					return 0;
				}
				if (!opened) {
					return ERR_NOT_OPENED;
				}
				if (pendingData != null) {
					readData = pendingData;
					readError = pendingError;
					pendingData = null;
					eventID = CONTACTLESS_CARD_EVENT_FOUND_CARD;
					return 0;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return ERR_TIMEOUT;
				}
				try {
					LOCK.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return ERR_INTERRUPTED;
				}
			}
		}
	}

	public static int cancelWait() {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			cancelled = true;
			LOCK.notifyAll();
			return 0;
		}
	}

	/**
	 * 0 when the track was read (a blank track reads as 0 bytes), else its error in driver form.
	 */
	public static int getTrackError(int trackNo) {
		synchronized (LOCK) {
			int check = checkRead(trackNo);
			return check < 0 ? check : readError[trackNo];
		}
	}

	public static int getTrackDataLength(int trackNo) {
		synchronized (LOCK) {
			int check = checkRead(trackNo);
			if (check < 0 || readError[trackNo] < 0) {
				return check < 0 ? check : readError[trackNo];
			}
			return readData[trackNo].length;
		}
	}

	/**
	 * Copies up to length bytes of the track into data; answers the count copied.
	 */
	public static int getTrackData(int trackNo, byte[] data, int length) {
		synchronized (LOCK) {
			int check = getTrackDataLength(trackNo);
			if (check < 0) {
				return check;
			}
			if (data == null || length < 0) {
				return ERR_INVALID;
			}
			int count = Math.min(check, Math.min(length, data.length));
			System.arraycopy(readData[trackNo], 0, data, 0, count);
			return count;
		}
	}

	private static int checkRead(int trackNo) {
		if (!opened) {
			return ERR_NOT_OPENED;
		}
		if (trackNo < 0 || trackNo >= TRACK_COUNT) {
			return ERR_INVALID;
		}
		return readData == null ? ERR_NO_DATA : 0;
	}

	/**
	 * A person swipes a card: the tracks 1 to 3 (null for a blank track), and for each track that
	 * cannot be read its hardware error code (e.g. -83 LRC, -84 parity, -85 no stripe; 0 when it
	 * reads). Answers false when the reader is closed and so reads nothing.
	 */
	public static boolean swipe(byte[] track1, byte[] track2, byte[] track3, int... hardErrors) {
		byte[][] tracks = { track1, track2, track3 };
		byte[][] data = new byte[TRACK_COUNT][];
		int[] errors = new int[TRACK_COUNT];
		for (int i = 0; i < TRACK_COUNT; i++) {
			int hard = hardErrors != null && i < hardErrors.length ? hardErrors[i] : 0;
			if (hard < -0xFF || hard > 0) {
				throw new IllegalArgumentException("hardware error code out of range: " + hard);
			}
			errors[i] = hard * 0x100;
			data[i] = hard < 0 ? null : tracks[i] == null ? new byte[0] : tracks[i].clone();
		}
		synchronized (LOCK) {
			if (!opened) {
				return false;
			}
			pendingData = data;
			pendingError = errors;
			LOCK.notifyAll();
			return true;
		}
	}
}
