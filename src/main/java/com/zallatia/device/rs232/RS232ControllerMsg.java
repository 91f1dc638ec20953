package com.zallatia.device.rs232;

/**
 * Link-state events of an RS232Controller, handled by IDTechRS232.
 */
public interface RS232ControllerMsg {
	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();
}
