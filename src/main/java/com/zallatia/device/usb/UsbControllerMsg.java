package com.zallatia.device.usb;

/**
 * Link-state events of a UsbController, handled by IDTechUsbHid.
 */
public interface UsbControllerMsg {
	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();

	void onDeviceMSRData(byte[] data);
}
