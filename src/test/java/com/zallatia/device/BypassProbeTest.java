package com.zallatia.device;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInBypass;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BypassProbeTest {
	@Test
	public void probe() {
		StandInReader reader = new StandInReader();
		IDT_Device.setUSBBypass(true, new StandInBypass(reader));
		IDT_Device._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
		RecordingListener l = new RecordingListener();
		IDT_Device d = new IDT_Device(l, null, RuntimeEnvironment.getApplication());
		d.registerListen();
		StringBuilder sb = new StringBuilder();
		long t = System.currentTimeMillis();
		assertEquals(0, d.device_getFirmwareVersion(sb));
		System.out.println("fw=" + sb + " in " + (System.currentTimeMillis() - t) + " ms events=" + l.events);
	}
}
