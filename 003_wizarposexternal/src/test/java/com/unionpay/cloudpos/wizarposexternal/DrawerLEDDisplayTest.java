package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cloudpos.jniinterface.CashDrawerInterface;
import com.cloudpos.jniinterface.LEDInterface;
import com.cloudpos.jniinterface.SecondaryDisplayInterface;
import com.unionpay.cloudpos.wizarposexternal.cashdrawer.CashDrawerDevice;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.led.LEDDevice;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.SecondaryDisplayDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerLEDDisplayTest {

	private final POSTerminal terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());
	private final CashDrawerDevice drawer = (CashDrawerDevice) terminal.getDevice(DeviceName.CASH_DRAWER);
	private final LEDDevice led = (LEDDevice) terminal.getDevice(DeviceName.LED);
	private final SecondaryDisplayDevice display = (SecondaryDisplayDevice) terminal
			.getDevice(DeviceName.SECONDARY_DISPLAY);

	@After
	public void tearDown() {
		for (Device device : new Device[] { drawer, led, display }) {
			try {
				device.close();
			} catch (DeviceException notOpen) {
			}
		}
	}

	@Test
	public void kicksOutTheDrawer() throws Exception {
		drawer.open();
		int kicks = CashDrawerInterface.getKickCount();
		drawer.kickOut();
		assertEquals(kicks + 1, CashDrawerInterface.getKickCount());
		drawer.close();
	}

	@Test
	public void switchesAndBlinksAnLED() throws Exception {
		led.open(2);
		assertEquals(2, led.getLogicalID());
		led.turnOn();
		assertEquals(1, led.getStatus());
		led.turnOff();
		assertEquals(0, led.getStatus());
		int switchedOn = LEDInterface.getSwitchOnCount(2);
		led.blink(10, 10, 3);
		assertEquals(switchedOn + 3, LEDInterface.getSwitchOnCount(2));
		assertEquals(0, led.getStatus());
		led.close();
	}

	@Test
	public void cancelOrCloseEndsABackgroundBlinkWithTheLEDOff() throws Exception {
		led.open(3);
		led.startBlink(50, 50, 1000);
		waitUntilOn(3);
		led.cancelBlink();
		long end = System.currentTimeMillis() + 1000;
		while (true) {
			try {
				led.getStatus();
				break;
			} catch (DeviceException blinking) {
				assertEquals(-3, blinking.getCode());
				assertTrue("blink goes on after cancel", System.currentTimeMillis() < end);
				Thread.sleep(5);
			}
		}
		led.turnOff();

		led.startBlink(50, 50, 1000);
		waitUntilOn(3);
		led.close();
		int switchedOn = LEDInterface.getSwitchOnCount(3);
		led.open(3);
		assertEquals(0, led.getStatus());
		Thread.sleep(120);
		assertEquals(switchedOn, LEDInterface.getSwitchOnCount(3));
	}

	private static void waitUntilOn(int id) throws InterruptedException {
		for (int i = 0; LEDInterface.getStatus(id) != 1; i++) {
			assertTrue(i < 500);
			Thread.sleep(2);
		}
	}

	@Test
	public void refusesAnUnknownOrTwiceOpenedLED() throws Exception {
		try {
			led.open(4);
			fail();
		} catch (DeviceException e) {
			assertEquals(-7, e.getCode());
		}
		led.open(0);
		try {
			led.open(0);
			fail();
		} catch (DeviceException e) {
			assertEquals(-1, e.getCode());
		}
	}

	@Test
	public void showsPicturesOnTheCustomerDisplay() throws Exception {
		display.open();
		display.setBackgroundColor(0xFF336699);
		assertEquals(0xFF336699, SecondaryDisplayInterface.getBackground());
		Bitmap picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		picture.setPixel(0, 0, Color.WHITE); // and a transparent pixel: the same bytes in any channel order
		display.display(picture, 10, 20);
		assertArrayEquals(new int[] { 10, 20, 2, 1 }, SecondaryDisplayInterface.getPictureBounds());
		assertArrayEquals(new byte[] { -1, -1, -1, -1, 0, 0, 0, 0 }, SecondaryDisplayInterface.getPictureData());
		int beeps = SecondaryDisplayInterface.getBeepCount();
		display.beep();
		assertEquals(beeps + 1, SecondaryDisplayInterface.getBeepCount());
		display.resetDisplay();
		assertEquals(0xFFFFFFFF, SecondaryDisplayInterface.getBackground());
		assertNull(SecondaryDisplayInterface.getPictureBounds());

		for (int[] offset : new int[][] { { -1, 0 }, { 0, -1 } }) {
			try {
				display.display(picture, offset[0], offset[1]);
				fail();
			} catch (DeviceException e) {
				assertEquals(-7, e.getCode());
			}
		}
		display.close();
	}
}
