package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.WorldPay.TRANSACTION_TYPE;
import com.zallatia.device.WorldPay.WorldPayData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.StandInBle;
import standin.StandInBypass;
import standin.StandInHosts;
import standin.StandInReader;
import standin.StandInUsb;

/** IDT_NEO2, the SDK's public class, created as an app creates it and driving the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class Neo2Test {
	private final Context context = RuntimeEnvironment.getApplication();
	private final StandInReader reader = new StandInReader();
	private final RecordingListener listener = new RecordingListener();
	private IDT_NEO2 neo2;

	@After
	public void tearDown() {
		neo2.release();
		IDT_Device.setUSBBypass(false, null);
		IDT_Device._bypassDevice = null;
		IDT_Device._isDeviceFilter = false;
	}

	/** Runs the main looper until the listener has the event, for 10 s at most. */
	private void await(String event) throws InterruptedException {
		// Each of up to 500 rounds idles the main looper and then sleeps 20 ms, so events posted
		// to the main thread get delivered while other threads keep working.
		for (int i = 0; i < 500 && !listener.events.contains(event); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("no " + event + " in " + listener.events, listener.events.contains(event));
	}

	@Test
	public void bluetoothLeByDefault() throws Exception {
		StandInBle.powerOn(reader, "NEO2-1234", "00:11:22:33:44:55");
		neo2 = new IDT_NEO2(listener, null, context);
		// Before any device type is set, the three-argument constructor reports NEO2 over
		// Bluetooth LE.
		assertEquals(DEVICE_TYPE.DEVICE_NEO2_BT, neo2.device_getDeviceType());
		neo2.registerListen();
		assertEquals(0, neo2.device_enableBLESearch(DEVICE_TYPE.DEVICE_NEO2_BT, "NEO2", 5));
		await("connected");
		assertEquals("00:11:22:33:44:55", neo2.getBTLEDeviceAddress());
		StringBuilder fw = new StringBuilder();
		assertEquals(0, neo2.device_getFirmwareVersion(fw));
		assertEquals(reader.firmwareVersion, fw.toString());
	}

	/** With the intent filter, a reader of an unlisted product id plugged in after registerListen connects. */
	@Test
	public void usbWithAProductIdThroughTheIntentFilter() throws Exception {
		IDT_NEO2.useUSBIntentFilter();
		neo2 = new IDT_NEO2(listener, null, null, context);
		// The type call accepts an unlisted product id once the intent filter is on.
		assertTrue(neo2.device_setDeviceType(DEVICE_TYPE.DEVICE_NEO2_USB, 0x1234));
		neo2.registerListen();
		// Nothing is connected yet, because the reader is plugged in only afterwards.
		assertFalse(neo2.device_isConnected());
		StandInUsb.plugIn(context, reader, 0x1234);
		await("connected");
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, neo2.device_sendDataCommand("F002", false, "", res));
		assertArrayEquals(new byte[] {(byte) reader.batteryLevel}, res.resData);
	}

	/** Bypass set before the constructors; the second constructor's device serves the first object too. */
	@Test
	public void bypassAndASecondConstructor() {
		IDT_Device.setUSBBypass(true, new StandInBypass(reader));
		IDT_NEO2 first = new IDT_NEO2(listener, null, context);
		IDT_Device firstDevice = IDT_NEO2.getSDKInstance();
		// With the bypass already set, this constructor sets the bypass device type to NEO2 USB
		// and replaces the static SDK instance; first keeps working through the replacement, so
		// registering first connects neo2 and leaves firstDevice unconnected.
		neo2 = new IDT_NEO2(listener, null, null, lcd -> { }, context);
		assertEquals(DEVICE_TYPE.DEVICE_NEO2_USB, IDT_Device._bypassDevice);
		assertNotSame(firstDevice, IDT_NEO2.getIDT_Device());
		assertSame(IDT_NEO2.getSDKInstance(), IDT_NEO2.getIDT_Device());
		first.registerListen();
		assertTrue(neo2.device_isConnected());
		assertFalse(firstDevice.device_isConnected());
		StringBuilder serial = new StringBuilder();
		assertEquals(0, first.config_getSerialNumber(serial));
		assertEquals(reader.serialNumber, serial.toString());
	}

	@Test
	public void forwardsAStoredRecord() throws Exception {
		IDT_Device.setUSBBypass(true, new StandInBypass(reader));
		neo2 = new IDT_NEO2(listener, null, context);
		WorldPayTest.Calls calls = new WorldPayTest.Calls();
		WorldPayData d = new WorldPayData();
		d.isTest = true;
		d.transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_VOID;
		d.amount = "1.00";
		d.transactionID = "999";
		d.storeTransaction = true;
		d.storageMemo = "neo2";
		try (StandInHosts hosts = StandInHosts.start()) {
			// With storeTransaction set, the void is stored rather than sent, so the host receives
			// no request; the first forward with memo "neo2" sends it once, and a second forward
			// returns 10 instead of 0.
			assertEquals(0, new WorldPay().executeTransaction(IDT_NEO2.getIDT_Device(), d, calls, false));
			assertTrue(hosts.cert.requests.isEmpty());
			assertEquals(0, neo2.forwardTransaction(calls, "neo2", "", false));
			assertEquals(List.of("CreditCardVoid"), hosts.cert.requests);
			assertEquals(10, neo2.forwardTransaction(calls, "neo2", "", false));
		}
	}
}
