/*
 * Runs EMV contact, contactless and MSR transactions through IDT_Device on USB against
 * StandInTransactions, which inserts, taps or swipes a card on the reader. setUp plugs the reader
 * in under a fresh product id and loads one application (AID A0000000031010) for contact and
 * contactless use. Listener turns EMV data, swipes and timeouts into blocking queues, which tests
 * poll with a 10 s limit, and collects LCD prompts and contactless events. Tests check result
 * codes, TLV tags in the unencrypted and masked maps, prompt order and
 * IDT_Device.isCommandRunning, which is set while a transaction runs. tearDown cancels any
 * transaction and restores the static auto-authenticate, auto-complete, fallback and busy flags.
 */
package com.zallatia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInReader;
import standin.StandInTransactions;
import standin.StandInUsb;

/** Transactions, the MSR swipe and their results through IDT_Device over USB against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class TransactionTest {
	private static final String AID = "A0000000031010";
	/** Each test plugs in its own product id, as the SDK's device search outlives a test. */
	private static final AtomicInteger PID = new AtomicInteger(0x4900);
	private final StandInReader reader = new StandInReader();
	private final StandInTransactions tx = StandInTransactions.of(reader);
	/**
	 * The card's number, expiry, name and AID; the AID matches the application loaded in setUp.
	 */
	private final StandInTransactions.Card card = new StandInTransactions.Card("4761739001010010", "2512", "TEST/CARD", AID);
	private final Listener listener = new Listener();
	private IDT_Device d;

	/** Records the transaction's events as well. */
	static class Listener extends RecordingListener {
		/**
		 * Blocking queues let a test wait for a result with a timeout instead of sleeping for a
		 * fixed time.
		 */
		final BlockingQueue<IDTEMVData> emv = new LinkedBlockingQueue<>();
		final BlockingQueue<IDTMSRData> swipes = new LinkedBlockingQueue<>();
		final List<String> prompts = new CopyOnWriteArrayList<>();
		final BlockingQueue<Integer> timeouts = new LinkedBlockingQueue<>();

		/**
		 * These overrides do not call super, so EMV data, swipes, prompts and timeouts go only
		 * into their queues and not into events.
		 */
		@Override public void emvTransactionData(IDTEMVData e) { emv.add(e); }
		@Override public void swipeMSRData(IDTMSRData c) { swipes.add(c); }
		@Override public void lcdDisplay(int mode, String[] lines, int timeout) { prompts.add(String.join("|", lines)); }
		@Override public void ctlsEvent(byte event, byte scheme, byte data) { events.add("ctls " + event + " " + scheme); }
		@Override public void timeout(int code) { timeouts.add(code); }
	}

	@Before
	public void setUp() {
		int pid = PID.getAndIncrement();
		StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, pid);
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, pid);
		d.registerListen();
		assertEquals(0, d.emv_setApplicationData(AID, hex("5F2A020840"), null));
		// Contactless data is the TLV 9F06, length 07, followed by the 7-byte AID.
		assertEquals(0, d.ctls_setApplicationData(hex("9F0607" + AID), null));
	}

	@After
	public void tearDown() {
		// Cancelling first, before release, stops a transaction a test left running from reaching
		// the next test.
		d.device_cancelTransaction();
		d.release();
		// The transaction flags are static, so a test that turns them off would change later tests
		// unless they are reset.
		IDT_Device.emv_setAutoAuthenticateTransaction(true);
		IDT_Device.emv_setAutoCompleteTransaction(true);
		IDT_Device.emv_allowFallback(true);
		IDT_Device.isCommandRunning = false;
	}

	private static byte[] hex(String s) {
		return Common.base16Decode(s);
	}

	private IDTEMVData result() throws InterruptedException {
		IDTEMVData e = listener.emv.poll(10, TimeUnit.SECONDS);
		assertNotNull("no transaction data", e);
		return e;
	}

	private static String tag(Map<String, byte[]> tags, String t) {
		return Common.base16Encode(tags.get(t));
	}

	@Test
	public void contactUnderFloorApprovesOfflineWithPrompts() throws Exception {
		tx.insert(card);
		assertEquals(0, d.emv_startTransaction(12.34, 0, 0, 30, null, false));
		assertTrue(IDT_Device.isCommandRunning);
		IDTEMVData e = result();
		assertEquals(OnReceiverListener.EMV_RESULT_CODE_Types.EMV_RESULT_CODE_OFFLINE_APPROVED.val, e.result);
		assertEquals(0, e.cardType);
		assertEquals("40", tag(e.unencryptedTags, "9F27"));
		// 12.34 is sent as amount 9F02 "000000001234", and at this amount the transaction is
		// approved offline.
		assertEquals("000000001234", tag(e.unencryptedTags, "9F02"));
		// The masked PAN keeps the first six and last four digits and zeros the rest.
		assertEquals("4761730000000010", tag(e.maskedTags, "5A"));
		assertEquals("[INSERT CARD, PROCESSING, APPROVED]", listener.prompts.toString());
		assertFalse(IDT_Device.isCommandRunning);
	}

	@Test
	public void manualAuthenticateThenCompleteApproves() throws Exception {
		IDT_Device.emv_setAutoAuthenticateTransaction(false);
		IDT_Device.emv_setAutoCompleteTransaction(false);
		tx.insert(card);
		assertEquals(0, d.emv_startTransaction(1.00, 0, 0, 30, null, true));
		// With automatic authentication off, the start returns result 16 and waits; authenticate
		// then gives result 4 with 9F27 80, and the transaction is still running.
		assertEquals(16, result().result);
		assertEquals(0, d.emv_authenticateTransaction(null));
		IDTEMVData first = result();
		assertEquals(4, first.result);
		assertEquals("80", tag(first.unencryptedTags, "9F27"));
		assertTrue(IDT_Device.isCommandRunning);
		// Completing with the two ASCII bytes "00" puts 8A = 3030 in the final data and frees the
		// reader.
		assertEquals(0, d.emv_completeTransaction(false, "00".getBytes(), null, null, null));
		IDTEMVData done = result();
		assertEquals(OnReceiverListener.EMV_RESULT_CODE_Types.EMV_RESULT_CODE_APPROVED.val, done.result);
		assertEquals("3030", tag(done.unencryptedTags, "8A"));
		assertEquals("40", tag(done.unencryptedTags, "9F27"));
		assertFalse(IDT_Device.isCommandRunning);
		// no transaction is waiting for a completion now
		assertEquals(ErrorCodeInfo.READER_STATUS + 0x0B, d.emv_completeTransaction(false, "00".getBytes(), null, null, null));
	}

	@Test
	public void overFloorGoesOnlineAndDeclinesWithoutHost() throws Exception {
		tx.insert(card);
		// 50.01 goes online; with no host answer the result is declined, with the 8A and 95 values
		// shown.
		assertEquals(0, d.emv_startTransaction(50.01, 0, 0, 30, null, false));
		IDTEMVData e = result();
		assertEquals(OnReceiverListener.EMV_RESULT_CODE_Types.EMV_RESULT_CODE_DECLINED.val, e.result);
		assertEquals("5A33", tag(e.unencryptedTags, "8A"));
		assertEquals("0000008000", tag(e.unencryptedTags, "95"));
	}

	@Test
	public void unknownAidIsNotSupportedAndFailedChipFallsBack() throws Exception {
		// This card's AID was not loaded in setUp, so the result is 6.
		tx.insert(new StandInTransactions.Card("5413330089010434", "2612", "OTHER/CARD", "A0000000041010"));
		assertEquals(0, d.emv_startTransaction(1.00, 0, 0, 30, null, false));
		IDTEMVData e = result();
		assertEquals(6, e.result);
		assertEquals("20000000", tag(e.unencryptedTags, "FFEE1F"));
		// When the chip fails, the result is 7 and the swipe data stands in, with raw track data
		// starting "MSR2".
		card.chipFails = true;
		tx.insert(card);
		assertEquals(0, d.emv_startTransaction(1.00, 0, 0, 30, null, false));
		e = result();
		assertEquals(7, e.result);
		assertEquals("4761739001010010=2512101", e.msr_cardData.track2);
		assertEquals("MSR2", new String(e.msr_cardData.rawTrackData, 0, 4));
	}

	@Test
	public void contactlessTapReportsEventAndCardData() throws Exception {
		tx.tap(card);
		// Tag DFEF37 set to 07 opens every interface; the tap reports card type 1, result 0x0B, an
		// 8-byte 9F26 and a contactless event "ctls 1 1".
		assertEquals(0, d.device_startTransaction(60.00, 0, 0, 30, hex("DFEF370107")));
		IDTEMVData e = result();
		assertEquals(1, e.cardType);
		assertEquals(0x0B, e.result);
		assertEquals("80", tag(e.unencryptedTags, "9F27"));
		assertEquals(8, e.unencryptedTags.get("9F26").length);
		assertTrue(listener.events.contains("ctls 1 1"));
		// Reporting the online result as approved makes the reader display "APPROVED".
		assertEquals(0, d.ctls_displayOnlineAuthResult(true, null));
		assertEquals("APPROVED", tx.display);
	}

	@Test
	public void swipeOnlyTransactionIgnoresTheChip() throws Exception {
		tx.insert(card);
		// With DFEF37 set to 01, an inserted chip is ignored and the 1 s wait ends with result
		// 0x08; a swipe then comes through swipeMSRData.
		assertEquals(0, d.device_startTransaction(1.00, 0, 0, 1, hex("DFEF370101")));
		assertEquals(0x08, result().result);
		tx.swipe(card);
		assertEquals(0, d.device_startTransaction(1.00, 0, 0, 30, hex("DFEF370101")));
		IDTMSRData c = listener.swipes.poll(10, TimeUnit.SECONDS);
		assertEquals("B4761739001010010^TEST/CARD^2512101", c.track1);
	}

	@Test
	public void cancelFreesTheReader() throws Exception {
		// An empty tag array is passed here; the contactless start alone makes the SDK busy for
		// other commands.
		assertEquals(0, d.ctls_startTransaction(1.00, 0, 0, 30, new byte[0]));
		// While the transaction runs, the battery command reports SDK busy and a new EMV start is
		// refused with RETURN_CODE_BUSY.
		assertEquals(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, BatteryStatusCommand.get(d).getResponseCode());
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, d.emv_startTransaction(1.00, 0, 0, 30, null, false));
		assertEquals(0, d.emv_cancelTransaction(new ResDataStruct()));
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(ResponseCodes2.BATTERY_STATUS_SUCCESS, BatteryStatusCommand.get(d).getResponseCode());
		// Waits 300 ms to show that the cancelled transaction sends no late EMV data.
		Thread.sleep(300);
		assertTrue(listener.emv.isEmpty());
		tx.insert(card);
		assertEquals(0, d.emv_startTransaction(1.00, 0, 0, 30, null, false));
		assertEquals(0, result().result);
	}

	@Test
	public void msrSwipeComesThroughTheUsbSwipePath() throws Exception {
		assertEquals(0, d.msr_startMSRSwipe(30));
		assertTrue(IDT_Device.isCommandRunning);
		tx.swipe(card);
		IDTMSRData c = listener.swipes.poll(10, TimeUnit.SECONDS);
		assertNotNull(c);
		assertEquals(0, c.result);
		// Track 2 is cut after the expiry and "101", the same form as over RS232.
		assertEquals("4761739001010010=2512101", c.track2);
		assertEquals("B4761739001010010^TEST/CARD^2512101", c.track1);
		IDTMSRData last = new IDTMSRData();
		// device_getTransactionResults gives the last swipe again, with the same track 2.
		assertEquals(0, d.device_getTransactionResults(last));
		assertEquals(c.track2, last.track2);
		// the swipe thread lets the reader go after it has handed the card on
		for (int i = 0; i < 50 && IDT_Device.isCommandRunning; i++)
			Thread.sleep(20);
		assertFalse(IDT_Device.isCommandRunning);
	}

	@Test
	public void swipeTimesOutAndCancels() throws Exception {
		assertEquals(0, d.msr_startMSRSwipe(1));
		assertNotNull(listener.timeouts.poll(10, TimeUnit.SECONDS));
		// Gives the timeout path 50 ms to clear the busy flag after the listener is called.
		Thread.sleep(50);
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(0, d.msr_startMSRSwipe(30));
		// Cancel clears the busy flag at once, and a swipe after it delivers no card within 500
		// ms.
		assertEquals(0, d.msr_cancelMSRSwipe());
		assertFalse(IDT_Device.isCommandRunning);
		tx.swipe(card);
		Thread.sleep(500);
		assertNull(listener.swipes.poll());
	}

	@Test
	public void retrieveResultGivesOnlyTheFilteredTags() throws Exception {
		tx.insert(card);
		d.emv_startTransaction(1.00, 0, 0, 30, null, false);
		result();
		Map<String, Map<String, byte[]>> out = new HashMap<>();
		// The filter is the tag list 5A, 9F26, 9F7C; each requested tag is returned, 9F7C with
		// length 0, and the encrypted map stays empty.
		assertEquals(0, d.emv_retrieveTransactionResult(hex("5A9F269F7C"), out));
		assertEquals("[5A, 9F26, 9F7C]", out.get("tags").keySet().toString());
		assertEquals(0, out.get("tags").get("9F7C").length);
		assertEquals("4761730000000010", tag(out.get("masked"), "5A"));
		assertTrue(out.get("encrypted").isEmpty());
	}

	@Test
	public void menuAnswerChoosesTheApplication() throws Exception {
		// A second AID on the card makes the reader show a selection menu as the third prompt.
		card.secondAid = "A0000000041010";
		tx.insert(card);
		assertEquals(0, d.emv_startTransaction(1.00, 0, 0, 30, null, false));
		for (int i = 0; i < 250 && listener.prompts.size() < 3; i++)
			Thread.sleep(20);
		assertEquals("[INSERT CARD, PROCESSING, SELECT APPLICATION|1 A0000000031010|2 A0000000041010]", listener.prompts.toString());
		// Answering item 2 selects A0000000041010, which then shows up in tag 84; it gives result
		// 6, the same as the unsupported AID earlier.
		d.emv_lcdControlResponse((byte) 1, (byte) 2);
		IDTEMVData e = result();
		assertEquals(6, e.result);
		assertEquals("A0000000041010", tag(e.unencryptedTags, "84"));
	}

	@Test
	public void tokenStoredParametersLastResultAndFastData() throws Exception {
		ResDataStruct res = new ResDataStruct();
		// With no card, a 0 s poll returns RETURN_CODE_TIMEOUT instead of waiting.
		assertEquals(ErrorCodeInfo.RETURN_CODE_TIMEOUT, d.device_pollForToken(0, res));
		tx.tap(card);
		assertEquals(0, d.device_pollForToken(5, res));
		assertEquals("4761730000000010", tag(Common.processTLVUnencrypted(res.resData), "5A"));
		// The stored amount 9.99 overrides the 1.00 passed to ctls_startTransaction, so 9F02 holds
		// 000000000999.
		d.emv_setTransactionParameters(9.99, 0, 0, 30, null);
		tx.tap(card);
		assertEquals(0, d.ctls_startTransaction(1.00, 0, 0, 30, null));
		IDTEMVData e = result();
		assertEquals("000000000999", tag(e.unencryptedTags, "9F02"));
		IDTMSRData last = new IDTMSRData();
		assertEquals(0, d.device_getTransactionResults(last));
		assertEquals(tag(e.unencryptedTags, "9F26"), tag(last.unencryptedTags, "9F26"));
		// createFastEMVData's hex output parsed back with processTLV must give the same tag set
		// and the same masked 57.
		Map<String, Map<String, byte[]>> back = Common.processTLV(hex(d.createFastEMVData(e)));
		assertEquals(e.unencryptedTags.keySet(), back.get("tags").keySet());
		assertEquals(tag(e.maskedTags, "57"), tag(back.get("masked"), "57"));
	}
}
