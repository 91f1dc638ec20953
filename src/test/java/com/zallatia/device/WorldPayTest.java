/*
 * Runs WorldPay's transactions against a device provided by the BypassReader rule, cards presented
 * through StandInTransactions, and StandInHosts serving the certification, production and licence
 * endpoints. setUp starts the hosts, loads application data for AID into the reader and makes a
 * fresh WorldPay. tearDown cancels any transaction, closes the hosts and resets static state on
 * WorldPay and IDT_Device, which would otherwise carry over into the next test. Reader
 * transactions finish asynchronously, so onReader drives the main looper until the callbacks
 * arrive, while host-only transactions have their receipt in place once executeTransaction
 * returns. Stored transactions go to wp_records.txt plus one request file per record in external
 * storage.
 */
package com.zallatia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import com.zallatia.device.WorldPay.ENTRY_METHOD;
import com.zallatia.device.WorldPay.ReceiptData;
import com.zallatia.device.WorldPay.TRANSACTION_TYPE;
import com.zallatia.device.WorldPay.WorldPayData;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInHosts;
import standin.StandInTransactions;

/** WorldPay's jobs against the stand-in reader (USB bypass), transaction host and licence server. */
@RunWith(RobolectricTestRunner.class)
public class WorldPayTest {
	private static final String AID = "A0000000031010";
	/**
	 * The card every reader test presents; its AID matches the application data loaded in setUp.
	 */
	private static final StandInTransactions.Card CARD = new StandInTransactions.Card("4761739001010010", "2512", "CARDHOLDER/VISA", AID);
	/**
	 * Twelve asterisks and the last four digits of CARD's number: the account every receipt should
	 * show.
	 */
	private static final String MASKED = "************0010";
	@Rule public final BypassReader standIn = new BypassReader();
	private StandInHosts hosts;
	private StandInTransactions cards;
	private WorldPay wp;
	private final Calls calls = new Calls();
	/**
	 * A stored record takes ten lines of this file, and forwarding or bypassing it empties the
	 * file again.
	 */
	private final File dir = Environment.getExternalStorageDirectory(), records = new File(dir, "wp_records.txt");

	/** Records both callbacks of each outcome. */
	static class Calls implements WorldpayListener {
		/**
		 * Each entry is "returnCode:payload", so a reply that starts with "0:" had return code 0;
		 * these lists are thread-safe because callbacks may add to them while the test thread
		 * polls their sizes.
		 */
		final List<String> data = new CopyOnWriteArrayList<>();
		final List<ReceiptData> receipts = new CopyOnWriteArrayList<>();

		@Override public void WorldPayCallback(String d, int returnCode, int emvCode) { data.add(returnCode + ":" + d); }
		/**
		 * r is stored even when null, which is how tests see that no receipt was made.
		 */
		@Override public void WPCallback(String d, int returnCode, int emvCode, IDTEMVData emv, ReceiptData r) { receipts.add(r); }

		/**
		 * Throws if no callback has come yet.
		 */
		String last() {
			return data.get(data.size() - 1);
		}

		ReceiptData receipt() {
			return receipts.get(receipts.size() - 1);
		}
	}

	@Before
	public void setUp() throws Exception {
		hosts = StandInHosts.start();
		cards = StandInTransactions.of(standIn.reader);
		// Card data read by swipe comes back encrypted.
		cards.encryptMsr = true;
		// Both must succeed before any transaction, since the reader needs application data for
		// AID on contact and on tap.
		assertEquals(0, standIn.device.emv_setApplicationData(AID, Common.base16Decode("5F2A020840"), null));
		assertEquals(0, standIn.device.ctls_setApplicationData(Common.base16Decode("9F0607" + AID), null));
		wp = new WorldPay();
	}

	@After
	public void tearDown() {
		standIn.device.device_cancelTransaction();
		hosts.close();
		// These static fields hold quick chip capture between transactions, so clearing them keeps
		// one test's captured card out of the next.
		WorldPay.qcData = null;
		WorldPay.qcCard = null;
		IDT_Device.emv_setAutoAuthenticateTransaction(true);
		IDT_Device.emv_setAutoCompleteTransaction(true);
		// These IDT_Device statics are global, so they are set back for the tests that follow.
		IDT_Device.maxLoopNum = 0;
		IDT_Device.readyForCardSwipe = false;
		IDT_Device.readyForNextCommand = false;
	}

