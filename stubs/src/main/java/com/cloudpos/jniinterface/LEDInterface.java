package com.cloudpos.jniinterface;

/**
 * Plain stand-in, written for this project, for the terminal's LED driver: four LEDs that are on
 * or off, and how often each was switched on. Results: 0 or more success, -255 not opened, -254
 * already opened, -22 no such LED.
 */
public class LEDInterface {

	private static final int LED_COUNT = 4;
	private static boolean opened;
	private static final boolean[] on = new boolean[LED_COUNT];
	private static final int[] switchOnCount = new int[LED_COUNT];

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

	/**
	 * 1 on, 0 off.
	 */
	public static synchronized int getStatus(int index) {
		int result = check(index);
		return result < 0 ? result : (on[index] ? 1 : 0);
	}

	public static synchronized int turnOn(int index) {
		int result = check(index);
		if (result == 0 && !on[index]) {
			on[index] = true;
			switchOnCount[index]++;
		}
		return result;
	}

	public static synchronized int turnOff(int index) {
		int result = check(index);
		if (result == 0) {
			on[index] = false;
		}
		return result;
	}

	/**
	 * How many times the LED has gone from off to on.
	 */
	public static synchronized int getSwitchOnCount(int index) {
		return switchOnCount[index];
	}

	private static int check(int index) {
		if (!opened) {
			return -255;
		}
		return index < 0 || index >= LED_COUNT ? -22 : 0;
	}
}
