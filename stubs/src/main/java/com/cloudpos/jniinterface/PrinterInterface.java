package com.cloudpos.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Plain stand-in, written for this project, for the terminal's thermal printer driver: what is
 * written between begin and end goes on the paper in order, and a person can tear it off to read
 * it. Results: 0 or more success, -255 not opened (or write outside begin/end), -254 already
 * opened.
 */
public class PrinterInterface {

	private static boolean opened;
	private static boolean begun;
	private static boolean paperOut;
	private static final ByteArrayOutputStream paper = new ByteArrayOutputStream();

	public static synchronized int open() {
		if (opened) {
			return -254;
		}
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		if (!opened) {
			return -255;
		}
		opened = false;
		begun = false;
		return 0;
	}

	public static synchronized int begin() {
		if (!opened) {
			return -255;
		}
		begun = true;
		return 0;
	}

	public static synchronized int end() {
		if (!opened) {
			return -255;
		}
		begun = false;
		return 0;
	}

	/**
	 * Puts the first length bytes on the paper and answers how many were written.
	 */
	public static synchronized int write(byte[] data, int length) {
		if (!opened || !begun) {
			return -255;
		}
		// The bytes are only kept as written. Control sequences in them are not carried out,
		// unlike a real printer. Nothing here stops a write while setPaperOut(true) holds.
		paper.write(data, 0, length);
		return length;
	}

	/**
	 * 0 with paper, 1 without.
	 */
	public static synchronized int queryStatus() {
		if (!opened) {
			return -255;
		}
		return paperOut ? 1 : 0;
	}

	/**
	 * A person takes the paper roll out (true) or puts it back (false).
	 */
	public static synchronized void setPaperOut(boolean out) {
		paperOut = out;
	}

	/**
	 * A person tears off what has been printed: the bytes since the last tear, in order.
	 */
	public static synchronized byte[] tearOff() {
		byte[] printed = paper.toByteArray();
		paper.reset();
		return printed;
	}
}
