/*
 * Builds ESC/POS command byte arrays for the terminal's printer. Each method returns a new array,
 * so callers can concatenate or change one without touching another. The int argument is cast to a
 * single byte, so only its low eight bits reach the printer.
 */
package com.unionpay.cloudpos.wizarposexternal.printer.impl;

/**
 * ESC/POS commands of the terminal's printer. Flags n are 0 off, 1 on.
 */
public class PrinterCommand {

	/**
	 * Prefix bytes of the ESC, FS and GS command families that the builders below start with.
	 */
	private static final byte ESC = 0x1B;
	private static final byte FS = 0x1C;
	private static final byte GS = 0x1D;

	/**
	 * ESC @: back to the printer's power-on settings.
	 */
	public static byte[] getCmdClear() {
		return new byte[] { ESC, 0x40 };
	}

	public static byte[] getCmdLf() {
		// A bare line feed prints the buffered line and advances the paper.
		return new byte[] { 0x0A };
	}

	/**
	 * GS V 0: full cut.
	 */
	public static byte[] getCmdCutPaper() {
		return new byte[] { GS, 0x56, 0x00 };
	}

	/**
	 * ESC E n: emphasized.
	 */
	public static byte[] getCmdBold(int n) {
		return new byte[] { ESC, 0x45, (byte) n };
	}

	/**
	 * GS B n: white on black.
	 */
	public static byte[] getCmdReverse(int n) {
		return new byte[] { GS, 0x42, (byte) n };
	}

	/**
	 * ESC { n: upside down.
	 */
	public static byte[] getCmdInversion(int n) {
		return new byte[] { ESC, 0x7B, (byte) n };
	}

	/**
	 * FS M n: the small Chinese font (n 1) or the standard one (n 0).
	 */
	public static byte[] getCmdSmallFontCN(int n) {
		return new byte[] { FS, 0x4D, (byte) n };
	}

	/**
	 * ESC M n: the small Latin font B (n 1) or font A (n 0).
	 */
	public static byte[] getCmdSmallFontEN(int n) {
		return new byte[] { ESC, 0x4D, (byte) n };
	}

	/**
	 * GS ! n: width times in the high nibble, height times in the low one, less one; 0x11 is
	 * double width and height.
	 */
	public static byte[] getCmdFontSize(int n) {
		// For example n 0x12 gives double width and triple height: high nibble 1 plus one, low
		// nibble 2 plus one.
		return new byte[] { GS, 0x21, (byte) n };
	}

	/**
	 * ESC a n: 0 left, 1 centre, 2 right.
	 */
	public static byte[] getCmdAlignType(int n) {
		return new byte[] { ESC, 0x61, (byte) n };
	}

	/**
	 * GS k m: the barcode system m, then the data.
	 */
	public static byte[] getBarcode(int m) {
		// Only the command header; the caller appends the barcode data in the form system m
		// requires.
		return new byte[] { GS, 0x6B, (byte) m };
	}

	/**
	 * GS H n: human-readable text 0 none, 1 above, 2 below, 3 both.
	 */
	public static byte[] getBarcodeHRILocation(int n) {
		return new byte[] { GS, 0x48, (byte) n };
	}
}
