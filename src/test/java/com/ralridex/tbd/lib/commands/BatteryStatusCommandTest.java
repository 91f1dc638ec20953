/*
 * Checks BatteryStatusCommand.get against the BypassReader rule, which supplies the reader whose
 * batteryLevel is read and the device passed in. A level maps to a response code and to a LOW,
 * NORMAL or FULL status. A null device, a busy SDK and an unregistered device each give their own
 * response code.
 */
package com.ralridex.tbd.lib.commands;

import static org.junit.Assert.assertEquals;

import com.ralridex.tbd.lib.common.enums.BatteryStatus;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.zallatia.device.BypassReader;
import com.zallatia.device.IDT_Device;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusCommandTest {
	@Rule public final BypassReader standIn = new BypassReader();

	@Test
	public void readsTheReadersBatteryLevel() {
		standIn.reader.batteryLevel = 0xCC;
		BatteryStatusCommand status = BatteryStatusCommand.get(standIn.device);
		assertEquals(ResponseCodes2.BATTERY_STATUS_SUCCESS, status.getResponseCode());
		assertEquals(0xCC, status.getBatteryLevel());
		assertEquals(BatteryStatus.NORMAL, status.getBatteryStatus());
	}

	@Test
	public void thresholdsSplitLowNormalFull() {
		// The values sit in pairs on each boundary: 0xBF is LOW and 0xC0 NORMAL, 0xD2 is NORMAL
		// and 0xD3 FULL.
		int[] levels = {0xBF, 0xC0, 0xD2, 0xD3};
		BatteryStatus[] expected = {BatteryStatus.LOW, BatteryStatus.NORMAL, BatteryStatus.NORMAL, BatteryStatus.FULL};
		for (int i = 0; i < levels.length; i++) {
			standIn.reader.batteryLevel = levels[i];
			assertEquals(expected[i], BatteryStatusCommand.get(standIn.device).getBatteryStatus());
		}
	}

	@Test
	public void busyNoDeviceAndNotConnectedAreReported() {
		assertEquals(ResponseCodes2.BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD,
				BatteryStatusCommand.get(null).getResponseCode());
		// isCommandRunning is static, so it is set only around the busy call and cleared before
		// the next one; otherwise later calls and tests would also see a busy SDK.
		IDT_Device.isCommandRunning = true;
		BatteryStatusCommand busy = BatteryStatusCommand.get(standIn.device);
		assertEquals(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, busy.getResponseCode());
		assertEquals(BatteryStatus.UNKNOWN, busy.getBatteryStatus());
		IDT_Device.isCommandRunning = false;
		// Unregistering the listener is what makes the device report not connected here.
		standIn.device.unregisterListen();
		assertEquals(ResponseCodes2.BATTERY_STATUS_NOT_CONNECTED, BatteryStatusCommand.get(standIn.device).getResponseCode());
	}
}
