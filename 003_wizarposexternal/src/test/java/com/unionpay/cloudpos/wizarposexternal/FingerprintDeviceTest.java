package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cloudpos.jniinterface.FingerPrintInterface;
import com.unionpay.cloudpos.fingerprint.Fingerprint;
import com.unionpay.cloudpos.fingerprint.FingerprintDevice;
import com.unionpay.cloudpos.fingerprint.FingerprintOperationResult;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceTest {

	private static final int W = 152, H = 200;

	private final FingerprintDevice reader = (FingerprintDevice) POSTerminal
			.getInstance(RuntimeEnvironment.getApplication()).getDevice(DeviceName.FINGERPRINT);

	@Before
	public void setUp() throws DeviceException {
		reader.open();
	}

	@After
	public void tearDown() throws DeviceException {
		reader.close();
	}

	/** The person places a finger (ridges every `period` pixels) while the app waits. */
	private FingerprintOperationResult capture(int period) throws Exception {
		byte[] grey = new byte[W * H];
		for (int i = 0; i < grey.length; i++) {
			grey[i] = (byte) ((i % W + i / W * period / 8) / period % 2 * 255);
		}
		Thread person = new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			FingerPrintInterface.placeFinger(W, H, grey);
		});
		person.start();
		FingerprintOperationResult result = reader.waitForFingerprint(5000);
		person.join();
		return result;
	}

	@Test
	public void placedFingerGivesFeatureAndImage() throws Exception {
		FingerprintOperationResult result = capture(30);
		assertEquals(1, result.getResultCode());
		Fingerprint print = result.getFingerprint(0, 0);
		assertTrue(print.getFeature().length > 0);
		Bitmap image = print.getImage();
		assertEquals(W, image.getWidth());
		assertEquals(H, image.getHeight());
	}

	@Test
	public void aPrintMatchesItselfBetterThanAnother() throws Exception {
		Fingerprint a = capture(30).getFingerprint(0, 0);
		Fingerprint b = capture(50).getFingerprint(0, 0);
		assertTrue(reader.match(a, a) > reader.match(a, b));
	}

	@Test
	public void cancelEndsTheWaitWithTwo() throws Exception {
		BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
		Thread[] worker = new Thread[1];
		reader.listenForFingerprint(r -> {
			worker[0] = Thread.currentThread();
			codes.add(r.getResultCode());
		}, 5000);
		reader.cancelRequest();
		assertEquals(Integer.valueOf(2), codes.poll(2, TimeUnit.SECONDS));
		worker[0].join(1000);
	}

	@Test
	public void noFingerTimesOutWithMinusFour() throws DeviceException {
		assertEquals(-4, reader.waitForFingerprint(200).getResultCode());
	}
}
