package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.hsm.HSMDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.led.LEDDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.SecondaryDisplayDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortDeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderDeviceSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceSpecTest {

	private final POSTerminal terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void eachSpecDescribesItsDevice() {
		assertArrayEquals(new int[] { 1 }, ((HSMDeviceSpec) terminal.getDeviceSpec(DeviceName.HSM)).getAlgorithms());
		LEDDeviceSpec led = (LEDDeviceSpec) terminal.getDeviceSpec(DeviceName.LED);
		assertEquals(4, led.getCounts());
		assertTrue(led.canQuickBlink(3) && led.canSlowBlink(0));
		assertFalse(led.canQuickBlink(4) || led.canSlowBlink(-1));
		assertArrayEquals(new byte[] { 0x08 }, led.getColors(0));
		assertArrayEquals(new byte[] { 0x01 }, led.getColors(3));
		assertNull(led.getColors(4));
		PrinterDeviceSpec printer = (PrinterDeviceSpec) terminal.getDeviceSpec(DeviceName.PRINTER);
		assertEquals(24, printer.getBaseFontHeight(0));
		assertEquals(9, printer.getBarCodeFormat(0).length);
		assertTrue(printer.canSetDensity(0));
		assertFalse(printer.canCutPaper(0) || printer.canSetDensity(1));
		assertNull(printer.getBarCodeFormat(1));
		RFCardReaderDeviceSpec rf = (RFCardReaderDeviceSpec) terminal.getDeviceSpec(DeviceName.RF_CARD_READER);
		assertFalse(rf.isRemovable());
		assertEquals(4, rf.getSupportedModes().length);
		SecondaryDisplayDeviceSpec display = (SecondaryDisplayDeviceSpec) terminal
				.getDeviceSpec(DeviceName.SECONDARY_DISPLAY);
		assertEquals(480, display.getWidth());
		assertEquals(800, display.getHeight());
		SmartCardReaderDeviceSpec smart = (SmartCardReaderDeviceSpec) terminal
				.getDeviceSpec(DeviceName.SMARTCARD_READER);
		assertEquals(4, smart.getCounts());
		assertTrue(smart.canRemovable(0));
		assertFalse(smart.canRemovable(1));
		assertTrue(terminal.getDeviceSpec(DeviceName.CASH_DRAWER) instanceof DeviceSpec);
		assertTrue(terminal.getDeviceSpec(DeviceName.MSR) instanceof DeviceSpec);
		assertTrue(terminal.getDeviceSpec(DeviceName.ID_CARD_READER) instanceof DeviceSpec);
	}

	@Test
	public void pinPadAndSerialPortSpecsFollowTheModel() {
		PINPadDeviceSpec pinpad = (PINPadDeviceSpec) terminal.getDeviceSpec(DeviceName.PINPAD);
		SerialPortDeviceSpec serial = (SerialPortDeviceSpec) terminal.getDeviceSpec(DeviceName.SERIALPORT);
		assertEquals(1, pinpad.getCounts());
		assertFalse(pinpad.isInternal(0) || pinpad.canGetRandom(0) || pinpad.canShowText(1));
		assertTrue(pinpad.canShowText(0));
		assertEquals(0, serial.getCounts());

		ShadowSystemProperties.override("ro.product.model", "WIZARHAND_Q1");
		assertTrue(pinpad.isInternal(0));
		assertFalse(pinpad.isInternal(1));
		ShadowSystemProperties.override("ro.product.model", "WizarPOS 1");
		assertEquals(1, serial.getCounts());
	}
}
