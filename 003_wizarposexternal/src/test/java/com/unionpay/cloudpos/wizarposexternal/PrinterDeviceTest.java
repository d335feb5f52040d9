/*
 * Drives the printer through open, formatted text, a centered bitmap, barcodes, raw ESC commands,
 * a cut and status queries, and compares the exact ESC/POS bytes that reach PrinterInterface.
 * PrinterInterface.tearOff returns the bytes sent since its previous call, so each assertion
 * covers only the calls just before it. The device and the paper-out flag outlive a test, so
 * tearDown closes the printer, clears the flag and discards any pending bytes.
 */
package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cloudpos.jniinterface.PrinterInterface;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.printer.Format;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterDeviceTest {

	// ESC E 0, GS B 0, ESC { 0, FS M 0, ESC M 0, ESC a 0: the defaults sent before a formatted print
	private static final int[] DEFAULTS = { 0x1B, 0x45, 0, 0x1D, 0x42, 0, 0x1B, 0x7B, 0, 0x1C, 0x4D, 0, 0x1B, 0x4D, 0,
			0x1B, 0x61, 0 };

	private final PrinterDevice printer = (PrinterDevice) POSTerminal
			.getInstance(RuntimeEnvironment.getApplication()).getDevice(DeviceName.PRINTER);

	@After
	public void tearDown() {
		try {
			// Close throws when a test left the printer closed, as the refusal test can, and that
			// case is ignored.
			printer.close();
		} catch (DeviceException notOpen) {
		}
		PrinterInterface.setPaperOut(false);
		PrinterInterface.tearOff();
	}

	/**
	 * ByteArrayOutputStream.write keeps only the low byte of each int, so values such as 0xBA need
	 * no casts.
	 */
	static byte[] bytes(int[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] part : parts) {
			for (int b : part) {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void printsAReceiptOnPaper() throws Exception {
		ShadowSystemProperties.override("ro.product.model", "WIZARPOS_1");
		printer.open();
		// Opening sends only ESC @, the initialise command.
		assertArrayEquals(bytes(new int[] { 0x1B, 0x40 }), PrinterInterface.tearOff());

		Format format = new Format();
		format.setParameter("bold", "true");
		format.setParameter("size", "LARGE");
		format.setParameter("align", "center");
		printer.printlnText(format, "合计");
		// After the six defaults, the format adds ESC E 1 for bold, GS ! 0x11 for double width and
		// height, and ESC a 1 for center, followed by the text bytes and a line feed.
		assertArrayEquals(bytes(DEFAULTS, new int[] { 0x1B, 0x45, 1, 0x1D, 0x21, 0x11, 0x1B, 0x61, 1, 0xBA, 0xCF, 0xBC,
				0xC6, 0x0A }), PrinterInterface.tearOff());

		Bitmap logo = Bitmap.createBitmap(200, 1, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.WHITE);
		logo.setPixel(0, 0, Color.BLACK);
		logo.setPixel(199, 0, Color.BLACK);
		Format center = new Format();
		center.setParameter("align", "CENTER");
		// Center alignment is not sent as ESC a here; it is laid into the raster image as left
		// padding. The image comes between two line feeds.
		printer.printBitmap(center, logo);
		// GS v 0, 37 bytes (292 dots) by 1 line; dots 92 and 291 are black
		int[] image = new int[8 + 37];
		System.arraycopy(new int[] { 0x1D, 0x76, 0x30, 0, 37, 0, 1, 0 }, 0, image, 0, 8);
		// Dot 92 falls in byte 92 / 8 = 11 at bit 92 % 8 = 4 from the top, giving 0x08. Dot 291
		// falls in byte 36 at bit 3, giving 0x10. The 92-dot offset equals (384 - 200) / 2.
		image[8 + 11] = 0x08;
		image[8 + 36] = 0x10;
		assertArrayEquals(bytes(DEFAULTS, new int[] { 0x0A }, image, new int[] { 0x0A }), PrinterInterface.tearOff());

		printer.printBarcode(null, 8, "No.1");
		printer.printBarcode(null, 0, "12");
		// Type 8 becomes GS k 73 with a length byte before the data. Type 0 becomes GS k 0 with
		// the data ended by a NUL. With a null format, no defaults come before either barcode.
		assertArrayEquals(bytes(new int[] { 0x1D, 0x6B, 73, 4, 'N', 'o', '.', '1', 0x1D, 0x6B, 0, '1', '2', 0 }),
				PrinterInterface.tearOff());

		byte[] feed = { 0x1B, 0x64, 3 };
		// sendESCCommand passes the bytes through unchanged and returns how many it sent.
		assertEquals(3, printer.sendESCCommand(feed));
		printer.cutPaper();
		assertArrayEquals(bytes(new int[] { 0x1B, 0x64, 3, 0x1D, 0x56, 0 }), PrinterInterface.tearOff());

		// queryStatus reports 0 with paper present and 1 once the interface is flagged paper-out.
		assertEquals(0, printer.queryStatus());
		PrinterInterface.setPaperOut(true);
		assertEquals(1, printer.queryStatus());
		printer.close();
	}

	@Test
	public void refusesToPrintBeforeOpenOrABadBarcode() throws Exception {
		try {
			printer.printlnText("x");
			fail();
		} catch (DeviceException e) {
			assertEquals(-1, e.getCode());
		}
		printer.open();
		// Discards the ESC @ from open, so the final check sees only what the refused barcodes
		// might have sent.
		PrinterInterface.tearOff();
		char[] tooLong = new char[128];
		Arrays.fill(tooLong, '1');
		// Barcode type 9, and type 0 with 128 characters, are both refused with -7.
		for (Object[] bad : new Object[][] { { 9, "123" }, { 0, new String(tooLong) } }) {
			try {
				printer.printBarcode(null, (Integer) bad[0], (String) bad[1]);
				fail();
			} catch (DeviceException e) {
				assertEquals(-7, e.getCode());
			}
		}
		// Neither refused barcode sent any bytes, so the checks happen before anything reaches the
		// driver.
		assertEquals(0, PrinterInterface.tearOff().length);
	}
}
