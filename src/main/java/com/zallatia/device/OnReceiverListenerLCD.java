package com.zallatia.device;

/**
 * Receives the events of the reader's display screens.
 */
public interface OnReceiverListenerLCD {
	/** A screen object was touched, or another display event came. */
	void lcdEvent(IDTLCDData data);
}
