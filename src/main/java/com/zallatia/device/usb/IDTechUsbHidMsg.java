package com.zallatia.device.usb;

import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;

/**
 * Events of the USB-HID transport, delivered to the SDK on the transport's threads.
 */
public interface IDTechUsbHidMsg {
	void usb_onReceiveMsgConnected();

	void usb_onReceiveMsgDisconnected();

	/** A raw card frame or clear text, not parsed. */
	void usb_onReceiveMsgCardData(byte[] data);

	void usb_onReceiveMsgCardData(IDTMSRData card);

	/** A reply, in addition to the value the command returned. */
	void usb_onReceiveMsgGetResponse(byte[] data);

	void usb_onReceiveMsgLcdData(IDTLCDData lcd);

	void usb_onReceiveMsgFailureInfo(int code);

	void usb_onReceiveMsgSwipeTimeout();

	void usb_onReceiveMsgGetICCNotifyInfo(byte[] payload);
}
