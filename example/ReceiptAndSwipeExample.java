/*
 * Prints two receipt lines and reads one card swipe through the POSTerminal device API, run as a
 * Robolectric test. The printer is opened, written and closed before the card reader is opened. A
 * second thread then delivers the swipe while the test thread blocks in waitForSwipe. Afterwards
 * the printed bytes and each returned track go to standard output.
 */
import com.cloudpos.jniinterface.MSRInterface;
import com.cloudpos.jniinterface.PrinterInterface;
import com.unionpay.cloudpos.wizarposexternal.POSTerminal;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.msr.MSRDevice;
import com.unionpay.cloudpos.wizarposexternal.msr.MSROperationResult;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, hosted by Robolectric: print a two-line receipt, wait for one card swipe, close
 * both devices and show what came back. The person's swipe is acted on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptAndSwipeExample {

	@Test
	public void printAndSwipe() throws Exception {
		POSTerminal terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());

		PrinterDevice printer = (PrinterDevice) terminal.getDevice(DeviceName.PRINTER);
		printer.open();
		printer.printlnText("Coffee        3.50");
		printer.printlnText("Total         3.50");
		printer.close();

		MSRDevice msr = (MSRDevice) terminal.getDevice(DeviceName.MSR);
		msr.open();
		// The swipe is sent from another thread after 300 ms because waitForSwipe below blocks
		// this one; the pause gives the wait time to begin, well within its 5000 ms limit.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			MSRInterface.swipe("B6222021234567890^CUSTOMER/A^2912101".getBytes(),
					"6222021234567890=29121010000".getBytes(), null);
		}).start();
		MSROperationResult result = msr.waitForSwipe(5000);
		msr.close();

		System.out.println("Paper: " + hex(PrinterInterface.tearOff()));
		System.out.println("Swipe result: " + result.getResultCode());
		// Tracks are printed only for result code 1; with any other code only the code is shown.
		if (result.getResultCode() == 1) {
			for (int track = 0; track < 3; track++) {
				byte[] data = result.getMSRTrackData().getTrackData(track);
				System.out.println("Track " + (track + 1) + ": " + (data == null ? "-" : new String(data)));
			}
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking gives 0 to 255, so a byte of -1 prints as FF; trim then drops the last
			// space, so {0x1B, 0x40} becomes "1B 40".
			builder.append(String.format("%02X ", b & 0xFF));
		}
		return builder.toString().trim();
	}
}
