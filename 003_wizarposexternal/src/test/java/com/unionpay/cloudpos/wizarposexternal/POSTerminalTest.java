/*
 * Checks the POSTerminal obtained for the Robolectric application in three ways: its device
 * registry, its spec lookups, and the reflective driver call that the devices go through. The
 * listing, the existence check and getDevice all agree on the same thirteen names. An unknown name
 * gives false or null and does not throw. Each test reads the terminal through the field, and no
 * state passes between the tests here.
 */
package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unionpay.cloudpos.ext.pinpad.PINPadDeviceExt;
import com.unionpay.cloudpos.fingerprint.FingerprintDevice;
import com.unionpay.cloudpos.hsm.HSMDevice;
import com.unionpay.cloudpos.wizarposexternal.cashdrawer.CashDrawerDevice;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.common.Reflect;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVDevice;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.led.LEDDevice;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRDevice;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDevice;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.SecondaryDisplayDevice;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortDevice;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POSTerminalTest {

	/**
	 * The other device tests in this suite get their devices the same way, from
	 * POSTerminal.getInstance with the Robolectric application as context.
	 */
	private final POSTerminal terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void listsEveryDeviceItServes() {
		// Order matters here: assertArrayEquals compares position by position, so listDevices must
		// return the names in exactly this order, not just the same set.
		String[] names = { DeviceName.CASH_DRAWER, DeviceName.HSM, DeviceName.ID_CARD_READER, DeviceName.LED,
				DeviceName.MSR, DeviceName.PINPAD, DeviceName.PRINTER, DeviceName.RF_CARD_READER,
				DeviceName.SECONDARY_DISPLAY, DeviceName.SERIALPORT, DeviceName.SMARTCARD_READER,
				DeviceName.FINGERPRINT, DeviceName.EMV };
		assertArrayEquals(names, terminal.listDevices());
		for (String name : names) {
			assertTrue(name, terminal.isDeviceExist(name));
		}
		// A name outside the list, here a camera, is reported as absent and raises no error.
		assertFalse(terminal.isDeviceExist("cloudpos.device.camera"));
	}

	@Test
	public void getDeviceGivesEachFamilyItsOwnType() {
		// Each name maps to its own interface type. The PIN pad name yields PINPadDeviceExt, and
		// the PIN pad test relies on that when it casts.
		assertTrue(terminal.getDevice(DeviceName.CASH_DRAWER) instanceof CashDrawerDevice);
		assertTrue(terminal.getDevice(DeviceName.HSM) instanceof HSMDevice);
		assertTrue(terminal.getDevice(DeviceName.ID_CARD_READER) instanceof IDCardReaderDevice);
		assertTrue(terminal.getDevice(DeviceName.LED) instanceof LEDDevice);
		assertTrue(terminal.getDevice(DeviceName.MSR) instanceof MSRDevice);
		assertTrue(terminal.getDevice(DeviceName.PINPAD) instanceof PINPadDeviceExt);
		assertTrue(terminal.getDevice(DeviceName.PRINTER) instanceof PrinterDevice);
		assertTrue(terminal.getDevice(DeviceName.RF_CARD_READER) instanceof RFCardReaderDevice);
		assertTrue(terminal.getDevice(DeviceName.SECONDARY_DISPLAY) instanceof SecondaryDisplayDevice);
		assertTrue(terminal.getDevice(DeviceName.SERIALPORT) instanceof SerialPortDevice);
		assertTrue(terminal.getDevice(DeviceName.SMARTCARD_READER) instanceof SmartCardReaderDevice);
		assertTrue(terminal.getDevice(DeviceName.FINGERPRINT) instanceof FingerprintDevice);
		assertTrue(terminal.getDevice(DeviceName.EMV) instanceof EMVDevice);
		// getDevice returns null for an unknown name, so a caller that casts the result must check
		// it first.
		assertNull(terminal.getDevice("cloudpos.device.camera"));
	}

	@Test
	public void specsDescribeTheTerminalAndItsDevices() {
		PrinterDeviceSpec printer = (PrinterDeviceSpec) terminal.getDeviceSpec(DeviceName.PRINTER);
		// Paper width index 0 reports 384 dots, and the printer test's centered bitmap offset
		// follows from this width.
		assertEquals(384, printer.getWidth(0));
		assertNull(terminal.getDeviceSpec("cloudpos.device.camera"));
		TerminalSpec spec = terminal.getTerminalSpec();
		assertEquals("ROBOLECTRIC", spec.getModel());
		assertEquals(1, spec.getJavaSDKVersionCode());
	}

	@Test
	public void reflectReachesADriverByNameOnlyWhenOpened() throws DeviceException {
		Class<?>[] none = new Class[0];
		// Passing true lets the call reach the driver named CashDrawerInterface by its bare name,
		// and open and close with no arguments each return 0.
		assertEquals(0, Reflect.invokeNativeMethod(true, "CashDrawerInterface", "open", none, new Object[0]));
		assertEquals(0, Reflect.invokeNativeMethod(true, "CashDrawerInterface", "close", none, new Object[0]));
		try {
			// With false the same call fails with code -1, the code the device tests also see when
			// a device is used before open.
			Reflect.invokeNativeMethod(false, "CashDrawerInterface", "open", none, new Object[0]);
			fail();
		} catch (DeviceException e) {
			assertEquals(-1, e.getCode());
		}
	}
}
