package com.cloudpos.jniinterface;

/**
 * Plain stand-in, written for this project, for the terminal's cash drawer driver: counts the
 * drawer kicks so they can be read back. Results follow the driver's convention: 0 or more success,
 * -255 not opened, -254 already opened.
 */
public class CashDrawerInterface {

	private static boolean opened;
	private static int kickCount;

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
		return 0;
	}

	public static synchronized int kickOut() {
		if (!opened) {
			return -255;
		}
		// Only counts here; a real drawer driver physically opens the drawer.
		kickCount++;
		return 0;
	}

	/**
	 * How many times the drawer has been opened.
	 */
	public static synchronized int getKickCount() {
		return kickCount;
	}
}
