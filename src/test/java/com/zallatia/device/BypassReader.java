package com.zallatia.device;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import standin.StandInBypass;
import standin.StandInReader;

/** Connects a device to a fresh stand-in reader in USB bypass mode for each test, and undoes it after. */
public class BypassReader extends ExternalResource {
	private final OnReceiverListenerLCD lcd;
	public StandInReader reader;
	public RecordingListener listener;
	public IDT_Device device;

	public BypassReader() {
		this(null);
	}

	/**
	 * lcd is null when built with the no-argument constructor, and is passed to the device as is.
	 */
	public BypassReader(OnReceiverListenerLCD lcd) {
		this.lcd = lcd;
	}

	@Override
	protected void before() {
		reader = new StandInReader();
		IDT_Device.setUSBBypass(true, new StandInBypass(reader));
		IDT_Device._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
		listener = new RecordingListener();
		device = new IDT_Device(listener, null, null, lcd, RuntimeEnvironment.getApplication());
		device.registerListen();
	}

	@Override
	protected void after() {
		// The device is released before the bypass is switched off and the static flags are
		// cleared.
		device.release();
		IDT_Device.setUSBBypass(false, null);
		IDT_Device._bypassDevice = null;
		IDT_Device.isCommandRunning = false;
	}
}
