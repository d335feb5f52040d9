package com.cloudpos.jniinterface;

/**
 * Plain stand-in, written for this project, for the driver of the terminal's 480 x 800 customer
 * display: it keeps the background colour, the last picture and the beeps so they can be read
 * back. Results: 0 success, -255 not opened, -254 already opened, -22 a picture that does not fit
 * the screen or whose data does not hold width x height x 4 bytes.
 */
public class SecondaryDisplayInterface {

	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	private static final int DEFAULT_BACKGROUND = 0xFFFFFFFF;

	private static boolean opened;
	private static int background = DEFAULT_BACKGROUND;
	private static int[] pictureBounds;
	private static byte[] pictureData;
	private static int beepCount;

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

	public static synchronized int setBackground(int color) {
		if (!opened) {
			return -255;
		}
		background = color;
		return 0;
	}

	public static synchronized int writePicture(int x, int y, int width, int height, byte[] data, int length) {
		if (!opened) {
			return -255;
		}
		if (x + width > WIDTH || y + height > HEIGHT || length != width * height * 4 || data.length < length) {
			return -22;
		}
		// Only the last picture is kept, so an earlier one is gone from getPictureData even where
		// the new one does not cover it. A real screen keeps showing those pixels.
		pictureBounds = new int[] { x, y, width, height };
		pictureData = new byte[length];
		System.arraycopy(data, 0, pictureData, 0, length);
		return 0;
	}

	public static synchronized int buzzerBeep() {
		if (!opened) {
			return -255;
		}
		beepCount++;
		return 0;
	}

	/**
	 * Clears the picture and the background colour.
	 */
	public static synchronized int displayDefaultScreen() {
		if (!opened) {
			return -255;
		}
		background = DEFAULT_BACKGROUND;
		pictureBounds = null;
		pictureData = null;
		return 0;
	}

	public static synchronized int getBackground() {
		return background;
	}

	/**
	 * x, y, width and height of the picture on the screen, or null when none is shown.
	 */
	public static synchronized int[] getPictureBounds() {
		return pictureBounds;
	}

	/**
	 * The picture's pixels as written, 4 bytes a pixel, or null when none is shown.
	 */
	public static synchronized byte[] getPictureData() {
		return pictureData;
	}

	public static synchronized int getBeepCount() {
		return beepCount;
	}
}
