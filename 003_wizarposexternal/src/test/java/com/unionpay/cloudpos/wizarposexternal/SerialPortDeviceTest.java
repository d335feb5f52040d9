/*
 * Exercises the serial port through open, parameter changes, offset writes and timed reads, with a
 * second thread feeding data in through SerialPortInterface. Sent bytes pile up in the interface
 * until takeSent drains them. Reads return a SerialPortOperationResult whose code is 1 with data,
 * -4 on timeout and 2 when cancelled. A cancelled read leaves later reads working.
 */
package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudpos.jniinterface.SerialPortInterface;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortDevice;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortOperationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SerialPortDeviceTest {

	private final SerialPortDevice port = (SerialPortDevice) POSTerminal
			.getInstance(RuntimeEnvironment.getApplication()).getDevice(DeviceName.SERIALPORT);

	@Before
	public void setUp() {
		// Drains bytes written by earlier tests, because takeSent hands back and clears everything
		// sent so far.
		SerialPortInterface.takeSent();
	}

	@After
	public void tearDown() {
		try {
			// Some tests already close the port, and a second close throws, which is ignored here.
			port.close();
		} catch (DeviceException notOpen) {
		}
	}

	@Test
	public void talksToADeviceOnTheLine() throws Exception {
		ShadowSystemProperties.override("ro.product.model", "WIZARHAND_Q1");
		// With the model set to WIZARHAND_Q1, opening port 0 selects the interface port name
		// WIZARHANDQ1.
		port.open(0);
		assertEquals("WIZARHANDQ1", SerialPortInterface.getPortName());
		port.changeSerialPortParams(115200, 3, 0, 0);
		assertEquals(115200, SerialPortInterface.getBaudrate());
		assertEquals(115200, port.getBaudRate());
		port.write(new byte[] { 0x02, 'H', 'I', 0x03 }, 0, 4);
		assertArrayEquals(new byte[] { 0x02, 'H', 'I', 0x03 }, SerialPortInterface.takeSent());
		// Offset 4 and length 4 send only the second frame of the eight-byte buffer.
		port.write(new byte[] { 0x02, 'H', 'I', 0x03, 0x02, 'Y', 'O', 0x03 }, 4, 4);
		assertArrayEquals(new byte[] { 0x02, 'Y', 'O', 0x03 }, SerialPortInterface.takeSent());

		// The sender waits 50 ms so the read below is already blocked when the bytes arrive.
		Thread person = new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			SerialPortInterface.receive(new byte[] { 0x06, 'O', 'K' });
		});
		person.start();
		// Up to 16 bytes are allowed within 2000 ms, yet the three received bytes come back with
		// code 1.
		SerialPortOperationResult result = port.waitForRead(16, 2000);
		person.join();
		assertEquals(1, result.getResultCode());
		assertArrayEquals(new byte[] { 0x06, 'O', 'K' }, result.getData());
		port.close();
		assertEquals(null, SerialPortInterface.getPortName());
	}

	@Test
	public void refusesUnsupportedOrInvalidDataBits() throws Exception {
		port.open();
		// Each pair is a data-bits value and the code it fails with: 2 gives -2 and 5 gives -7.
		for (int[] bitsAndCode : new int[][] { { 2, -2 }, { 5, -7 } }) {
			try {
				port.changeSerialPortParams(9600, bitsAndCode[0], 0, 0);
				fail();
			} catch (DeviceException e) {
				assertEquals(bitsAndCode[1], e.getCode());
			}
		}
	}

	@Test
	public void readTimesOutAndAReadAfterACancelledOneGetsItsData() throws Exception {
		port.open();
		// With nothing received, the read waits out its 150 ms and returns code -4 with no data.
		SerialPortOperationResult timedOut = port.waitForRead(8, 150);
		assertEquals(-4, timedOut.getResultCode());
		assertEquals(0, timedOut.getDataLength());

		SerialPortOperationResult[] cancelled = new SerialPortOperationResult[1];
		Thread reader = new Thread(() -> {
			try {
				cancelled[0] = port.waitForRead(8, 300);
			} catch (DeviceException e) {
			}
		});
		reader.start();
		// cancelRequest throws until the reader's read is pending, so it is retried every 5 ms. At
		// most about 50 tries fit well inside the reader's 300 ms, so the cancel, not the timeout,
		// ends that read.
		for (int i = 0;; i++) {
			try {
				port.cancelRequest();
				break;
			} catch (DeviceException notReadingYet) {
				assertTrue(i < 50);
				Thread.sleep(5);
			}
		}
		reader.join();
		assertEquals(2, cancelled[0].getResultCode());

		// Bytes that arrive after the cancel go to the next read, which shows the port still
		// works.
		SerialPortInterface.receive(new byte[] { 'O', 'K' });
		SerialPortOperationResult next = port.waitForRead(8, 300);
		assertEquals(1, next.getResultCode());
		assertArrayEquals(new byte[] { 'O', 'K' }, next.getData());
	}
}
