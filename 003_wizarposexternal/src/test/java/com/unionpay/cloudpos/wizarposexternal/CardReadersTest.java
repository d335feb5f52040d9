/*
 * Drives the contactless and contact readers against JNI card simulations under Robolectric. Each
 * test opens a reader, has another thread present or insert a simulated card a moment later, then
 * waits and works with the card. The result codes checked are 1 for found, -4 for timeout and 2
 * for cancelled. The DeviceException codes checked are -7 for a bad index or ID, -1 for transmit
 * before connect, and 0 for a failed key or PSC check. The @After hook closes both readers and
 * clears the simulations, so tests never see each other's cards.
 */
package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudpos.jniinterface.RFCardInterface;
import com.cloudpos.jniinterface.SmartCardInterface;
import com.unionpay.cloudpos.wizarposexternal.card.ATR;
import com.unionpay.cloudpos.wizarposexternal.card.CPUCard;
import com.unionpay.cloudpos.wizarposexternal.card.MifareCard;
import com.unionpay.cloudpos.wizarposexternal.card.MifareUltralightCard;
import com.unionpay.cloudpos.wizarposexternal.card.MoneyValue;
import com.unionpay.cloudpos.wizarposexternal.card.SLE4442Card;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.RFCardReaderOperationResult;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderDevice;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.SmartCardReaderOperationResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {

	/**
	 * Keys passed to CardData.sectors for the simulated Mifare cards.
	 */
	private static final byte[] KEY_A = { 1, 2, 3, 4, 5, 6 }, KEY_B = { 9, 9, 9, 9, 9, 9 };
	private static final byte[] UID = { 0x11, 0x22, 0x33, 0x44 };
	/** TS, T0 (TB1, TC1, 5 history bytes), TB1, TC1, then the history bytes. */
	private static final byte[] CPU_ATR = { 0x3B, 0x65, 0x00, 0x00, 0x41, 0x42, 0x43, 0x44, 0x45 };
	/**
	 * A SELECT command and the reply the simulated cards are set to give it, ending in status 90
	 * 00.
	 */
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x00 }, OK = { 0x6F, 0x00, (byte) 0x90, 0x00 };

	/**
	 * Fetched from the terminal by device name for each test instance.
	 */
	private final POSTerminal terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());
	private final RFCardReaderDevice rf = (RFCardReaderDevice) terminal.getDevice(DeviceName.RF_CARD_READER);
	private final SmartCardReaderDevice contact = (SmartCardReaderDevice) terminal.getDevice(DeviceName.SMARTCARD_READER);

	@After
	public void closeAndTakeCardsAway() {
		// close throws for a reader the test never opened; that is swallowed so the cleanup goes
		// on.
		for (Device d : new Device[] { rf, contact }) {
			try {
				d.close();
			} catch (DeviceException notOpened) {
			}
		}
		// Removing and clearing the simulations keeps one test's cards out of the next.
		RFCardInterface.removeCard();
		RFCardInterface.clear();
		SmartCardInterface.removeCard(0);
		SmartCardInterface.clear();
	}

	/** The person's part, a moment after the reader starts waiting. */
	private static void later(Runnable person) {
		// 50 ms gives the blocking wait on the calling thread time to begin before the card
		// appears.
		new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			person.run();
		}).start();
	}

	/** Runs the wait on another thread and cancels it from this one (again while it runs, if asked). */
	private static <T extends OperationResult> int cancelled(Device device, Callable<T> wait, boolean again) throws Exception {
		// The wait runs on its own thread because it blocks, and cancelRequest from this thread is
		// what ends it.
		FutureTask<T> task = new FutureTask<T>(wait);
		new Thread(task).start();
		while (!task.isDone()) {
			try {
				// cancelRequest throws until the wait has begun, so the loop retries every 10 ms.
				// With again false, the first accepted cancel ends the loop; with again true,
				// cancelling goes on until the task is done.
				device.cancelRequest();
				if (!again)
					break;
			} catch (DeviceException notWaitingYet) {
			}
			Thread.sleep(10);
		}
		// The three-second bound makes a cancel that never lands fail the test instead of hanging
		// it.
		return task.get(3, TimeUnit.SECONDS).getResultCode();
	}

	/**
	 * Passes only when the call throws DeviceException with this code; a normal return fails.
	 */
	private static void assertCode(int code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail();
		} catch (DeviceException e) {
			assertEquals(code, e.getCode());
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T present(RFCardInterface.CardData card) throws DeviceException {
		// The two-second wait covers the 50 ms delay in later; the unchecked cast lets each test
		// name the card type it expects.
		rf.open();
		later(() -> RFCardInterface.presentCard(card));
		RFCardReaderOperationResult result = rf.waitForCardPresent(2000);
		assertEquals(1, result.getResultCode());
		return (T) result.getCard();
	}

	@Test
	public void mifareCardIsVerifiedWrittenAndHoldsValues() throws Exception {
		// Sixteen sectors under the test keys; block 0 of sector 1 then takes 16 bytes of data.
		MifareCard card = present(new RFCardInterface.CardData(UID, 1, null, RFCardInterface.CardData.sectors(16, KEY_A, KEY_B)));
		assertArrayEquals(UID, card.getID());
		assertTrue(card.verifyKeyA(1, KEY_A));
		byte[] data = "sixteen bytes..!".getBytes();
		card.writeBlock(1, 0, data);
		assertArrayEquals(data, card.readBlock(1, 0));
		// A value block holding 100 with user byte 5; increase and decrease move it to 105 and
		// then 75, and the user byte survives both.
		card.writeValue(1, 1, new MoneyValue(new byte[] { 5 }, 100));
		card.increaseValue(1, 1, 5);
		assertEquals(105, card.readValue(1, 1).getMoney());
		card.decreaseValue(1, 1, 30);
		MoneyValue value = card.readValue(1, 1);
		assertEquals(75, value.getMoney());
		assertArrayEquals(new byte[] { 5 }, value.getUserData());
		assertTrue(card.verifyKeyB(2, KEY_B));
		// Sector 2's key B does not pass as key A and is thrown as code 0.
		assertCode(0, () -> card.verifyKeyA(2, KEY_B));
	}

	@Test
	public void ultralightReadGivesFourPages() throws Exception {
		// Page p starts with byte p, so the first byte of each page read shows which page it came
		// from.
		byte[][] pages = new byte[16][4];
		for (int p = 0; p < 16; p++)
			pages[p][0] = (byte) p;
		MifareUltralightCard card = present(new RFCardInterface.CardData(UID, 4, null, pages));
		// Reading from page 4 returns four pages, 16 bytes in all, for pages 4 to 7.
		byte[] read = card.read(4);
		assertEquals(16, read.length);
		for (int i = 0; i < 4; i++)
			assertEquals(4 + i, read[i * 4]);
	}

	@Test
	public void cpuCardConnectsTransmitsAndLeaves() throws Exception {
		// A card with CPU_ATR that answers SELECT with OK.
		CPUCard card = present(new RFCardInterface.CardData(UID, 0, CPU_ATR, null).answer(SELECT, OK));
		// Status 1 before connect, 0 while connected, and 2 once the card has left.
		assertEquals(1, card.getCardStatus());
		ATR atr = card.connect();
		assertArrayEquals(CPU_ATR, atr.getValue());
		// The historical bytes are the five that follow TS, T0, TB1 and TC1.
		assertArrayEquals(new byte[] { 0x41, 0x42, 0x43, 0x44, 0x45 }, atr.getHistoricalBytes());
		assertEquals(0, card.getCardStatus());
		assertArrayEquals(OK, card.transmit(SELECT));
		card.disconnect();
		// The card must be taken away for the absent wait to end with 1.
		later(RFCardInterface::removeCard);
		assertEquals(1, rf.waitForCardAbsent(3000).getResultCode());
		assertEquals(2, card.getCardStatus());
	}

	@Test
	public void contactlessWaitsTimeOutAndCancel() throws Exception {
		rf.open(0, RFCardInterface.CONTACTLESS_CARD_MODE_TYPE_B);
		// a type A card is not what this mode searches for
		RFCardInterface.presentCard(new RFCardInterface.CardData(UID, 1, null, null));
		// A timeout of 0 also ends with -4 when no card this mode searches for is there.
		assertEquals(-4, rf.waitForCardPresent(200).getResultCode());
		assertEquals(-4, rf.waitForCardPresent(0).getResultCode());
		// With again true, the cancel is repeated until the wait ends.
		assertEquals(2, cancelled(rf, () -> rf.waitForCardPresent(3000), true));
		// This card, unlike the first, is found in this mode.
		RFCardInterface.presentCard(new RFCardInterface.CardData(UID, 256, CPU_ATR, null));
		assertEquals(1, rf.waitForCardPresent(200).getResultCode());
		// Cancelling an absent wait while the card stays in the field also gives 2.
		assertEquals(2, cancelled(rf, () -> rf.waitForCardAbsent(3000), true));
	}

	@Test
	public void contactlessRejectsBadIndexesIDAndTransmitBeforeConnect() throws Exception {
		// Any logical ID but 0 is refused with code -7.
		assertCode(-7, () -> {
			rf.open(1, 0);
			return null;
		});
		// Only two sectors, enough for the index checks below.
		MifareCard card = present(new RFCardInterface.CardData(UID, 1, null, RFCardInterface.CardData.sectors(2, KEY_A, KEY_B)));
		// Negative sector or block indexes give -7.
		assertCode(-7, () -> card.verifyKeyA(-1, KEY_A));
		assertCode(-7, () -> card.readBlock(0, -1));
		assertCode(-7, () -> card.readValue(-1, 1));
		// The cast succeeds on this card object, and transmit before any connect gives -1.
		assertCode(-1, () -> ((CPUCard) card).transmit(SELECT));
	}

	private SmartCardReaderOperationResult insert(SmartCardInterface.CardData card) throws DeviceException {
		// The card goes into slot 0 50 ms after the wait starts.
		contact.open(0);
		later(() -> SmartCardInterface.insertCard(0, card));
		SmartCardReaderOperationResult result = contact.waitForCardPresent(2000);
		assertEquals(1, result.getResultCode());
		return result;
	}

	@Test
	public void contactCpuCardPowersOnTransmitsAndReportsStatus() throws Exception {
		byte[] atr = { 0x3B, 0x62, 0x00, 0x00, 0x51, 0x52 };
		CPUCard card = (CPUCard) insert(new SmartCardInterface.CardData(atr, null, null).answer(SELECT, OK)).getCard();
		// The contact card's ID is its ATR.
		assertArrayEquals(atr, card.getID());
		assertEquals(1, card.getCardStatus());
		ATR powered = card.connect();
		assertArrayEquals(atr, powered.getValue());
		assertArrayEquals(new byte[] { 0x51, 0x52 }, powered.getHistoricalBytes());
		assertEquals(0, card.getCardStatus());
		assertArrayEquals(OK, card.transmit(SELECT));
		// Unlike the contactless case, disconnect brings the status back to 1 while the card stays
		// in the slot; only removal gives 2.
		card.disconnect();
		assertEquals(1, card.getCardStatus());
		later(() -> SmartCardInterface.removeCard(0));
		assertEquals(1, contact.waitForCardAbsent(2000).getResultCode());
		assertEquals(2, card.getCardStatus());
	}

	@Test
	public void sle4442IsWrittenOnlyAfterItsPSC() throws Exception {
		// 256 bytes of memory with 0x77 at address 32, and a three-byte PSC.
		byte[] memory = new byte[256], psc = { 0x12, 0x34, 0x56 };
		memory[32] = 0x77;
		// These ATR bytes make the reader hand back an SLE4442Card, as the cast requires.
		SLE4442Card card = (SLE4442Card) insert(new SmartCardInterface.CardData(new byte[] { (byte) 0xA2, 0x13, 0x10, (byte) 0x91 }, memory, psc)).getCard();
		card.connect();
		// Reads two bytes of zone 0 from address 32.
		assertArrayEquals(new byte[] { 0x77, 0 }, card.read(0, 32, 2));
		// A PSC differing in one bit of its last byte fails with code 0.
		assertCode(0, () -> card.verify(new byte[] { 0x12, 0x34, 0x57 }));
		assertTrue(card.verify(psc));
		// After the right PSC the write lands, and the third byte read stays 0.
		card.write(0, 32, new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2, 0 }, card.read(0, 32, 3));
	}

	@Test
	public void contactWaitsTimeOutAndCancel() throws Exception {
		contact.open(0);
		// With the slot empty, the present wait times out.
		assertEquals(-4, contact.waitForCardPresent(200).getResultCode());
		// With again false, one accepted cancel is enough for a contact wait.
		assertEquals(2, cancelled(contact, () -> contact.waitForCardPresent(3000), false));
		SmartCardInterface.insertCard(0, new SmartCardInterface.CardData(CPU_ATR, null, null));
		// With a card in the slot, the absent wait times out.
		assertEquals(-4, contact.waitForCardAbsent(200).getResultCode());
		assertEquals(2, cancelled(contact, () -> contact.waitForCardAbsent(3000), false));
	}

	@Test
	public void aPresentListenAndAnAbsentWaitEachKeepTheirOwnResult() throws Exception {
		// Capacity 2 holds one result from each listener.
		BlockingQueue<OperationResult> listened = new ArrayBlockingQueue<OperationResult>(2);
		rf.open();
		contact.open(0);
		// listened::add serves as the OperationListener, so each callback queues its result.
		rf.listenForCardPresent(listened::add, 500);
		contact.listenForCardPresent(listened::add, 500);
		// Lets both listens start before the absent waits begin.
		Thread.sleep(100);
		// no card: each absent wait ends at once, while the present listens go on to time out
		OperationResult rfAbsent = rf.waitForCardAbsent(1000), contactAbsent = contact.waitForCardAbsent(1000);
		// Both listen results are timeouts, so neither absent wait handed its result to a
		// listener.
		assertEquals(-4, listened.poll(2, TimeUnit.SECONDS).getResultCode());
		assertEquals(-4, listened.poll(2, TimeUnit.SECONDS).getResultCode());
		assertEquals(1, rfAbsent.getResultCode());
		assertEquals(1, contactAbsent.getResultCode());
	}

	@Test
	public void contactRejectsMissingSlotsAndTransmitBeforeConnect() throws Exception {
		// With the product model property overridden, opening slot 3 is refused with -7; the reset
		// in finally keeps the override out of later tests.
		ShadowSystemProperties.override("ro.product.model", "WIZARHAND_Q1");
		try {
			assertCode(-7, () -> {
				contact.open(3);
				return null;
			});
		} finally {
			ShadowSystemProperties.reset();
		}
		// A CPU ATR in slot 0 gives a CPUCard, and transmit before connect gives -1.
		CPUCard card = (CPUCard) insert(new SmartCardInterface.CardData(CPU_ATR, null, null)).getCard();
		assertCode(-1, () -> card.transmit(SELECT));
	}
}
