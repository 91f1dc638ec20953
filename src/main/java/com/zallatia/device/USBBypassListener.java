package com.zallatia.device;

/**
 * Implemented by an app that carries the reader's USB traffic itself (USB bypass mode). The SDK
 * hands it the bytes to send; the app hands the reader's bytes back through
 * {@link IDT_Device#usbBypassReceive(byte[])}.
 */
public interface USBBypassListener {
	/** The SDK wants the reader connected. */
	void connectToDevice();

	/** Bytes for the reader. */
	void usbBypassData(byte[] data);
}
