/*
 * Plain stand-in for the terminal's ID card photo decoder (a native library), written for this
 * project. It cannot decode the card's real photo format; it draws a grey mosaic from the bytes.
 */
package com.synjones.bluetooth;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the whole input file into memory and builds the BMP header and the bottom-up,
 * four-byte-padded pixel rows in one little-endian buffer. It then writes that buffer out in a
 * single call; any read or write failure becomes a negative return code.
 */
public class DecodeWlt {

	private static final int WIDTH = 102;
	private static final int HEIGHT = 126;
	/** The photo bytes are laid out as GRID x GRID grey cells stretched over the picture. */
	private static final int GRID = 32;

	/**
	 * Writes a 102 x 126 24-bit BMP to bmpPath computed from the bytes at wltPath. Answers 1 when
	 * done, -2 when the .wlt file cannot be read, -22 when it is empty, -5 when the BMP cannot be
	 * written.
	 */
	public static int Wlt2Bmp(String wltPath, String bmpPath) {
		byte[] wlt;
		try {
			wlt = Files.readAllBytes(Paths.get(wltPath));
		} catch (IOException | RuntimeException e) {
			return -2;
		}
		if (wlt.length == 0) {
			return -22;
		}
		int row = (WIDTH * 3 + 3) & ~3;
		int size = 54 + row * HEIGHT;
		ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54);
		bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(row * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
		// Rows are stored bottom-up.
		for (int y = HEIGHT - 1; y >= 0; y--) {
			for (int x = 0; x < WIDTH; x++) {
				byte grey = wlt[(y * GRID / HEIGHT * GRID + x * GRID / WIDTH) % wlt.length];
				bmp.put(grey).put(grey).put(grey);
			}
			bmp.position(bmp.position() + row - WIDTH * 3);
		}
		try {
			Files.write(Paths.get(bmpPath), bmp.array());
		} catch (IOException | RuntimeException e) {
			return -5;
		}
		return 1;
	}
}
