/*
 * Static helpers that read BCD amounts, strip F padding, cut the card number out of track 2, and
 * sleep.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

/**
 * Small helpers for amounts, track 2 and waiting.
 */
public class AppUtil {

	/** A BCD amount (n12 in 6 bytes) as a number: 00 00 00 01 23 45 gives 12345. */
	public static int toAmount(byte[] bcd) {
		// The hex text of BCD reads as the decimal digits; a nibble above 9 makes parseLong throw,
		// and amounts past int range wrap in the cast.
		return (int) Long.parseLong(EmvByteUtil.arrayToHexStr(bcd));
	}

	/** Drops the trailing 'F' padding characters. */
	public static byte[] removeTailF(byte[] ascii) {
		int n = ascii.length;
		// Only trailing F characters go, so an all-F input gives an empty array.
		while (n > 0 && (ascii[n - 1] == 'F' || ascii[n - 1] == 'f')) {
			n--;
		}
		byte[] out = new byte[n];
		System.arraycopy(ascii, 0, out, 0, n);
		return out;
	}

	/** The card number: track 2 up to its separator ('D' or '='). */
	public static String getCardNoFromTrack2(String track2) {
		// Without a separator the whole string comes back unchanged.
		for (int i = 0; i < track2.length(); i++) {
			char c = track2.charAt(i);
			if (c == 'D' || c == 'd' || c == '=') {
				return track2.substring(0, i);
			}
		}
		return track2;
	}

	/** Sleeps; an interrupt only ends this sleep early. */
	public static void trySleep(long ms) {
		// After an early wake the thread's interrupt status stays cleared.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
