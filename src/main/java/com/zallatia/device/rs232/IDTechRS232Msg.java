package com.zallatia.device.rs232;

import com.zallatia.device.IDTMSRData;

/**
 * Events of the RS232 transport, delivered to the SDK: connected and disconnected on the caller's
 * thread or the main looper, the rest on the transport's threads.
 */
public interface IDTechRS232Msg {
	void com_onReceiveMsgConnected();

	void com_onReceiveMsgDisconnected();

	/** A reply, in addition to the value the command returned. */
	void com_onReceiveMsgGetResponse(byte[] data);

	void com_onReceiveMsgCardData(IDTMSRData card);

	void com_onReceiveMsgSwipeTimeout();
}
