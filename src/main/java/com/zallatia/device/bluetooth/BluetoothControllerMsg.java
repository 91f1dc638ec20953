package com.zallatia.device.bluetooth;

/**
 * What the Bluetooth LE controller reports about the reader's presence.
 */
public interface BluetoothControllerMsg {
	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();
}
