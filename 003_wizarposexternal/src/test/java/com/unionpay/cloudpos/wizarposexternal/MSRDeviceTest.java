package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudpos.jniinterface.MSRInterface;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRDevice;
import com.unionpay.cloudpos.wizarposexternal.msr.MSROperationResult;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRTrackData;

import java.nio.charset.StandardCharsets;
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
public class MSRDeviceTest {

	private static final byte[] TRACK1 = "%B6200001234567890^TEST/CARD^2912101?".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TRACK2 = ";6200001234567890=29121010000?".getBytes(StandardCharsets.US_ASCII);

	private MSRDevice msr;

	@Before
	public void setUp() throws DeviceException {
		msr = (MSRDevice) POSTerminal.getInstance(RuntimeEnvironment.getApplication()).getDevice(DeviceName.MSR);
		msr.open();
	}

	@After
	public void tearDown() throws DeviceException {
		msr.close();
	}

	/** The person's part, from another thread: swipes once the reader waits. */
	private static void swipeSoon(byte[] t1, byte[] t2, byte[] t3, int... hardErrors) {
		new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			MSRInterface.swipe(t1, t2, t3, hardErrors);
		}).start();
	}

	@Test
	public void waitForSwipeGivesTheSwipedTracks() throws DeviceException {
		swipeSoon(TRACK1, TRACK2, null);
		MSROperationResult result = msr.waitForSwipe(5000);
		assertEquals(1, result.getResultCode());
		MSRTrackData tracks = result.getMSRTrackData();
		assertArrayEquals(TRACK1, tracks.getTrackData(0));
		assertArrayEquals(TRACK2, tracks.getTrackData(1));
		assertEquals(1, tracks.getTrackError(0));
		assertEquals(1, tracks.getTrackError(1));
	}

	@Test
	public void unreadableTracksReportTheirErrors() throws Exception {
		BlockingQueue<OperationResult> results = new ArrayBlockingQueue<>(1);
		msr.listenForSwipe(results::add, 5000);
		swipeSoon(TRACK1, TRACK2, null, 0, -83, -85);
		MSROperationResult result = (MSROperationResult) results.poll(5, TimeUnit.SECONDS);
		assertEquals(1, result.getResultCode());
		MSRTrackData tracks = result.getMSRTrackData();
		assertArrayEquals(TRACK1, tracks.getTrackData(0));
		assertEquals(1, tracks.getTrackError(0));
		assertNull(tracks.getTrackData(1));
		assertEquals(6, tracks.getTrackError(1));
		assertEquals(8, tracks.getTrackError(2));

		swipeSoon(null, null, null, -84, -64, -1);
		tracks = msr.waitForSwipe(5000).getMSRTrackData();
		assertEquals(5, tracks.getTrackError(0));
		assertEquals(4, tracks.getTrackError(1));
		assertEquals(2, tracks.getTrackError(2));
	}

	@Test
	public void cancelGivesTwoAndTimeOutMinusFour() throws Exception {
		new Thread(() -> {
			// Until the wait has begun cancelRequest refuses (-4): try again.
			for (int i = 0; i < 200; i++) {
				try {
					msr.cancelRequest();
					return;
				} catch (DeviceException e) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}).start();
		MSROperationResult cancelled = msr.waitForSwipe(5000);
		assertEquals(2, cancelled.getResultCode());
		assertNull(cancelled.getMSRTrackData());

		long begin = System.currentTimeMillis();
		assertEquals(-4, msr.waitForSwipe(200).getResultCode());
		assertTrue(System.currentTimeMillis() - begin >= 200);
		assertEquals(-4, msr.waitForSwipe(0).getResultCode());
	}

	@Test
	public void closeEndsAPendingListenWithCancelAndRequestsNeedAnOpenIdleReader() throws Exception {
		BlockingQueue<OperationResult> results = new ArrayBlockingQueue<>(1);
		MSRInterface.eventID = 99; // the driver's wait sets -1 when it begins
		msr.listenForSwipe(results::add, 5000);
		try {
			msr.waitForSwipe(5000);
			fail();
		} catch (DeviceException e) {
			assertEquals(-3, e.getCode());
		}
		for (int i = 0; i < 500 && MSRInterface.eventID == 99; i++) {
			Thread.sleep(5);
		}
		msr.close();
		assertEquals(2, results.poll(5, TimeUnit.SECONDS).getResultCode());
		try {
			msr.waitForSwipe(5000);
			fail();
		} catch (DeviceException e) {
			assertEquals(-1, e.getCode());
		}
		msr.open();
	}
}