	private static WorldPayData data(TRANSACTION_TYPE type, String amount) {
		WorldPayData d = new WorldPayData();
		// isTest true skips the licence check and sends requests to the certification host, as
		// errorsTheCodeChecks shows.
		d.isTest = true;
		d.transactionType = type;
		d.amount = amount;
		d.accountID = "1001";
		d.accountToken = "TOKEN";
		d.acceptorID = "3928907";
		return d;
	}

	/** Presents the card ("contact", "tap" or "swipe"), runs a reader transaction and waits for its callbacks. */
	private ReceiptData onReader(String how, WorldPayData d, boolean requestOnly) throws InterruptedException {
		// A contact insert leaves both flags false.
		d.msrOnly = how.equals("swipe");
		d.enableCTLS = how.equals("tap");
		if (how.equals("tap"))
			cards.tap(CARD);
		else if (how.equals("swipe"))
			cards.swipe(CARD);
		else
			cards.insert(CARD);
		// The receipt count before this run tells when this run's WPCallback has come.
		int before = calls.receipts.size();
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, requestOnly));
		long end = System.currentTimeMillis() + 10000;
		// the transaction ends with both callbacks and the app's listener back in place
		while ((calls.receipts.size() == before || standIn.device.m_recListener == wp) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Taking the card away lets the next run present it again.
		cards.remove();
		// A timeout or a second callback fails here.
		assertEquals(before + 1, calls.receipts.size());
		return calls.receipt();
	}

	/**
	 * No card is presented: transactionID names an earlier approval, and the receipt is already
	 * there when executeTransaction returns.
	 */
	private ReceiptData hostOnly(TRANSACTION_TYPE type, String id, String amount) {
		WorldPayData d = data(type, amount);
		d.transactionID = id;
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, false));
		return calls.receipt();
	}

	@Test
	public void saleOnEachCardIsApprovedOrDeclinedByTheHost() throws Exception {
		// Each row is how the card is presented, the amount, the expected entry method and whether
		// the host approves.
		Object[][] runs = {{"contact", "12.00", ENTRY_METHOD.ENTRY_METHOD_CONTACT, true},
				{"tap", "12.01", ENTRY_METHOD.ENTRY_METHOD_CTLS, false}, {"swipe", "7.00", ENTRY_METHOD.ENTRY_METHOD_SWIPE, true}};
		for (Object[] run : runs) {
			ReceiptData r = onReader((String) run[0], data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, (String) run[1]), false);
			String reply = calls.last();
			assertTrue(reply, reply.startsWith("0:<?xml"));
			assertEquals(run[0] + " " + r.result, run[3], r.isApproved);
			assertEquals(run[2], r.entryMethod);
			// A declined sale's receipt shows 0.00, not the amount asked for.
			assertEquals((boolean) run[3] ? run[1] : "0.00", r.amount);
			assertEquals(MASKED, r.account);
			assertEquals(Common.getXMLValue(reply, "TransactionID"), r.transID);
			// An auth code is present exactly when the sale was approved.
			assertEquals((boolean) run[3], !r.authCode.isEmpty());
		}
		assertEquals(List.of("CreditCardSale", "CreditCardSale", "CreditCardSale"), hosts.cert.requests);
		// After every run the rule's own listener is back on the device.
		assertSame(standIn.listener, standIn.device.m_recListener);
	}

	@Test
	public void requestOnlyReturnsTheRequestUnsent() throws Exception {
		// With requestOnly the receipt is null and the callback carries the CreditCardSale request
		// instead of a host reply.
		assertNull(onReader("tap", data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "3.00"), true));
		assertTrue(calls.last(), calls.last().startsWith("0:<CreditCardSale xmlns="));
		assertTrue(calls.last().contains("<EMVData>"));
		assertTrue(hosts.cert.requests.isEmpty());
	}

	@Test
	public void hostOnlyTypesNameAnEarlierApproval() throws Exception {
		// The pre-authorisation's transaction ID is what every later host-only request below
		// refers to.
		String id = onReader("swipe", data(TRANSACTION_TYPE.TRANSACTION_TYPE_PRE_AUTH, "20.00"), false).transID;
		assertTrue(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION, id, "18.00").isApproved);
		assertEquals("18.00", calls.receipt().amount);
		assertEquals(MASKED, calls.receipt().account);
		assertTrue(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN, id, "5.00").isApproved);
		assertTrue(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_PARTIAL, id, "2.00").isApproved);
		assertTrue(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, id, "").isApproved);
		// Both reversal types are sent as CreditCardReversal, as the request list below shows.
		assertFalse(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_REVERSAL_FULL, id, "20.00").isApproved);
		// An ID the host never issued is declined.
		assertFalse(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, "4711", "").isApproved);
		assertEquals(List.of("CreditCardAuthorization", "CreditCardAuthorizationCompletion", "CreditCardReturn",
				"CreditCardReversal", "CreditCardVoid", "CreditCardReversal", "CreditCardVoid"), hosts.cert.requests);
		// no answer from the host is no approval
		hosts.cert.close();
		assertFalse(hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN, id, "1.00").isApproved);
		// nor on a tap above the floor limit, which the reader leaves to the host
		ReceiptData tap = onReader("tap", data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "60.00"), false);
		assertFalse(tap.result, tap.isApproved);
	}

	@Test
	public void quickChipCapturesTheCardThenSells() throws Exception {
		for (String how : new String[] {"contact", "swipe"}) {
			// Cleared on each pass so the checks see only this pass's requests.
			hosts.cert.requests.clear();
			// QUICK_CHIP_START only captures the card: no receipt and no host request.
			assertNull(onReader(how, data(TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_START, "9.00"), false));
			assertEquals("0:QUICKCHIP DATA CAPTURED", calls.last());
			assertTrue(how, hosts.cert.requests.isEmpty());
			// An empty transactionID is enough, as FINISH sells the card captured in WorldPay's
			// static quick chip fields.
			ReceiptData r = hostOnly(TRANSACTION_TYPE.TRANSACTION_TYPE_QUICK_CHIP_FINISH, "", "9.00");
			assertEquals(List.of("CreditCardSale"), hosts.cert.requests);
			assertTrue(r.isApproved);
			assertEquals(MASKED, r.account);
		}
	}

	@Test
	public void storedRecordsAreForwardedOrRemoved() throws Exception {
		WorldPayData d = data(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, "1.00");
		d.transactionID = "999";
		d.storeTransaction = true;
		d.storageMemo = "memo1";
		// With storeTransaction the request is written to storage and not sent.
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, false));
		assertEquals("0:Transaction Record Stored", calls.last());
		List<String> lines = Files.readAllLines(records.toPath());
		assertEquals(10, lines.size());
		assertEquals("\"memo\": \"memo1\",", lines.get(9));
		String id = lines.get(1).substring(7, lines.get(1).length() - 2);
		assertTrue(new String(Files.readAllBytes(new File(dir, id + ".txt").toPath())).startsWith("<CreditCardVoid"));
		assertTrue(hosts.cert.requests.isEmpty());

		assertEquals(0, wp.forwardTransaction(calls, "memo1", "", false));
		assertEquals(List.of("CreditCardVoid"), hosts.cert.requests);
		assertEquals("Declined", Common.getXMLValue(calls.last(), "ExpressResponseMessage"));
		// The record and its file are removed once forwarded, even though the host declined it.
		assertEquals(0, Files.readAllLines(records.toPath()).size());
		assertFalse(new File(dir, id + ".txt").exists());
		// Return code 10 here means no record is left under memo1.
		assertEquals(10, wp.forwardTransaction(calls, "memo1", "", false));
		// storing on a network error asks the host first: it answers, so the request goes online
		d.storeTransaction = false;
		d.storeOnHostNetworkError = true;
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, false));
		// The earlier forwarded void plus this one, sent online because the host answered.
		assertEquals(2, hosts.cert.requests.size());
		assertEquals(0, Files.readAllLines(records.toPath()).size());
		// a forward the host does not answer keeps the record
		d.storeTransaction = true;
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, false));
		hosts.cert.close();
		// With the host closed, forwarding fails with 10 and the record stays whole.
		assertEquals(10, wp.forwardTransaction(calls, "memo1", "", false));
		assertEquals(10, Files.readAllLines(records.toPath()).size());
	}

	@Test
	public void encryptedRecordNeedsItsPassword() throws Exception {
		WorldPayData d = data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "4.00");
		d.storeTransaction = true;
		d.storagePassword = "s3cret";
		d.storageMemo = "enc";
		// Storing a reader transaction gives no receipt either.
		assertNull(onReader("contact", d, false));
		assertEquals("0:Transaction Record Stored", calls.last());
		List<String> lines = Files.readAllLines(records.toPath());
		assertEquals("\"encrypted\": \"true\",", lines.get(7));
		File xml = new File(dir, lines.get(1).substring(7, lines.get(1).length() - 2) + ".txt");
		// With a storage password the request file is encrypted, so its XML tag cannot be read in
		// it.
		assertFalse(new String(Files.readAllBytes(xml.toPath())).contains("CreditCardSale"));
		// A wrong password fails with 10 and leaves the file in place.
		assertEquals(10, wp.forwardTransaction(calls, "enc", "wrong", false));
		assertTrue(xml.exists());
		assertEquals(0, wp.forwardTransaction(calls, "enc", "s3cret", false));
		assertEquals(List.of("CreditCardSale"), hosts.cert.requests);
		assertEquals("Approved", Common.getXMLValue(calls.last(), "ExpressResponseMessage"));
		assertFalse(xml.exists());
		// with bypassProcessing a record is removed unsent
		d.storagePassword = "";
		onReader("swipe", d, false);
		assertEquals(10, Files.readAllLines(records.toPath()).size());
		// bypassProcessing true deletes the record without contacting the host, so the request
		// count stays at one.
		assertEquals(0, wp.forwardTransaction(calls, "enc", "", true));
		assertEquals(0, Files.readAllLines(records.toPath()).size());
		assertEquals(1, hosts.cert.requests.size());
		// an encrypted void is forwarded with its password too
		WorldPayData v = data(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, "1.00");
		v.transactionID = "999";
		v.storeTransaction = true;
		v.storagePassword = "s3cret";
		v.storageMemo = "encvoid";
		assertEquals(0, wp.executeTransaction(standIn.device, v, calls, false));
		assertEquals(0, wp.forwardTransaction(calls, "encvoid", "s3cret", false));
		assertEquals(List.of("CreditCardSale", "CreditCardVoid"), hosts.cert.requests);
	}

	@Test
	public void cancelDuringATransactionAndWhenIdle() {
		// With no card presented, the transaction is still waiting and WorldPay holds the device
		// listener.
		assertEquals(0, wp.executeTransaction(standIn.device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "1.00"), calls, false));
		assertSame(wp, standIn.device.m_recListener);
		assertEquals(0, wp.cancelTransaction());
		assertFalse(IDT_Device.isCommandRunning);
		assertSame(standIn.listener, standIn.device.m_recListener);
		// A second cancel with nothing running returns 27136, and no data callback was made.
		assertEquals(27136, wp.cancelTransaction());
		assertTrue(calls.data.isEmpty());
	}

	@Test
	public void errorsTheCodeChecks() {
		// A null WorldPayData or listener gives 4.
		assertEquals(4, wp.executeTransaction(standIn.device, null, calls, false));
		assertEquals(4, wp.executeTransaction(standIn.device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "1.00"), null, false));
		// A comma in the amount is refused as 27392 before WorldPay takes the device listener.
		assertEquals(27392, wp.executeTransaction(standIn.device, data(TRANSACTION_TYPE.TRANSACTION_TYPE_SALE, "1,00"), calls, false));
		assertSame(standIn.listener, standIn.device.m_recListener);
		assertEquals(27136, wp.cancelTransaction());
		// outside test mode the licence server is asked once and refuses, whatever the licence says
		WorldPayData d = data(TRANSACTION_TYPE.TRANSACTION_TYPE_VOID, "1.00");
		d.isTest = false;
		d.license = "RETURN_CODE_DO_SUCCESS";
		// Outside test mode the licence is refused even though its text reads as success; the
		// second call gets the same code without asking the server again.
		assertEquals(61082, wp.executeTransaction(standIn.device, d, calls, false));
		assertEquals(61082, wp.executeTransaction(standIn.device, d, calls, false));
		assertEquals(1, hosts.license.asked.get());
		assertTrue(calls.data.isEmpty());
		// test mode is not asked about and goes to the certification host
		d.isTest = true;
		assertEquals(0, wp.executeTransaction(standIn.device, d, calls, false));
		assertEquals(List.of("CreditCardVoid"), hosts.cert.requests);
		assertTrue(hosts.prod.requests.isEmpty());
	}

	@Test
	public void xmlValueMatchesWholeNames() {
		String xml = "<T><NetworkTransactionID>9</NetworkTransactionID><Empty/><TransactionID>12</TransactionID></T>";
		// TransactionID is not found inside NetworkTransactionID, a self-closing tag gives "", and
		// a name that is no whole tag gives null.
		assertEquals("12", Common.getXMLValue(xml, "TransactionID"));
		assertEquals("", Common.getXMLValue(xml, "Empty"));
		assertNull(Common.getXMLValue(xml, "ID"));
	}
}
