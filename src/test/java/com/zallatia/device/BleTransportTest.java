/*
 * Exercises Bluetooth LE readers against a StandInBle radio advertising a NEO2 reader. search
 * creates the device, starts a name search and waits for the first listener event. Each test then
 * sends commands, runs a transaction, a swipe or an LCD exchange, or disconnects. The listener
 * keeps the last timeout code in an AtomicInteger and transaction data in a blocking queue, so the
 * test thread can wait on them. tearDown cancels any transaction, releases the device and restores
 * the static bleRetryCount and isCommandRunning.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInBle;
import standin.StandInReader;
import standin.StandInSettings;
import standin.StandInTransactions;

/** The SDK's own Bluetooth LE path (IDTechBluetoothLE + BluetoothLEController) against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final StandInReader reader = new StandInReader();
	private final AtomicInteger error = new AtomicInteger();
	private final BlockingQueue<IDTEMVData> emv = new LinkedBlockingQueue<>();
	private final List<IDTLCDData> screenEvents = new CopyOnWriteArrayList<>();
	private final RecordingListener listener = new RecordingListener() {
		@Override
		public void timeout(int errorCode) {
			error.set(errorCode);
			super.timeout(errorCode);
		}

		@Override
		public void emvTransactionData(IDTEMVData e) {
			emv.add(e);
		}
	};
	private IDT_Device d;
	private StandInBle ble;

	@After
	public void tearDown() {
		// Every test calls search, so d is set here.
		d.device_cancelTransaction();
		d.release();
		// 3 is the count the first half of the retry test relies on; that test lowers the static
		// value, so it is put back here.
		IDT_Device.bleRetryCount = 3;
		IDT_Device.isCommandRunning = false;
	}

	/** Creates the SDK as IDT_NEO2 does and searches for name, as long as the reader advertises. */
	private void search(String name, int timeout) {
		// The radio advertises NEO2-1234 at ADDRESS; a search for NEO2 finds it, one for VP3300
		// does not.
		ble = StandInBle.powerOn(reader, "NEO2-1234", ADDRESS);
		// screenEvents::add receives LCD events, including one that arrives while a command waits
		// for its reply.
		d = new IDT_Device(listener, null, null, screenEvents::add, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
		d.registerListen();
		assertEquals(0, d.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT, name, timeout));
		// Waits up to 150 × 100 ms, 15 s, for the first event, connected or timeout; the loop ends
		// without failing if none comes.
		for (int i = 0; i < 150 && listener.events.isEmpty(); i++)
			sleep(100);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void searchFindsTheReaderByNameAndConnects() {
		search("NEO2", 5);
		assertEquals(Arrays.asList("connected"), listener.events);
		assertTrue(d.device_isConnected());
		assertEquals(ADDRESS, d.getBTLEDeviceAddress());
	}

	@Test
	public void searchWithNoMatchReportsCannotFindDevice() {
		search("VP3300", 1);
		assertEquals(Arrays.asList("timeout"), listener.events);
		// A one-second search with no matching name ends in a timeout with code 0xF103 and leaves
		// no address.
		assertEquals(0xF103, error.get());
		assertFalse(d.device_isConnected());
		assertNull(d.getBTLEDeviceAddress());
	}

	@Test
	public void readerInfoAndLongCommandOverBle() {
		// Command 77 01 is answered by echoing its data, so the 400-byte payload must come back
		// whole.
		reader.on(0x77, 0x01, data -> StandInReader.Reply.ok(data));
		search("NEO2", 5);
		StringBuilder fw = new StringBuilder();
		assertEquals(0, d.device_getFirmwareVersion(fw));
		assertEquals(reader.firmwareVersion, fw.toString());
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device_sendDataCommand("F002", false, "", res));
		assertArrayEquals(new byte[] {(byte) reader.batteryLevel}, res.resData);
		// 400 bytes of data make a 416-byte message: written in 150-byte chunks, answered in 182-byte notifications
		byte[] data = new byte[400];
		Arrays.fill(data, (byte) 0xA5);
		ble.chunks.clear();
		assertEquals(0, d.device_sendDataCommand("7701", false, Common.base16Encode(data), res));
		assertEquals(Arrays.asList(150, 150, 116), ble.chunks);
		assertArrayEquals(data, res.resData);
	}

	@Test
	public void transactionAndScreenEventsOverBle() throws Exception {
		search("NEO2", 5);
		String aid = "A0000000031010";
		// 9F06 with length 07 and the 7-byte AID is set before a card with that AID is tapped.
		assertEquals(0, d.ctls_setApplicationData(Common.base16Decode("9F0607" + aid), null));
		StandInTransactions.of(reader).tap(new StandInTransactions.Card("4761739001010010", "2512", "TEST/CARD", aid));
		assertEquals(0, d.ctls_startTransaction(1.00, 0, 0, 30, new byte[0]));
		IDTEMVData e = emv.poll(20, TimeUnit.SECONDS);
		assertNotNull("no transaction data", e);
		assertEquals(1, e.cardType);
		// 9F26, the EMV application cryptogram, is 8 bytes.
		assertEquals(8, e.unencryptedTags.get("9F26").length);
		// the user touches a button while the SDK waits for a reply: the screen event comes first
		IDTLCDData screen = new IDTLCDData(), button = new IDTLCDData(), last = new IDTLCDData();
		assertEquals(0, d.lcd_createScreen("pay", screen));
		assertEquals(0, d.lcd_addButton("pay", "ok", (byte) 0, (byte) 0, 0, 0, "OK", button));
		// The button press is set to happen just before the reader answers the next command,
		// lcd_getButtonEvent.
		ble.beforeNextAnswer(() -> StandInSettings.press(reader, "pay", "ok", false));
		assertEquals(0, d.lcd_getButtonEvent(last));
		// Exactly one event is pushed, and both it and the reply name the pay screen, the ok
		// button and the button's objectID.
		assertEquals(1, screenEvents.size());
		for (IDTLCDData ev : Arrays.asList(screenEvents.get(0), last)) {
			assertEquals("pay/ok", ev.screenName + "/" + ev.objectName);
			assertEquals(button.objectID, ev.objectID);
		}
	}

	@Test
	public void swipeOverBleReachesTheListener() throws Exception {
		BlockingQueue<IDTMSRData> swipes = new LinkedBlockingQueue<>();
		search("NEO2", 5);
		// m_recListener is swapped after connect; the card is expected on this new listener.
		d.m_recListener = new RecordingListener() {
			@Override
			public void swipeMSRData(IDTMSRData card) {
				swipes.add(card);
			}
		};
		assertEquals(0, d.msr_startMSRSwipe(10));
		StandInTransactions.of(reader).swipe(new StandInTransactions.Card("4761739001010010", "2512", "TEST/CARD", "A0000000031010"));
		IDTMSRData c = swipes.poll(10, TimeUnit.SECONDS);
		assertNotNull("no swipe", c);
		assertEquals("4761739001010010=2512101", c.track2);
		// The swipe task may still be ending after the card arrives; up to 50 × 20 ms is allowed
		// for the static flag to clear.
		for (int i = 0; i < 50 && IDT_Device.isCommandRunning; i++)
			Thread.sleep(20);
		assertFalse(IDT_Device.isCommandRunning);
	}

	@Test
	public void replyInNotificationsShorterThanItsHeaderIsReassembled() {
		search("NEO2", 5);
		// Notifications of 10 bytes split even the reply header, so reassembly cannot count on the
		// header arriving in one piece.
		ble.notifySize = 10;
		StringBuilder model = new StringBuilder();
		assertEquals(0, d.config_getModelNumber(model));
		assertEquals(reader.modelNumber, model.toString());
	}

	@Test
	public void status04IsResentUpToBleRetryCount() {
		AtomicInteger sends = new AtomicInteger();
		// The reader answers status 04 to the first two sends, then succeeds: three sends in all.
		reader.on(0x77, 0x02, data -> sends.incrementAndGet() < 3 ? StandInReader.Reply.error(0x04) : StandInReader.Reply.ok(data));
		search("NEO2", 5);
		assertEquals(0, d.device_sendDataCommand("7702", false, "01", null));
		// bleRetryCount counts every send: at 3 the third attempt succeeds; at 2 both sends get 04
		// and the command returns READER_STATUS + 0x04.
		assertEquals(3, sends.get());
		sends.set(0);
		IDT_Device.bleRetryCount = 2;
		assertEquals(ErrorCodeInfo.READER_STATUS + 0x04, d.device_sendDataCommand("7702", false, "01", null));
		assertEquals(2, sends.get());
	}

	@Test
	public void disconnectClosesTheLink() {
		search("NEO2", 5);
		// The disconnected event is in place as soon as device_disconnectBLE returns, and a ping
		// then gets RETURN_CODE_NOT_CONNECTED.
		assertTrue(d.device_disconnectBLE());
		assertEquals(Arrays.asList("connected", "disconnected"), listener.events);
		assertFalse(d.device_isConnected());
		assertEquals(ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED, d.device_pingDevice());
	}
}
