package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import com.cloudpos.jniinterface.IDCardInterface;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCard;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderOperationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderDeviceTest {

	private IDCardReaderDevice reader;

	@Before
	public void setUp() throws DeviceException {
		// External storage as a terminal has it: mounted, its folder there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		reader = (IDCardReaderDevice) POSTerminal.getInstance(RuntimeEnvironment.getApplication())
				.getDevice(DeviceName.ID_CARD_READER);
		reader.open();
	}

	@After
	public void tearDown() throws DeviceException {
		IDCardInterface.removeCard();
		reader.close();
	}

	@Test
	public void waitForCardPresentReadsThePlacedCard() throws DeviceException {
		byte[] photo = new byte[1024];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 7);
		}
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			IDCardInterface.placeCard("Wang Xiaoming", "M", "01", "19880214", "12 Garden Road, East District",
					"11010119880214123X", "East Dist. PSB", "20150301", "20350301", photo);
		}).start();
		IDCardReaderOperationResult result = reader.waitForCardPresent(5000);
		assertEquals(1, result.getResultCode());
		IDCard card = result.getIDCard();
		assertEquals("Wang Xiaoming", card.getName());
		assertEquals("M", card.getSex());
		assertEquals("01", card.getNation());
		assertEquals("19880214", card.getBirthday());
		assertEquals("12 Garden Road, East District", card.getAddress());
		assertEquals("11010119880214123X", card.getIDCardNo());
		assertEquals("East Dist. PSB", card.getGrantDept());
		assertEquals("20150301", card.getValidFromDate());
		assertEquals("20350301", card.getValidToDate());
		Bitmap picture = card.getPicture();
		assertEquals(102, picture.getWidth());
		assertEquals(126, picture.getHeight());
	}

	@Test
	public void cancelGivesTwoAndNoCardMinusFour() throws DeviceException {
		new Thread(() -> {
			// Until the wait has begun cancelRequest refuses (-1): try again.
			for (int i = 0; i < 100; i++) {
				try {
					Thread.sleep(50);
					reader.cancelRequest();
					return;
				} catch (InterruptedException e) {
					return;
				} catch (DeviceException e) {
					// not waiting yet
				}
			}
		}).start();
		IDCardReaderOperationResult cancelled = reader.waitForCardPresent(5000);
		assertEquals(2, cancelled.getResultCode());
		assertNull(cancelled.getIDCard());

		assertEquals(-4, reader.waitForCardPresent(300).getResultCode());
	}
}
