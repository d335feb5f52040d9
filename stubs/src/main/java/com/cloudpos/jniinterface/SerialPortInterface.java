package com.cloudpos.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Plain stand-in, written for this project, for the terminal's serial port driver: bytes written
 * are kept for reading back, and read blocks until a person's bytes arrive on the line or the
 * timeout passes. Results: 0 or more success (read and write give the byte count), -255 not
 * opened, -254 already opened, -22 bad argument, -110 time-out.
 */
public class SerialPortInterface {

	private static final Object line = new Object();
	private static String portName;
	private static int baudrate;
	private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private static final ByteArrayOutputStream arrived = new ByteArrayOutputStream();

	public static int open(String name) {
		synchronized (line) {
			if (portName != null) {
				return -254;
			}
			portName = name;
			return 0;
		}
	}

	public static int close() {
		synchronized (line) {
			if (portName == null) {
				return -255;
			}
			portName = null;
			return 0;
		}
	}

	public static int setBaudrate(int rate) {
		synchronized (line) {
			if (portName == null) {
				return -255;
			}
			if (rate <= 0) {
				return -22;
			}
			// The rate is only stored. Bytes still pass at once, with none of the transmission
			// time a real line at this rate would take.
			baudrate = rate;
			return 0;
		}
	}

	/**
	 * Sends len bytes of data from offset.
	 */
	public static int write(byte[] data, int offset, int len) {
		synchronized (line) {
			if (portName == null) {
				return -255;
			}
			if (offset + len > data.length) {
				return -22;
			}
			sent.write(data, offset, len);
			return len;
		}
	}

	/**
	 * Waits up to timeout ms for bytes, then takes at most length of them into buffer.
	 */
	public static int read(byte[] buffer, int length, int timeout) {
		synchronized (line) {
			if (portName == null) {
				return -255;
			}
			long end = System.currentTimeMillis() + timeout;
			while (arrived.size() == 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return -110;
				}
				try {
					line.wait(left);
				} catch (InterruptedException e) {
					return -4;
				}
			}
			byte[] bytes = arrived.toByteArray();
			int count = Math.min(length, bytes.length);
			System.arraycopy(bytes, 0, buffer, 0, count);
			arrived.reset();
			arrived.write(bytes, count, bytes.length - count);
			return count;
		}
	}

	/**
	 * Bytes a person's device sends to the terminal.
	 */
	public static void receive(byte[] bytes) {
		synchronized (line) {
			arrived.write(bytes, 0, bytes.length);
			line.notifyAll();
		}
	}

	/**
	 * The bytes the terminal has sent since the last call.
	 */
	public static byte[] takeSent() {
		synchronized (line) {
			byte[] bytes = sent.toByteArray();
			sent.reset();
			return bytes;
		}
	}

	public static String getPortName() {
		synchronized (line) {
			return portName;
		}
	}

	public static int getBaudrate() {
		synchronized (line) {
			return baudrate;
		}
	}
}
