/*
 * Runs the SDK's RS232 transport for a VP3300 against a StandInRS232 line that records every
 * packet the SDK writes. Each test registers an IDT_Device and then checks connection events,
 * command and reply exchange, the 64-byte packet framing, replies that arrive in pieces, swipes in
 * two data formats, and swipe timeouts. Setup installs an echo handler on the reader for command
 * 77 01, which echo() uses to send payloads of a chosen size. await() joins listener events, the
 * main looper and IDT_Device.isCommandRunning, because swipe and timeout results arrive on other
 * threads. tearDown releases the device, unplugs the line and resets static SDK state.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.rs232.IDTechRS232Msg;
import com.zallatia.device.rs232.RS232Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android_serialport_api.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.StandInRS232;
import standin.StandInReader;
import standin.StandInTransactions;

/** The SDK's RS232 path (IDTechRS232 + RS232Controller) against the stand-in reader on the serial port. */
@RunWith(RobolectricTestRunner.class)
public class Rs232TransportTest {
	/**
	 * 16 card digits, "=", then 20 more characters, 37 in all.
	 */
	private static final String TRACK2 = "4761739001010010=25121011000012345678";
	private final DEVICE_TYPE savedType = IDT_Device.currentType;
	private final StandInReader reader = new StandInReader();
	private final RecordingListener listener = new RecordingListener();
	private StandInRS232 line;
	private IDT_Device d;

