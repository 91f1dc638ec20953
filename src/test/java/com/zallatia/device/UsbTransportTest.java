/*
 * Checks that IDT_Device, set up as a NEO2 USB reader, reaches a StandInReader through the
 * shadowed StandInUsb.Connection, gets firmware and data replies, carries a message longer than
 * one report both ways and notices an unplug. Every test must call connect first, because tearDown
 * calls release on d, which stays null until connect runs.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.StandInReader;
import standin.StandInUsb;

/** The SDK's own USB path (IDTechUsbHid + UsbController) against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class UsbTransportTest {
	/**
	 * Its firmwareVersion and batteryLevel are the values the replies are checked against, and
	 * handlers registered with on add commands it answers.
	 */
	private final StandInReader reader = new StandInReader();
	private final RecordingListener listener = new RecordingListener();
	private IDT_Device d;
	private StandInUsb usb;

	/** Each test plugs in its own product id, as the SDK's device search outlives a test. */
	private void connect(int pid) {
		// The device is plugged in before IDT_Device is built and registered, and the same pid
		// goes to device_setDeviceType, which ties this IDT_Device to this test's device.
		usb = StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, pid);
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, pid);
		d.registerListen();
	}

	@After
	public void tearDown() {
		d.release();
	}

	@Test
	public void connectsAnswersAndDetaches() {
		connect(0x4480);
		assertTrue(d.device_isConnected());
		assertTrue(listener.events.contains("connected"));
		StringBuilder sb = new StringBuilder();
		assertEquals(0, d.device_getFirmwareVersion(sb));
		assertEquals(reader.firmwareVersion, sb.toString());
		usb.unplug();
		// The detach is delivered on the main looper, so it must be run before the state is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(d.device_isConnected());
		assertTrue(listener.events.contains("disconnected"));
	}

	@Test
	public void sendsDataCommand() {
		connect(0x4481);
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device_sendDataCommand("F002", false, "", res, 20));
		// The reply to this command is one byte equal to reader.batteryLevel.
		assertArrayEquals(new byte[] {(byte) reader.batteryLevel}, res.resData);
	}

	@Test
	public void longMessagesSpanSeveralReports() {
		// Echoes the request data back unchanged, so the reply must equal what was sent byte for
		// byte.
		reader.on(0x77, 0x01, data -> StandInReader.Reply.ok(data));
		connect(0x4482);
		// 150 bytes become 300 hex characters in the command below.
		byte[] data = new byte[150];
		Arrays.fill(data, (byte) 0x5A);
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device_sendDataCommand("7701", false, Common.base16Encode(data), res, 5));
		assertArrayEquals(data, res.resData);
	}
}
