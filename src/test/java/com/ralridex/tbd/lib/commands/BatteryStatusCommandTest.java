package com.ralridex.tbd.lib.commands;

import static org.junit.Assert.assertEquals;

import com.ralridex.tbd.lib.common.enums.BatteryStatus;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.RecordingListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInBypass;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusCommandTest {
	private StandInReader reader;
	private IDT_Device device;

	@Before
	public void connect() {
		reader = new StandInReader();
		IDT_Device.setUSBBypass(true, new StandInBypass(reader));
		IDT_Device._bypassDevice = DEVICE_TYPE.DEVICE_NEO2_USB;
		device = new IDT_Device(new RecordingListener(), null, RuntimeEnvironment.getApplication());
		device.registerListen();
	}

	@After
	public void release() {
		device.release();
		IDT_Device.setUSBBypass(false, null);
		IDT_Device.isCommandRunning = false;
	}

	@Test
	public void readsTheReadersBatteryLevel() {
		reader.batteryLevel = 0xCC;
		BatteryStatusCommand status = BatteryStatusCommand.get(device);
		assertEquals(ResponseCodes2.BATTERY_STATUS_SUCCESS, status.getResponseCode());
		assertEquals(0xCC, status.getBatteryLevel());
		assertEquals(BatteryStatus.NORMAL, status.getBatteryStatus());
	}

	@Test
	public void thresholdsSplitLowNormalFull() {
		int[] levels = {0xBF, 0xC0, 0xD2, 0xD3};
		BatteryStatus[] expected = {BatteryStatus.LOW, BatteryStatus.NORMAL, BatteryStatus.NORMAL, BatteryStatus.FULL};
		for (int i = 0; i < levels.length; i++) {
			reader.batteryLevel = levels[i];
			assertEquals(expected[i], BatteryStatusCommand.get(device).getBatteryStatus());
		}
	}

	@Test
	public void busyNoDeviceAndNotConnectedAreReported() {
		assertEquals(ResponseCodes2.BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD,
				BatteryStatusCommand.get(null).getResponseCode());
		IDT_Device.isCommandRunning = true;
		BatteryStatusCommand busy = BatteryStatusCommand.get(device);
		assertEquals(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, busy.getResponseCode());
		assertEquals(BatteryStatus.UNKNOWN, busy.getBatteryStatus());
		IDT_Device.isCommandRunning = false;
		device.unregisterListen();
		assertEquals(ResponseCodes2.BATTERY_STATUS_NOT_CONNECTED, BatteryStatusCommand.get(device).getResponseCode());
	}
}