	@Before
	public void setUp() {
		// Answers command 77 01 with its own data, so any payload comes back unchanged.
		reader.on(0x77, 0x01, data -> StandInReader.Reply.ok(data));
		line = StandInRS232.plugIn(reader);
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_COM, 0);
	}

	@After
	public void tearDown() {
		d.release();
		StandInRS232.unplug();
		IDT_Device.isCommandRunning = false;
		IDT_Device.currentType = savedType;
	}

	/** Waits up to 5 s for the event, running what the main looper has meanwhile. */
	private void await(String event) throws InterruptedException {
		// Up to 250 rounds of 20 ms, 5 s in all, running posted main-looper work before each
		// sleep.
		for (int i = 0; i < 250 && !listener.events.contains(event); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(event + " in " + listener.events, listener.events.contains(event));
		// Then waits up to a further 2 s for the SDK to drop its busy flag, so the next command is
		// not refused as busy.
		for (int i = 0; i < 100 && IDT_Device.isCommandRunning; i++)
			Thread.sleep(20);
	}

	/**
	 * Sends bytes 0, 1, 2 … size-1 through command 77 01 and checks they come back byte for byte.
	 */
	private byte[] echo(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) i;
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device_sendDataCommand("7701", false, Common.base16Encode(data), res, 5));
		assertArrayEquals(data, res.resData);
		return data;
	}

	/** Header byte and length of each packet the SDK wrote since from. */
	private String packets(int from) {
		StringBuilder sb = new StringBuilder();
		// Each entry is "HH/n", with the first byte in hex and the packet length, such as "02/64".
		for (byte[] p : line.packets.subList(from, line.packets.size()))
			sb.append(String.format("%02X/%d ", p[0], p.length));
		return sb.toString().trim();
	}

	@Test
	public void connectsOverTheSerialPort() {
		d.registerListen();
		assertTrue(d.device_isConnected());
		assertEquals(List.of("connected"), listener.events);
		assertTrue(line.isOpen());
	}

	@Test
	public void commandsAndRepliesOfAnyLength() {
		d.registerListen();
		StringBuilder sb = new StringBuilder();
		assertEquals(0, d.device_getFirmwareVersion(sb));
		assertEquals(reader.firmwareVersion, sb.toString());
		sb.setLength(0);
		assertEquals(0, d.config_getSerialNumber(sb));
		assertEquals(reader.serialNumber, sb.toString());
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device_sendDataCommand("F002", false, "", res));
		assertArrayEquals(new byte[] {(byte) reader.batteryLevel}, res.resData);
		int from = line.packets.size();
		echo(150);
		// A 150-byte echo takes three writes tagged 02, 03 and 04: two full 64-byte packets and a
		// 41-byte last one.
		assertEquals("02/64 03/64 04/41", packets(from));
	}

	/** A serial line hands replies over in pieces: the first read brings fewer than the 15 bytes up to the length. */
	@Test
	public void repliesInPieces() {
		d.registerListen();
		// Each read of the line returns at most 10 bytes.
		line.readSize = 10;
		StringBuilder sb = new StringBuilder();
		assertEquals(0, d.device_getFirmwareVersion(sb));
		assertEquals(reader.firmwareVersion, sb.toString());
		echo(150);
	}

	@Test
	public void packetsAreCutAt64Bytes() {
		d.registerListen();
		int from = line.packets.size();
		echo(47);
		// A 47-byte echo fits in one packet tagged 01, still written as 64 bytes.
		assertEquals("01/64", packets(from));
		from = line.packets.size();
		echo(110);
		// 110 bytes need three packets, and the last one is only 1 byte long.
		assertEquals("02/64 03/64 04/1", packets(from));
	}

	/** Then unregisterListen, whose close waits for no transfer once the reads have gone idle. */
	@Test
	public void swipeOrTimeout() throws InterruptedException {
		d.registerListen();
		assertEquals(0, d.msr_startMSRSwipe(5));
		StandInTransactions.of(reader).swipe(new StandInTransactions.Card("4761739001010010", "2512", "TEST/CARD", "A0000000031010"));
		await("swipe");
		// The delivered track 2 holds only the card number, "=", the expiry and "101", not the
		// full TRACK2 layout.
		assertEquals("4761739001010010=2512101", listener.cards.get(0).track2);
		assertEquals(0, d.msr_startMSRSwipe(1));
		await("timeout");
		// The second swipe started with 1 s ends in a timeout and adds no card.
		assertEquals(1, listener.cards.size());
		d.unregisterListen();
		assertEquals(List.of("connected", "swipe", "timeout", "disconnected"), listener.events);
	}

	@Test
	public void swipeFormats() throws InterruptedException {
		d.registerListen();
		String track1 = "B4761739001010010^CARDHOLDER/TEST^2512101000000000000000";
		assertEquals(0, d.msr_startMSRSwipe());
		line.swipe("%" + track1 + "?;" + TRACK2 + "?");
		await("swipe");
		assertEquals(track1, listener.cards.get(0).track1);
		assertEquals(TRACK2, listener.cards.get(0).track2);

		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// Payload header: type 0x80, two zero bytes, the track 2 length including its ";" and "?"
		// (37 + 2 = 39), then 0, 0x02, 0.
		p.writeBytes(new byte[] {(byte) 0x80, 0, 0, (byte) (TRACK2.length() + 2), 0, 0x02, 0});
		p.writeBytes((";" + TRACK2 + "?").getBytes());
		byte[] payload = p.toByteArray();
		// The LRC XORs every payload byte and the checksum adds them with byte wraparound; both go
		// after the payload.
		byte lrc = 0, sum = 0;
		for (byte b : payload) {
			lrc ^= b;
			sum += b;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Frame is 0x02, the payload length (46) and 0, then the payload, LRC, sum and 0x03, 52
		// bytes in all.
		frame.writeBytes(new byte[] {0x02, (byte) payload.length, 0});
		frame.writeBytes(payload);
		frame.writeBytes(new byte[] {lrc, sum, 0x03});
		// Cleared so the second await waits for the new swipe and not the first one's event.
		listener.events.clear();
		assertEquals(0, d.msr_startMSRSwipe());
		line.swipe(frame.toByteArray());
		await("swipe");
		assertEquals(0x80, listener.cards.get(1).cardDataType);
		assertEquals(TRACK2, listener.cards.get(1).track2);
	}

	@Test
	public void connectsOnceThePortAppears() throws InterruptedException {
		// With no port at registration, no event fires until the port appears and the SDK's retry
		// connects.
		StandInRS232.unplug();
		d.registerListen();
		assertFalse(d.device_isConnected());
		assertTrue(listener.events.isEmpty());
		line = StandInRS232.plugIn(reader);
		await("connected");
		assertTrue(d.device_isConnected());
		StringBuilder sb = new StringBuilder();
		assertEquals(0, d.config_getModelNumber(sb));
		assertEquals(reader.modelNumber, sb.toString());
	}

	/** With the serial library marked unavailable the reader is not found and the port opened to look is closed; once available, the retry connects. */
	@Test
	public void portClosedWhileLibraryUnavailable() throws InterruptedException {
		RS232Controller.libRS232Avail = false;
		try {
			d.registerListen();
			assertFalse(d.device_isConnected());
			assertFalse(line.isOpen());
		} finally {
			// Restored in finally because the flag is static and would otherwise break every later
			// test.
			RS232Controller.libRS232Avail = true;
		}
		await("connected");
	}

	/** A transport built with a port and rate of its own opens that port, and a wakeup there writes an empty transfer. */
	@Test
	public void ownPortAndWakeup() {
		StandInRS232.unplug();
		// Plugs the line in under a port name of its own, which is then passed to the transport
		// together with rate "9600".
		SerialPort.plug("/dev/ttyS1", line);
		IDTechRS232 com = new IDTechRS232(new IDTechRS232Msg() {
			public void com_onReceiveMsgConnected() {}
			public void com_onReceiveMsgDisconnected() {}
			public void com_onReceiveMsgGetResponse(byte[] data) {}
			public void com_onReceiveMsgCardData(IDTMSRData card) {}
			public void com_onReceiveMsgSwipeTimeout() {}
		}, RuntimeEnvironment.getApplication(), d.new TaskExport(), "/dev/ttyS1", "9600", 0);
		try {
			com.registerListen();
			assertTrue(com.isReaderConnected());
			int from = line.packets.size();
			com.PAT_Wakeup();
			// A wakeup shows up as one packet of length 0.
			assertEquals(0, line.packets.get(from).length);
			com.unregisterListen();
		} finally {
			SerialPort.unplug("/dev/ttyS1");
		}
	}

	@Test
	public void unregisterDisconnects() {
		d.registerListen();
		d.unregisterListen();
		assertEquals(List.of("connected", "disconnected"), listener.events);
		assertFalse(d.device_isConnected());
		assertFalse(line.isOpen());
		// After unregistering, commands are refused as not connected rather than sent to the
		// closed port.
		assertEquals(ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED, d.device_getFirmwareVersion(new StringBuilder()));
	}
}
