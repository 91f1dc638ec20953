/*
 * Drives remote key injection end to end: an IDT_Device on USB, BLE or RS232 starts
 * device_startRKI against a StandInKeyServer that replaces RemoteKeyInjectionTask.LSRKI_URL for
 * the test. inject() starts a round and polls until RkiListener records either a completion
 * message or a timeout code. Tests compare the KSN read before and after, and what the server
 * received, against the reader's certificates. Static SDK state (the server URL,
 * IDT_Device.currentType, isCommandRunning) is saved or reset in tearDown so tests do not leak
 * into each other.
 */
package com.zallatia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

import standin.StandInBle;
import standin.StandInKeyInjection;
import standin.StandInKeyServer;
import standin.StandInRS232;
import standin.StandInReader;
import standin.StandInUsb;

/** Remote key injection: IDT_Device.device_startRKI, TaskManager and RemoteKeyInjectionTask against the stand-in key server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class RemoteKeyInjectionTest {
	/**
	 * Static so each usb() call across the whole class plugs in a new product id, starting at
	 * 0x4490.
	 */
	private static int nextPid = 0x4490;
	private final StandInReader reader = new StandInReader();
	private final RkiListener listener = new RkiListener();
	/**
	 * Captured at construction so tearDown can put back the URL that setUp overwrites.
	 */
	private final String lsrki = RemoteKeyInjectionTask.LSRKI_URL;
	private final ReaderInfo.DEVICE_TYPE savedType = IDT_Device.currentType;
	private StandInKeyServer server;
	private IDT_Device d;

	/** Records the injection's result as "rki <message>" or "timeout <code>". */
	static class RkiListener extends RecordingListener {
		/**
		 * Volatile because the SDK writes it from its own threads while inject() polls it.
		 */
		volatile String result;

		@Override public void timeout(int code) { super.timeout(code); result = "timeout " + code; }
		@Override public void msgRKICompleted(String message) { super.msgRKICompleted(message); result = "rki " + message; }
	}

	@Before
	public void setUp() throws Exception {
		// The server is keyed by the reader's serial number; a different serial at injection time
		// is what the refusal tests rely on.
		server = new StandInKeyServer(reader.serialNumber);
		RemoteKeyInjectionTask.LSRKI_URL = server.url();
	}

	/** The reader on USB (a product id of each test's own, as the SDK's device search outlives a test). */
	private void usb() {
		StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, nextPid);
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, nextPid++);
		d.registerListen();
	}

	/** The reader on RS232, a VP3300. */
	private void rs232() {
		StandInRS232.plugIn(reader);
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM, 0);
		d.registerListen();
	}

	@After
	public void tearDown() {
		if (d != null)
			d.release();
		server.close();
		RemoteKeyInjectionTask.LSRKI_URL = lsrki;
		// Clears the SDK-wide busy flag so a round left unfinished cannot make the next test's
		// start return busy.
		IDT_Device.isCommandRunning = false;
		IDT_Device.currentType = savedType;
		StandInRS232.unplug();
	}

	/** Starts an injection and waits for its result on the main looper. */
	private String inject() throws InterruptedException {
		// Reset first, so a result left from an earlier round cannot end the wait at once.
		listener.result = null;
		assertEquals(0, d.device_startRKI());
		// Polls every 20 ms for up to 20 s; idling the main looper runs callbacks the SDK posts
		// there, without which the result would never arrive.
		for (long end = System.currentTimeMillis() + 20000; listener.result == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return listener.result;
	}

	private String ksn() {
		ResDataStruct res = new ResDataStruct();
		// Returns the first string of the KSN reply, compared as a whole before and after
		// injection.
		assertEquals(0, d.device_getKSN((byte) 2, new byte[] {1}, res));
		return res.stringArray[0];
	}

	@Test
	public void neo2OverUsbInjectsNewKeys() throws Exception {
		usb();
		String before = ksn();
		assertEquals(0, d.device_startRKI());
		// A second start while the first round runs is refused with RETURN_CODE_BUSY rather than
		// queued.
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, d.device_startRKI());
		for (long end = System.currentTimeMillis() + 20000; listener.result == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("rki 00", listener.result);
		assertNotEquals(before, ksn());
		// The KSN now held by the reader must be exactly the one the server injected, and the
		// server's first received message must be the reader's certificates in hex.
		assertEquals(Common.base16Encode(server.injectedKsn(reader.serialNumber)), ksn());
		assertEquals(Common.base16Encode(StandInKeyInjection.of(reader).certificates), server.received(reader.serialNumber, 1));
	}

	@Test
	public void neo2OverBleInjectsNewKeys() throws Exception {
		StandInBle.powerOn(reader, "NEO2-1234", "00:11:22:33:44:55");
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
		d.registerListen();
		// a long search: on a loaded machine the scan may take a while
		assertEquals(0, d.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT, "NEO2", 30));
		// Waits up to 300 × 100 ms = 30 s for the BLE connection before reading the KSN.
		for (int i = 0; i < 300 && !d.device_isConnected(); i++)
			Thread.sleep(100);
		String before = ksn();
		assertEquals("rki 00", inject());
		assertNotEquals(before, ksn());
	}

	@Test
	public void vp3300OverRs232InjectsNewKeys() throws Exception {
		rs232();
		String before = ksn();
		assertEquals("rki 00", inject());
		assertNotEquals(before, ksn());
		// the URKI0 answer went to the server with its ACK byte
		assertEquals("06" + Common.base16Encode(StandInKeyInjection.of(reader).certificates), server.received(reader.serialNumber, 1));
	}

	/** A serial number reply too short for its 10 characters fails the injection. */
	@Test
	public void vp3300ShortSerialNumberReplyFailsTheInjection() throws Exception {
		rs232();
		String before = ksn();
		// Changed after the KSN read, so only the injection's own serial number query sees the
		// 5-character reply.
		reader.serialNumber = "12345";
		assertEquals("timeout 258", inject());
		assertEquals(before, ksn());
	}

	@Test
	public void refusedOrUnreachableServerLeavesKeysAndFreesTheSdk() throws Exception {
		usb();
		String before = ksn();
		// A serial the server refuses gives timeout 257; closing the server then gives the same
		// code for an unreachable URL.
		reader.serialNumber = "999Z999999";
		assertEquals("timeout 257", inject());
		server.close();
		reader.serialNumber = "123A456789";
		assertEquals("timeout 257", inject());
		assertEquals(before, ksn());
		// A fresh server for the current serial succeeds, which shows the failed rounds left the
		// SDK free to start again.
		server = new StandInKeyServer(reader.serialNumber);
		RemoteKeyInjectionTask.LSRKI_URL = server.url();
		assertEquals("rki 00", inject());
	}

	@Test
	public void quotedAndXmlAnswersAreAccepted() throws Exception {
		usb();
		// The same round must succeed whichever answer format the server uses.
		server.format = StandInKeyServer.Format.QUOTED;
		assertEquals("rki 00", inject());
		server.format = StandInKeyServer.Format.XML;
		assertEquals("rki 00", inject());
	}

	@Test
	public void answerWithoutYFailsTheRound() throws Exception {
		usb();
		// Status 200 combined with a refused serial ends with timeout 258, not 257.
		server.refusalStatus = 200;
		reader.serialNumber = "999Z999999";
		assertEquals("timeout 258", inject());
	}

	@Test
	public void neo2CertificatesAreSplit() throws Exception {
		usb();
		StandInKeyInjection k = StandInKeyInjection.of(reader);
		// tagged layout: 06 67 46 F4, CSK length little-endian at [4..5], CSK from [6]
		k.certificates = cat(hex("066746F4D6020000"), new byte[0x2D6 - 2]);
		assertEquals("rki 00", inject());
		// 8 header bytes plus 724 zeros make 732; the CSK starts at 6 and runs 0x2D6 = 726 bytes
		// to exactly 732, so the server gets the two zero length-tail bytes and 724 zeros.
		assertEquals("0000" + "00".repeat(0x2D6 - 2), server.received(reader.serialNumber, 1));
		// more than 1020 bytes: CSK and CEK, each behind a big-endian length
		byte[] csk = new byte[1000], cek = new byte[40];
		csk[0] = 0x11;
		cek[0] = 0x22;
		// 2 + 1000 + 2 + 40 = 1044 bytes, above 1020, so lengths 0x03E8 = 1000 and 0x0028 = 40 are
		// read big-endian and the parts are sent joined by ";".
		k.certificates = cat(hex("03E8"), csk, hex("0028"), cek);
		assertEquals("rki 00", inject());
		assertEquals(Common.base16Encode(csk) + ";" + Common.base16Encode(cek), server.received(reader.serialNumber, 1));
		// a CSK length past the data by up to its 6 byte offset
		k.certificates = cat(hex("066746F4D6020000"), new byte[0x2D6 - 8]);
		// Here the data is 8 + 718 = 726 bytes, while the CSK needs 6 + 726 = 732, 6 bytes too
		// many, and the round ends with timeout 259.
		assertEquals("timeout 259", inject());
	}

	private static byte[] hex(String h) {
		return Common.base16Decode(h);
	}

	/**
	 * Concatenates byte arrays in argument order.
	 */
	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
